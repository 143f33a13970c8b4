/*
 * Stand-in for AMap's search services SDK, which no registry serves.
 */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkRouteResult {
    private final List<WalkPath> _paths;
    private final LatLonPoint _start;
    private final LatLonPoint _target;

    public WalkRouteResult(List<WalkPath> paths, LatLonPoint start, LatLonPoint target) {
        _paths = paths;
        _start = start;
        _target = target;
    }

    public List<WalkPath> getPaths() {
        return _paths;
    }

    public LatLonPoint getStartPos() {
        return _start;
    }

    public LatLonPoint getTargetPos() {
        return _target;
    }
}
