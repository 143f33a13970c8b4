/*
 * Base type for map shapes: subclasses supply symbol styling, extent and hit tests, and drawing
 * with an optional annotation. Each instance has its own fill paint, while a single static text
 * paint is shared by all geometries.
 */
package com.velverio.map.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.velverio.map.core.symbol.Symbol;

public abstract class Geometry {
    
    public enum TYPE{
        ENVELOPE, LINE, POINT, POLYGON, POLYLINE, COMPLEX, UNKNOWN
    }
    
    protected Envelop _extent;    
    protected Paint _paint = new Paint();
    
    protected static float _textSize = 20f;
    protected static Paint _paintText = new Paint();
    static{
        _paintText.setAntiAlias(true);
        _paintText.setColor(0xFF143B2A);
        _paintText.setTextSize(30f);
        _paintText.setTextAlign(Paint.Align.CENTER);        
    }    
    
    /**
     * Because the text paint is static, the new size applies to the annotations of every geometry;
     * _textSize keeps the last value passed in.
     */
    public static void setTextSize(float value){
        _paintText.setTextSize(value);
        _textSize = value;
    }
    
    public abstract void setSymbol(Symbol symbol);
    public abstract TYPE getType();
    public abstract Envelop extent();
    public abstract void queryEnvelop(Envelop targetEnvelop);
    
    public abstract boolean contains(double x, double y);
    public abstract boolean intersect(Envelop other);
    public abstract double distance(Envelop other);    
    
    abstract public void draw(Canvas canvas, String annotation);
    abstract public void draw(Canvas canvas, String annotation, Paint paint);         
}
