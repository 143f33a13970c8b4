/*
 * Stand-in for AMap's navigation SDK, which no registry serves. The navigation engine is not
 * rebuilt: a walk route is the straight segment between its ends, and starting a navigation
 * announces it to the listeners.
 */
package com.amap.api.navi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws nothing, unlike the real view, which shows the navigation map.
 */
public class AMapNaviView extends FrameLayout {
    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
