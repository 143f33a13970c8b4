/*
 * Builds the AR markers from a current location and either a list of spots or one target, keeps
 * their distances current and reacts to taps. makeMarkers must run first: it stores the activity
 * that onClick later uses to open the detail fragment, and it fills the marker list that
 * updateLocation and onClick walk. A target wins over the list, giving one route marker instead of
 * one spot marker per entry.
 */
package com.velverio.jcsr.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.velverio.jcsr.R;
import com.velverio.jcsr.fragment.FragmentProxiARDetail;
import com.velverio.jcsr.marker.JCPOIMarker;
import com.velverio.jcsr.marker.JCRouteMarkerPlus;
import com.velverio.map.ar.ui.LayoutMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * What the AR view shows: a marker for each spot of a list, or a route marker for one target.
 */
public class JCAliPOIDataSource {
    private LatLng _loc;
    private final List<PoiWrap> _poiList;
    private final PoiWrap _target;
    /**
     * Reused across calls: makeMarkers clears and refills it and returns this same list, so
     * callers hold a live view of it.
     */
    private final List<LayoutMarker> _markers = new ArrayList<>();
    private Activity _activity;

    public JCAliPOIDataSource(Context context, LatLng loc, List<PoiWrap> poiList) {
        this(context, loc, poiList, null);
    }

    public JCAliPOIDataSource(Context context, LatLng loc, List<PoiWrap> poiList, PoiWrap target) {
        _loc = loc;
        _poiList = poiList;
        _target = target;
    }

    /**
     * Builds the markers in the AR screen, which then shows the detail of a tapped spot.
     */
    public List<LayoutMarker> makeMarkers(Activity activity) {
        _activity = activity;
        _markers.clear();
        if (_target != null) {
            _markers.add(new JCRouteMarkerPlus(_target.name, _target.lat, _target.lng, _target.adjHeight,
                    _distanceTo(_target), Color.BLUE, activity));
        } else if (_poiList != null) {
            for (PoiWrap pw : _poiList) {
                // The distance is also written into the shared PoiWrap, so other readers of the
                // spot see the same value.
                pw.distance = _distanceTo(pw);
                _markers.add(new JCPOIMarker(pw, this, Color.RED, activity));
            }
        }
        return _markers;
    }

    public LatLng getLocation() {
        return _loc;
    }

    public void updateLocation(LatLng loc) {
        _loc = loc;
        // Only spot markers are updated; a route marker keeps the distance it was built with.
        for (LayoutMarker marker : _markers) {
            if (marker instanceof JCPOIMarker) {
                JCPOIMarker poiMarker = (JCPOIMarker) marker;
                poiMarker.updateDistance(_distanceTo(poiMarker.getPoiWrap()));
            }
        }
    }

    /**
     * Highlights the tapped marker and opens its spot's detail.
     */
    public void onClick(JCPOIMarker marker) {
        // Every spot marker is reset first, so only the tapped one ends up highlighted.
        for (LayoutMarker m : _markers) {
            if (m instanceof JCPOIMarker) {
                ((JCPOIMarker) m).setRedBackground();
            }
        }
        marker.setBlueBackground();
        FragmentProxiARDetail fragment = new FragmentProxiARDetail(null, ScenicData.getInstance(_activity),
                marker.getPoiWrap(), _loc);
        // replace, not add, so a new tap swaps the detail panel instead of stacking another on top
        // of it.
        _activity.getFragmentManager().beginTransaction().replace(R.id.field_ar_detail, fragment).commit();
    }

    private double _distanceTo(PoiWrap pw) {
        // Straight-line distance in metres from the current location; adjHeight plays no part.
        return AMapUtils.calculateLineDistance(_loc, new LatLng(pw.lat, pw.lng));
    }
}
