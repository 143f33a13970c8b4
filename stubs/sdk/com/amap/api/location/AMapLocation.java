/*
 * Stand-in for AMap's location SDK, which no registry serves: hands on to Android's LocationManager.
 */
package com.amap.api.location;

import android.location.Location;

/**
 * Only Location's fields are carried; AMap's class also gives address parts such as getCity(),
 * which this stub lacks.
 */
public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
