/*
 * Stand-in for AMap's location SDK, which no registry serves: hands on to Android's LocationManager.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
