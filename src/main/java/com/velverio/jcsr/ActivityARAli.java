/*
 * Shows the camera preview with the data source's markers placed over it. A caller stores the data
 * source through startWithDataSource before the screen opens. onCreate builds the markers from it,
 * and _placeMarkers then repositions every marker whenever the orientation heading changes or a
 * location broadcast arrives. The sensor listener and the receiver are registered in onResume and
 * removed in onPause, while the camera is opened and released together with the preview surface.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps2d.model.LatLng;
import com.velverio.jcsr.data.JCAliPOIDataSource;
import com.velverio.map.ar.ui.LayoutMarker;

import java.util.List;

/**
 * AR view: the camera preview with the data source's markers laid over it. A marker stands where
 * its bearing from the current location falls in the camera's view, given the orientation
 * sensor's heading; markers outside the view are hidden.
 */
public class ActivityARAli extends Activity implements SensorEventListener, SurfaceHolder.Callback {
	/** 相机水平视角 */
	private static final float VIEW_ANGLE = 60f;

	/** The data source travels in a static field, set right before the start. */
	private static JCAliPOIDataSource _dataSource;

	private List<LayoutMarker> _markers;
	private FrameLayout _layoutMarkers;
	private SensorManager _sensorManager;
	private Sensor _sensor;
	/**
	 * Azimuth in degrees from the orientation sensor; it stays 0 until the first event, so the
	 * placement done in onCreate treats the camera as facing north.
	 */
	private float _heading;
	private Camera _camera;
	private BroadcastReceiver _receiver = new LocationReceiver();

	public static void startWithDataSource(Context context, JCAliPOIDataSource dataSource) {
		startWithDataSource(context, dataSource, false);
	}

	/**
	 * With anim the screen slides in, as the menu's other entries do.
	 */
	public static void startWithDataSource(Context context, JCAliPOIDataSource dataSource, boolean anim) {
		// Stored before startActivity because the new screen's onCreate reads it.
		_dataSource = dataSource;
		context.startActivity(new Intent(context, ActivityARAli.class));
		if (anim && context instanceof Activity) {
			((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ar);
		((SurfaceView) findViewById(R.id.ar_preview)).getHolder().addCallback(this);
		_layoutMarkers = (FrameLayout) findViewById(R.id.ar_markers);
		_markers = _dataSource.makeMarkers(this);
		for (LayoutMarker marker : _markers) {
			_layoutMarkers.addView(marker.getLayout(), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		_sensor = _sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		_placeMarkers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(_receiver, new IntentFilter("com.velverio.jcsr.updatelocation"));
		_sensorManager.registerListener(this, _sensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(_receiver);
		_sensorManager.unregisterListener(this, _sensor);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			_heading = event.values[0];
			_placeMarkers();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Spreads the view angle over the screen's width; markers are stacked from the top in order.
	 */
	private void _placeMarkers() {
		LatLng loc = _dataSource.getLocation();
		float density = getResources().getDisplayMetrics().density;
		int width = getResources().getDisplayMetrics().widthPixels;
		float[] results = new float[2];
		for (int i = 0; i < _markers.size(); i++) {
			LayoutMarker marker = _markers.get(i);
			Location.distanceBetween(loc.latitude, loc.longitude, marker.getLatitude(), marker.getLongitude(), results);
			// Bearing minus heading, wrapped into -180..180. The bearing lies in -180..180 and the
			// heading in 0..360, so adding 540 keeps the dividend non-negative for Java's %; e.g.
			// bearing 10 and heading 350 give (10 - 350 + 540) % 360 - 180 = 20, a point 20° right
			// of the view's center.
			float angle = (results[1] - _heading + 540f) % 360f - 180f;
			View v = marker.getLayout();
			// Visible within half the view angle on either side: 20° shows, 31° hides.
			v.setVisibility(Math.abs(angle) <= VIEW_ANGLE / 2 ? View.VISIBLE : View.INVISIBLE);
			// Maps the angle linearly across the width: at 1080 px, 20° gives 540 + 360 = 900 px,
			// less half the marker's width so the marker is centered on that point.
			v.setTranslationX(width / 2f + angle / VIEW_ANGLE * width - v.getWidth() / 2f);
			// Each marker sits 64 dp below the one before it, so markers with close bearings do
			// not cover each other.
			v.setTranslationY(i * 64 * density);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Any failure here is only printed and the screen stays without a preview;
			// surfaceDestroyed releases whatever camera was opened.
			_camera = Camera.open();
			_camera.setPreviewDisplay(holder);
			_camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (_camera != null) {
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}

	class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras fall back to 0; the new location is stored before the markers are
			// placed, because _placeMarkers reads it back from the data source.
			_dataSource.updateLocation(new LatLng(intent.getDoubleExtra("latitude", 0),
					intent.getDoubleExtra("longitude", 0)));
			_placeMarkers();
		}
	}
}
