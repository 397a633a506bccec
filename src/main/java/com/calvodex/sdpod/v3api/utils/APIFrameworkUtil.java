package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

public class APIFrameworkUtil {

	/**
	 * Follows a dotted path such as "requester.site" through lookup fields and returns the last
	 * field, or null when a step is unknown. A path of one segment is a plain field of the entity.
	 */
	public static Field getFieldForXPath(Entity entity, String xPath) {
		Field field = null;
		for (String segment : xPath.split("\\.")) {
			Entity current = field == null ? entity : field.getLookupEntity();
			field = EntityFields.getFieldByName(current, segment);
			if (field == null) {
				return null;
			}
		}
		return field;
	}
}
