/*
 * Field declarations kept as a JSON object.
 */
package com.velverio.map.core.attribute;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared attribute fields: each field name maps to the name of its TYPE.
 */
public class Fields extends JSONObject {

    public enum TYPE {
        TEXT, INTEGER, LONG, DOUBLE
    }

    public void addField(String name, TYPE type) throws JSONException {
        // The enum's name is stored, so DOUBLE is kept as the string DOUBLE; adding a name again
        // replaces its type.
        put(name, type.toString());
    }
}
