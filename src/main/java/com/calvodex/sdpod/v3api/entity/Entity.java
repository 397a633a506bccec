/*
 * Entity metadata loaded lazily from entities.json: the first getByName parses the whole file into
 * a name-to-Entity map, and later calls reuse it. Each Entity keeps its base entity name, its
 * enabled rule types and its fields. A field stores only the name of the entity it looks up, which
 * is resolved through getByName when asked.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Metadata of one entity, read once from entities.json on the classpath: its fields, its base
 * entity and, for custom modules, the rule types that are enabled.
 */
public class Entity {

	/**
	 * Null until the first load; read and written only inside the synchronized loadEntities.
	 */
	private static Map<String, Entity> entities;

	private final String name;
	private final String baseEntity;
	/**
	 * Package-private so that EntityFields can read it directly.
	 */
	final Map<String, Field> fields = new HashMap<>();
	private final JSONArray enabledRuleTypes;

	private Entity(String name, JSONObject metaJSON) {
		this.name = name;
		// Gives null when base_entity is absent or JSON null.
		this.baseEntity = metaJSON.optString("base_entity", null);
		this.enabledRuleTypes = metaJSON.optJSONArray("enabled_rule_types", new JSONArray());
		JSONObject fieldsJSON = metaJSON.optJSONObject("fields", new JSONObject());
		for (String fieldName : fieldsJSON.keySet()) {
			// Only the lookup key of each field's object is read; a field value that is not an
			// object makes getJSONObject throw JSONException.
			fields.put(fieldName, new Field(fieldName, this, fieldsJSON.getJSONObject(fieldName).optString("lookup", null)));
		}
	}

	/**
	 * The entity of that name, or null when entities.json has none.
	 */
	public static Entity getByName(String name) {
		// A null name returns null without loading the file.
		return name == null ? null : loadEntities().get(name);
	}

	private static synchronized Map<String, Entity> loadEntities() {
		if (entities == null) {
			try (InputStream in = Entity.class.getResourceAsStream("/entities.json")) {
				JSONObject entitiesJSON = new JSONObject(new JSONTokener(in));
				Map<String, Entity> loaded = new HashMap<>();
				for (String entityName : entitiesJSON.keySet()) {
					loaded.put(entityName, new Entity(entityName, entitiesJSON.getJSONObject(entityName)));
				}
				// Assigned only after every entity is built, so a parse error leaves the map null
				// and the next call tries again.
				entities = loaded;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return entities;
	}

	public String getName() {
		return name;
	}

	public String getBaseEntity() {
		return baseEntity;
	}

	public boolean isRuleTypeEnabled(String ruleType) {
		// The array is converted to a list on every call, and contains uses equals, so a match
		// must be exact and case-sensitive.
		return enabledRuleTypes.toList().contains(ruleType);
	}

	@Override
	public String toString() {
		return name;
	}
}
