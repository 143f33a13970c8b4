/*
 * Stand-in for AMap's search services SDK, which no registry serves.
 */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkPath {
    private final List<LatLonPoint> _polyline;
    private final float _distance;

    public WalkPath(List<LatLonPoint> polyline, float distance) {
        _polyline = polyline;
        _distance = distance;
    }

    public List<LatLonPoint> getPolyline() {
        return _polyline;
    }

    /**
     * Length of the path in metres.
     */
    public float getDistance() {
        return _distance;
    }
}
