/*
 * Builds a line geometry in two phases. addPoint extends the Path, moving to the first point and
 * drawing straight segments to the rest. addEnd then derives the bounding extent and a Region from
 * the finished path. The extent set in addEnd is what extent, queryEnvelop, intersect, distance
 * and annotated drawing all read, so these calls follow addEnd.
 */
package com.velverio.map.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.velverio.map.core.symbol.LineSymbol;
import com.velverio.map.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.List;

/**
 * Points joined in order. Add the points with addPoint, then call addEnd once to fix the path,
 * its extent and its region.
 */
public class Polyline extends Geometry {
    protected List<PointF> _points = new ArrayList<>();
    protected Path _path = new Path();
    protected Region _region = new Region();

    public Polyline() {
        // Stroke style makes the path draw as a line, never filled.
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setAntiAlias(true);
    }

    public void addPoint(float x, float y) {
        if (_points.isEmpty()) {
            _path.moveTo(x, y);
        } else {
            _path.lineTo(x, y);
        }
        _points.add(new PointF(x, y));
    }

    public void addEnd() {
        // The bounds start inverted so the first point sets every one of them.
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (PointF p : _points) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        _extent = new Envelop(left, top, right, bottom);
        RectF bounds = new RectF(left, top, right, bottom);
        Rect clip = new Rect();
        // roundOut widens the rect to whole pixels: points (0.5, 1.2) and (10.7, 3.1) give the
        // rect 0, 1, 11, 4, so no part of the path is cut off.
        bounds.roundOut(clip);
        // The region becomes the path's area clipped to that rect.
        _region.setPath(_path, new Region(clip));
    }

    @Override
    public void setSymbol(Symbol symbol) {
        // Only a LineSymbol is accepted; any other Symbol throws ClassCastException here.
        LineSymbol ls = (LineSymbol) symbol;
        _paint.setColor(ls.getColor());
        _paint.setStrokeWidth(ls.getWidth());
    }

    @Override
    public TYPE getType() {
        return TYPE.POLYLINE;
    }

    @Override
    public Envelop extent() {
        return _extent;
    }

    /**
     * Copies this geometry's extent into targetEnvelop.
     */
    @Override
    public void queryEnvelop(Envelop targetEnvelop) {
        targetEnvelop.set(_extent.getLeft(), _extent.getTop(), _extent.getRight(), _extent.getBottom());
    }

    /**
     * A line encloses no area, so it contains no point.
     */
    @Override
    public boolean contains(double x, double y) {
        return false;
    }

    @Override
    public boolean intersect(Envelop other) {
        return _extent.intersect(other);
    }

    @Override
    public double distance(Envelop other) {
        return _extent.distance(other);
    }

    @Override
    public void draw(Canvas canvas, String annotation) {
        draw(canvas, annotation, _paint);
    }

    @Override
    public void draw(Canvas canvas, String annotation, Paint paint) {
        canvas.drawPath(_path, paint);
        if (annotation != null) {
            // The label sits at the centre of the extent, which need not lie on the line.
            canvas.drawText(annotation, (float) _extent.getCenterX(), (float) _extent.getCenterY(), _paintText);
        }
    }
}
