/*
 * Closed polygon drawn from the parent line's path, filled with the symbol's color and stroked
 * with an outline paint. Its annotation is either drawn at the extent center with the shared text
 * paint, or fitted into the extent by a dedicated paint. That paint is sized and stretched on the
 * first annotated draw and then reused.
 */
package com.velverio.map.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velverio.map.core.symbol.FillSymbol;
import com.velverio.map.core.symbol.LineSymbol;
import com.velverio.map.core.symbol.Symbol;

public final class Polygon extends Polyline{
    
    private Paint _fillTextPaint = null;
    private Paint _outlinePaint = null;
    private int _textBaseline = -1;
    private int _extentHeight, _extentWidth;
    
    /**
     * A symbol that is not a FillSymbol fails the cast; when the symbol has no outline line
     * symbol, the border is a nearly opaque black one-pixel stroke.
     */
    @Override
    public void setSymbol(Symbol symbol) { 
        FillSymbol fs = (FillSymbol)symbol;
        LineSymbol ls = fs.getOutline();
        
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(fs.getColor());
        
        _outlinePaint = new Paint();
        _outlinePaint.setStyle(Paint.Style.STROKE);
        _outlinePaint.setAntiAlias(true);
        _outlinePaint.setColor(0xEE000000);
        _outlinePaint.setStrokeWidth(1f);
        
        if(ls != null){
            _outlinePaint.setColor(ls.getColor());
            _outlinePaint.setStrokeWidth(ls.getWidth());
        }                
    }
    
    @Override
    public boolean contains(double x, double y) {
        // Coordinates are truncated to int before the region test, so 10.9 is tested as 10.
        return _region.contains((int)x, (int)y);
    }    

    @Override
    public void addEnd(){            
        // Repeats the first point so the stored ring ends where it starts; this runs before the
        // parent's end step, which then sees the closed point list and path.
        _points.add(_points.get(0));
        _path.close();
        super.addEnd();
    }   
    
    @Override
    public TYPE getType(){
        return TYPE.POLYGON;
    }    
    
    @Override
    public void draw(Canvas canvas, String annotation){
        canvas.drawPath(_path, _paint);
        if(_outlinePaint != null)
            canvas.drawPath(_path, _outlinePaint);
        
        if (annotation != null){
            canvas.drawText(annotation, (float) _extent.getCenterX(), (float) _extent.getCenterY(), _paintText);
        }
    }
    
    @Override
    public void draw(Canvas canvas, String annotation, Paint paint) {
        canvas.drawPath(_path, paint);
        if (_outlinePaint != null)
            canvas.drawPath(_path, _outlinePaint);
        if (annotation != null && annotation.length() > 0){
            // Sizing is computed once, from the first non-empty annotation and the extent at that
            // time; later calls reuse it even if the text or the extent has changed.
            if(_fillTextPaint == null){
                _extentHeight = (int) (_extent.getBottom() - _extent.getTop());
                _extentWidth = (int) (_extent.getRight() - _extent.getLeft());
                _adjustTextSize(annotation);
                _adjustTextScale(annotation);
            }
            
            // Baseline example: extent height 100 and text bounds from -60 to 10 give a stored
            // offset of 25, so the baseline sits at top + 75 and the glyphs span top + 15 to top +
            // 85, centered vertically.
            canvas.drawText(annotation, (float) _extent.getCenterX(), 
                            (float) _extent.getTop() + _extentHeight - _textBaseline,
                            _fillTextPaint);
        }
    }

    private void _adjustTextScale(String text){
        _fillTextPaint.setTextScaleX(1.0f);
        
        Rect bounds = new Rect();
        _fillTextPaint.getTextBounds(text, 0, text.length(), bounds);
                        
        int w = bounds.right - bounds.left;
        int text_h = bounds.bottom - bounds.top;        
        // Distance from the extent bottom up to the baseline: the text's descent below the
        // baseline plus half the spare vertical space.
        _textBaseline = bounds.bottom + (_extentHeight - text_h) / 2;
                
        // Stretches or squeezes the glyphs so the text width equals the extent width exactly.
        float xscale = (float) _extentWidth / w;
        _fillTextPaint.setTextScaleX(xscale);
    }
    
    private void _adjustTextSize(String text){
        if(text.length() == 0)
            return;
        
        _fillTextPaint = new Paint();
        _fillTextPaint.setAntiAlias(true);
        _fillTextPaint.setColor(0xFF143B2A);
        // Measures at a fixed 200 px and scales linearly: for extent height 100 the target is 70,
        // and a measured height of 140 gives a size of 70 / 140 * 200 = 100.
        _fillTextPaint.setTextSize(200f);
        _fillTextPaint.setTextAlign(Paint.Align.CENTER);
        _fillTextPaint.setTextScaleX(1.0f);
        
        Rect bounds = new Rect();
        _fillTextPaint.getTextBounds(text, 0, text.length(), bounds);
        
        int h = bounds.bottom - bounds.top;
        float target = _extentHeight * 0.7f;
        float size = target / (float) h * 200f;
        
        _fillTextPaint.setTextSize(size);        
    }
}
