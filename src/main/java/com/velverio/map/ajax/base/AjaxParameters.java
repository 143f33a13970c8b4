/*
 * Collects form fields as strings for AjaxAPI to write as parts.
 */
package com.velverio.map.ajax.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain form fields of a multipart request, in the order they were added.
 */
public class AjaxParameters {
    final Map<String, String> _values = new LinkedHashMap<>();

    public void add(String name, Object value) {
        // A repeated name keeps its first position but takes the new value; a null value becomes
        // the text null.
        _values.put(name, String.valueOf(value));
    }
}
