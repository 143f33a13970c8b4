/*
 * Pairs a geometry with its attributes; extent, hit testing and drawing all go to the geometry.
 */
package com.velverio.map.core;

import android.graphics.Canvas;

import com.velverio.map.core.attribute.Attributes;
import com.velverio.map.geometry.Envelop;
import com.velverio.map.geometry.Geometry;

/**
 * A geometry on the map with its attributes, whose annotation is drawn on request.
 */
public class Graphic {
    private Geometry _geometry;
    private Attributes _attributes;

    public Graphic(Geometry geometry, Attributes attributes) {
        _geometry = geometry;
        _attributes = attributes;
    }

    public Envelop getExtent() {
        return _geometry.extent();
    }

    public boolean contains(double x, double y) {
        return _geometry.contains(x, y);
    }

    public void draw(Canvas canvas, Envelop extent, boolean annotation) {
        // The attributes are asked for text only when annotation is requested and attributes
        // exist; otherwise the geometry gets null, which Polyline takes as no label.
        String text = (annotation && _attributes != null) ? _attributes.getAnnotation() : null;
        _geometry.draw(canvas, text);
    }
}
