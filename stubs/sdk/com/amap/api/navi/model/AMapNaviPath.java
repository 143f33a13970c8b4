/*
 * Stand-in for AMap's navigation SDK, which no registry serves. The navigation engine is not
 * rebuilt: a walk route is the straight segment between its ends, and starting a navigation
 * announces it to the listeners.
 */
package com.amap.api.navi.model;

public class AMapNaviPath {
    private final int _allLength;

    public AMapNaviPath(int allLength) {
        _allLength = allLength;
    }

    /**
     * Length of the route in metres.
     */
    public int getAllLength() {
        return _allLength;
    }
}
