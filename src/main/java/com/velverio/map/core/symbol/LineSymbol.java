/*
 * Stroke colour and width; Polyline.setSymbol reads both into its paint.
 */
package com.velverio.map.core.symbol;

public class LineSymbol extends Symbol {
    private float _width;

    public LineSymbol(int color, float width) {
        super(color);
        _width = width;
    }

    public float getWidth() {
        return _width;
    }
}
