/*
 * Background service that starts AMap location updates when it is created and stops them when it
 * is destroyed. Each AMap fix is recorded in SolutionConfig and broadcast within this app as
 * com.velverio.jcsr.updatelocation, with latitude and longitude extras. onBind returns null, so
 * the service can only be started, not bound.
 */
package com.velverio.jcsr.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.velverio.map.solution.SolutionConfig;

public class LocationService extends Service implements AMapLocationListener {

	private LocationManagerProxy _aMapLocationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		_startLocation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_stopLoction();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		_broadcastLocation(aLocation.getLatitude(), aLocation.getLongitude());
	}

	private void _startLocation() {
		// The null check keeps a second start from registering twice; _stopLoction resets the
		// field so a restart works.
		if (_aMapLocationManager == null) {
			_aMapLocationManager = LocationManagerProxy.getInstance(this);
			_aMapLocationManager.requestLocationData("lbs", 1000, 1, this);
		}
	}

	private void _stopLoction() {
		if (_aMapLocationManager != null) {
			_aMapLocationManager.removeUpdates(this);
			_aMapLocationManager.destroy();
			_aMapLocationManager = null;
		}
	}

	private void _broadcastLocation(double lat, double lng) {
		Intent broadcast = new Intent("com.velverio.jcsr.updatelocation");
		// Limiting the broadcast to this package keeps other apps from receiving the position.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("latitude", lat);
		broadcast.putExtra("longitude", lng);

		SolutionConfig.setLatLon(lat, lng);
		sendBroadcast(broadcast);
	}
}
