package com.calvodex.sdpod.v3api.entity;

public class EntityFields {

	/**
	 * The entity's field of that name, or null when the entity or the field is unknown.
	 */
	public static Field getFieldByName(Entity entity, String fieldName) {
		return entity == null ? null : entity.fields.get(fieldName);
	}
}
