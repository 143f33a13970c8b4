/*
 * Stand-in for AMap's navigation SDK, which no registry serves. The navigation engine is not
 * rebuilt: a walk route is the straight segment between its ends, and starting a navigation
 * announces it to the listeners.
 */
package com.amap.api.navi;

public interface AMapNaviListener {
    void onGetNavigationText(int type, String text);
}
