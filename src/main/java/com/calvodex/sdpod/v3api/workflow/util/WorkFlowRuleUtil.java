/*
 * Logging helpers over java.util.logging, plus the mapping of an entity name to its base entity.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkFlowRuleUtil {

	public static void logMessage(String className, Level level, String message) {
		Logger.getLogger(className).log(level, message);
	}

	public static void logSevereMessage(Object source, String message) {
		// The logger is named after the runtime class of source, so subclasses log under their own
		// names.
		logMessage(source.getClass().getName(), Level.SEVERE, message);
	}

	/**
	 * The entity's base_entity, else the name itself.
	 */
	public static String getBaseWorkFlowEntityName(String entityName) {
		Entity entity = Entity.getByName(entityName);
		// An unknown entity or one without base_entity keeps its own name, e.g. an entity with
		// base_entity request resolves to request.
		return entity != null && entity.getBaseEntity() != null ? entity.getBaseEntity() : entityName;
	}
}
