/*
 * Image view that, after setOval(true), clips all the drawing ImageView does to the ellipse
 * inscribed in the view's current width and height; with the flag off it draws unchanged.
 */
package com.velverio.jcsr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can be drawn as an oval.
 */
public class SelectableRoundedImageView extends ImageView {
	private boolean oval;
	private final Path clip = new Path();

	public SelectableRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOval(boolean oval) {
		this.oval = oval;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (oval) {
			// The path is rebuilt every frame, so the oval follows size changes.
			clip.reset();
			clip.addOval(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			canvas.clipPath(clip);
		}
		super.onDraw(canvas);
	}
}
