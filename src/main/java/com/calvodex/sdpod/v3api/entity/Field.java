package com.calvodex.sdpod.v3api.entity;

/**
 * A field of an entity; a lookup field names the entity it points to.
 */
public class Field {

	private final String name;
	private final Entity entity;
	private final String lookupEntityName;

	Field(String name, Entity entity, String lookupEntityName) {
		this.name = name;
		this.entity = entity;
		this.lookupEntityName = lookupEntityName;
	}

	public String getName() {
		return name;
	}

	public Entity getEntity() {
		return entity;
	}

	/**
	 * The entity this field looks up, or null for a plain field.
	 */
	public Entity getLookupEntity() {
		return Entity.getByName(lookupEntityName);
	}

	@Override
	public String toString() {
		return entity.getName() + "." + name;
	}
}
