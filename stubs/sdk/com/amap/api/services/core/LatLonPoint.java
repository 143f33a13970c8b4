/*
 * Stand-in for AMap's search services SDK, which no registry serves.
 */
package com.amap.api.services.core;

public class LatLonPoint {
    private final double _latitude;
    private final double _longitude;

    public LatLonPoint(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }
}
