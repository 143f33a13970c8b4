/*
 * Stores a place's name, position and distance, and inflates its view once in the constructor
 * before handing control to the subclass hook.
 */
package com.velverio.map.ar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * A place shown in the AR view by an inflated layout. Subclasses fill the layout in _initWork,
 * which runs from this constructor.
 */
public abstract class LayoutMarker {
    protected Context _context;
    protected double _distance;
    private final String _name;
    private final double _latitude;
    private final double _longitude;
    private final ViewGroup _layout;

    public LayoutMarker(String name, double latitude, double longitude, double altitude, double bearing,
                        double distance, int color, Context context, int layoutRes) {
        _name = name;
        _latitude = latitude;
        _longitude = longitude;
        _distance = distance;
        _context = context;
        // The view is inflated with no parent, so it is unattached, and the root of layoutRes must
        // be a ViewGroup or the cast fails.
        _layout = (ViewGroup) LayoutInflater.from(context).inflate(layoutRes, null);
        // This runs before any subclass constructor body or field initializer, so _initWork sees
        // subclass fields at their defaults; only the fields set above are ready.
        _initWork();
    }

    protected abstract void _initWork();

    public ViewGroup getLayout() {
        return _layout;
    }

    public String getName() {
        return _name;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }
}
