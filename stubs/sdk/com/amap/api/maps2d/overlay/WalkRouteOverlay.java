/*
 * Stand-in for the overlay classes that AMap ships as source with its 2D map demos, not in any
 * served package: they draw search results on the real AMap.
 */
package com.amap.api.maps2d.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;

import java.util.ArrayList;
import java.util.List;

/**
 * A walk path drawn as a polyline with a green start and a red end marker.
 */
public class WalkRouteOverlay {
    private final AMap _aMap;
    private final List<LatLng> _points = new ArrayList<>();
    private final LatLng _start;
    private final LatLng _end;
    private Polyline _polyline;
    private Marker _startMarker;
    private Marker _endMarker;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint end) {
        _aMap = aMap;
        for (LatLonPoint p : path.getPolyline()) {
            _points.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        _start = new LatLng(start.getLatitude(), start.getLongitude());
        _end = new LatLng(end.getLatitude(), end.getLongitude());
    }

    /**
     * This stub draws the whole path as one blue line with default green and red pins at its ends
     * and adds no marker for each walk step, unlike AMap's demo overlay, which also marks every
     * step.
     */
    public void addToMap() {
        _polyline = _aMap.addPolyline(new PolylineOptions().addAll(_points).color(Color.BLUE).width(8));
        _startMarker = _aMap.addMarker(new MarkerOptions().position(_start)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        _endMarker = _aMap.addMarker(new MarkerOptions().position(_end)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
    }

    public void removeFromMap() {
        if (_polyline != null) {
            _polyline.remove();
            _startMarker.remove();
            _endMarker.remove();
            _polyline = null;
        }
    }

    public void zoomToSpan() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng p : _points) {
            builder.include(p);
        }
        _aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }
}
