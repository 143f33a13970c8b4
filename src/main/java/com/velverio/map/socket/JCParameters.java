/*
 * Holds one column and one value and turns them into a one-member JSON object.
 */
package com.velverio.map.socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One condition of a table query: a column and the value it must hold.
 */
public class JCParameters {
    private final String _column;
    private final Object _value;

    public JCParameters(String column, Object value) {
        _column = column;
        _value = value;
    }

    public JSONObject getJson() throws JSONException {
        // Column status with value 1 gives an object whose status member is 1; a null value leaves
        // the object empty, since put with null removes the key.
        return new JSONObject().put(_column, _value);
    }
}
