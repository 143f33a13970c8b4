/*
 * Stand-in for AMap's navigation SDK, which no registry serves. The navigation engine is not
 * rebuilt: a walk route is the straight segment between its ends, and starting a navigation
 * announces it to the listeners.
 */
package com.amap.api.navi.model;

public class NaviLatLng {
    private final double _latitude;
    private final double _longitude;

    public NaviLatLng(double latitude, double longitude) {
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
