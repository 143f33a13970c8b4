/*
 * Mutable box used for extents and query areas; every test counts its edges as inside.
 */
package com.velverio.map.geometry;

/**
 * Axis-aligned box in screen orientation: top is the smaller y, bottom the larger.
 */
public class Envelop {
    private double _left, _top, _right, _bottom;

    public Envelop(double left, double top, double right, double bottom) {
        set(left, top, right, bottom);
    }

    public void set(double left, double top, double right, double bottom) {
        _left = left;
        _top = top;
        _right = right;
        _bottom = bottom;
    }

    public double getLeft() { return _left; }

    public double getTop() { return _top; }

    public double getRight() { return _right; }

    public double getBottom() { return _bottom; }

    public double getCenterX() { return (_left + _right) / 2.0; }

    public double getCenterY() { return (_top + _bottom) / 2.0; }

    public boolean intersect(Envelop other) {
        // Touching counts: (0,0,10,10) and (10,5,20,15) intersect, since 10 <= 10.
        return _left <= other._right && other._left <= _right
                && _top <= other._bottom && other._top <= _bottom;
    }

    public boolean contains(double x, double y) {
        return _left <= x && x <= _right && _top <= y && y <= _bottom;
    }

    public boolean contains(Envelop other) {
        // Returns true for an identical box, since each bound is compared with <=.
        return _left <= other._left && other._right <= _right
                && _top <= other._top && other._bottom <= _bottom;
    }

    /**
     * Gap between the two boxes, 0 when they touch or overlap.
     */
    public double distance(Envelop other) {
        // At most one of the two differences can be positive, and max with 0 drops a negative one.
        // For (0,0,10,10) and (13,14,20,20), dx is 3 and dy is 4, giving 5.
        double dx = Math.max(0, Math.max(other._left - _right, _left - other._right));
        double dy = Math.max(0, Math.max(other._top - _bottom, _top - other._bottom));
        return Math.hypot(dx, dy);
    }
}
