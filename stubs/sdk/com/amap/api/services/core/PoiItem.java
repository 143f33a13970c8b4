/*
 * Stand-in for AMap's search services SDK, which no registry serves.
 */
package com.amap.api.services.core;

public class PoiItem {
    private final String _title;
    private final LatLonPoint _point;

    public PoiItem(String title, LatLonPoint point) {
        _title = title;
        _point = point;
    }

    public String getTitle() {
        return _title;
    }

    public LatLonPoint getLatLonPoint() {
        return _point;
    }
}
