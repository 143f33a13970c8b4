package com.velverio.map.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes an object through reflection. Each public instance field becomes a member named after
 * the field. Values marked JSONObjectImp are serialized the same way, and Lists become arrays item
 * by item.
 */
public class JSONTool {

    /**
     * Marks an object whose public fields are its JSON members.
     */
    public interface JSONObjectImp {
    }

    public static String convertSingleObjectToJson(Object obj) {
        try {
            return _toJson(obj).toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection or JSON failure gives null instead of text.
            return null;
        }
    }

    private static JSONObject _toJson(Object obj) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        // getFields returns public fields only, inherited ones included.
        for (Field field : obj.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            json.put(field.getName(), _toValue(field.get(obj)));
        }
        return json;
    }

    private static Object _toValue(Object value) throws JSONException, IllegalAccessException {
        // A nested object needs the marker to be expanded; an unmarked object is put as it is.
        if (value instanceof JSONObjectImp) {
            return _toJson(value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(_toValue(item));
            }
            return array;
        }
        // A null becomes JSONObject.NULL because put with null would drop the key.
        return value == null ? JSONObject.NULL : value;
    }
}
