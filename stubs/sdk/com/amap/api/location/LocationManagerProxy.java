/*
 * Stand-in for AMap's location SDK, which no registry serves: hands on to Android's LocationManager.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    private final LocationManager _manager;
    private final Map<AMapLocationListener, LocationListener> _listeners = new HashMap<>();

    private LocationManagerProxy(Context context) {
        _manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * "lbs" is AMap's network location; the fixes reach the listener on the main thread.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new AMapLocation(location));
            }
        };
        _listeners.put(listener, forward);
        // AMap's "lbs" provider locates through AMap's own network service; this stub maps it to
        // Android's network provider and passes any other name to LocationManager unchanged.
        _manager.requestLocationUpdates("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider,
                minTime, minDistance, forward, Looper.getMainLooper());
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = _listeners.remove(listener);
        if (forward != null) {
            _manager.removeUpdates(forward);
        }
    }

    public void destroy() {
        for (LocationListener forward : _listeners.values()) {
            _manager.removeUpdates(forward);
        }
        _listeners.clear();
    }
}
