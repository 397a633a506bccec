package com.calvodex.servicedesk.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

public class JSONUtil {

    private static final JSONUtil INSTANCE = new JSONUtil();

    public static JSONUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Puts every key of source into destination, so source wins where both hold a key, and
     * returns destination. When one side is null the other is returned.
     */
    public JSONObject overWriteJSONObject(JSONObject source, JSONObject destination) {
        if (source == null) {
            return destination;
        }
        if (destination == null) {
            return source;
        }
        for (String key : source.keySet()) {
            destination.put(key, source.get(key));
        }
        return destination;
    }

    /**
     * Maps every non-static field of the object and its superclasses to its value; a null value
     * leaves its key out, and a subclass field hides a superclass field of the same name.
     */
    public JSONObject toJSONObject(Object object) {
        JSONObject json = new JSONObject();
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || json.has(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    json.put(field.getName(), field.get(object));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return json;
    }
}
