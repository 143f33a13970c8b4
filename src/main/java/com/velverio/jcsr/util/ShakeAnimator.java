/*
 * Builds a property animation that is ready to start; the caller starts it.
 */
package com.velverio.jcsr.util;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class ShakeAnimator {
	/**
	 * One second of "tada": the view shrinks, then grows while it shakes by 3 degrees times
	 * shakeFactor, and ends as it started.
	 */
	public static ObjectAnimator tada(View view, float shakeFactor) {
		Keyframe[] scale = new Keyframe[11];
		Keyframe[] rotate = new Keyframe[11];
		for (int i = 0; i <= 10; i++) {
			boolean end = i == 0 || i == 10;
			scale[i] = Keyframe.ofFloat(i / 10f, end ? 1f : (i <= 2 ? .9f : 1.1f));
			// Keyframes sit 100 ms apart. At frames 1 and 2 the view is at 0.9 scale and -3
			// degrees. From frame 3 to frame 9 it is at 1.1 and swings +3, -3 and so on, ending on
			// +3 at frame 9. At frame 10 it is back to 1 and 0.
			rotate[i] = Keyframe.ofFloat(i / 10f, end ? 0f : (i > 2 && i % 2 == 1 ? 3f : -3f) * shakeFactor);
		}
		// The same scale frames drive X and Y, so the view keeps its proportions.
		return ObjectAnimator.ofPropertyValuesHolder(view,
				PropertyValuesHolder.ofKeyframe(View.SCALE_X, scale),
				PropertyValuesHolder.ofKeyframe(View.SCALE_Y, scale),
				PropertyValuesHolder.ofKeyframe(View.ROTATION, rotate)).setDuration(1000);
	}
}
