/*
 * Stand-in for the overlay classes that AMap ships as source with its 2D map demos, not in any
 * served package: they draw search results on the real AMap.
 */
package com.amap.api.maps2d.overlay;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.services.core.PoiItem;

import java.util.List;

public class PoiOverlay {
    private final AMap _aMap;
    private final List<PoiItem> _pois;

    public PoiOverlay(AMap aMap, List<PoiItem> pois) {
        _aMap = aMap;
        _pois = pois;
    }

    /**
     * Moves the camera to show every POI; without POIs it stays.
     */
    public void zoomToSpan() {
        if (_pois == null || _pois.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (PoiItem pi : _pois) {
            builder.include(new LatLng(pi.getLatLonPoint().getLatitude(), pi.getLatLonPoint().getLongitude()));
        }
        _aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 5));
    }
}
