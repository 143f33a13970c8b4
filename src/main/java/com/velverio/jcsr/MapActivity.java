/*
 * Map screen that shows the user's position as a marker turned by the compass heading, and hands
 * routing and back navigation to MapStateMachine. Its mode and POI list are static fields set by
 * startWithPOI or startWithTreasure before launch and read back through the static getters.
 * Location arrives as a broadcast, received only between onResume and onPause, and goes both to
 * the state machine and to the marker. Orientation readings are throttled and filtered before the
 * marker turns, and the state machine starts only once the map reports it has loaded.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.velverio.jcsr.data.PoiWrap;
import com.velverio.jcsr.statemachine.MapStateMachine;

import java.util.List;

public class MapActivity extends Activity implements LocationSource,
		AMap.OnMarkerClickListener, AMap.OnMapLongClickListener,
		AMap.OnMapClickListener, AMap.OnMapLoadedListener,
		SensorEventListener {

	// 地图
	private MapView _mapView;
	private AMap _aMap;
    //定位悬挂点
    private Marker _locMarker;
    private SensorManager _sensorManager;
    private Sensor _sensor;
    /**
     * Last heading applied to the marker, in degrees from -180 to 180; starts at 0.
     */
    private float _angle;
    private MapStateMachine _mapStateMachine ;
    private FragmentManager _fragmentManager;
    //定位变化接收器
    private BroadcastReceiver _receiver;
    private IntentFilter _intentFilterLocation;

    /**
     * Set by activate and cleared by deactivate; the map supplies it because _setUpMap registers
     * this activity as its location source.
     */
    private LocationSource.OnLocationChangedListener _locListener;

    //传感器影响速度的时间间隔
	private static final int TIME_SENSOR = 100;

    /**
     * Time of the last applied rotation; readings within TIME_SENSOR ms of it are dropped.
     */
    private long _lastTime = 0;
	
	private static final int TYPE_POI = 0;
	private static final int TYPE_TREASURE = 1;
	
	/**
	 * Static, so it carries over between launches; it starts in treasure mode and changes only
	 * through the two start helpers.
	 */
	private static int _type = TYPE_TREASURE;

	//点
	private static List<PoiWrap> _poiList;
	private static String _title;

	/**
	 * Mode, list and title go into static fields rather than Intent extras, so a later call also
	 * replaces them for any instance still running.
	 */
	public static void startWithPOI(Context context,List<PoiWrap> poiList,String title){
		_type = TYPE_POI;
		_poiList = poiList;
		_title = title;
		Intent intent = new Intent(context, MapActivity.class);
	    context.startActivity(intent);
	}
	
	
	public static void startWithTreasure(Context context){
		_type = TYPE_TREASURE;
		// Clears the list but leaves _title from any earlier POI launch.
		_poiList = null;
		Intent intent = new Intent(context, MapActivity.class);
	    context.startActivity(intent);		
	}
	
	
	public static boolean isPOIDisplay(){
		return _type == TYPE_POI;
	}
	
	public static boolean isTreature(){
		return _type == TYPE_TREASURE;
	}
	
	public static List<PoiWrap> getPoiList(){
		return _poiList;
	}
	
	public static String getPoiTitle(){
		return _title;
	}

	public void goExit(){
		_cleanStatic();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ali_map);

		_initAMap(savedInstanceState);

		_initStateMachine();
		
		//注册位置变化
		
		_receiver = new LocationReceiver();
		// Created here but registered only in onResume and unregistered in onPause, so broadcasts
		// sent while paused are not received.
		_intentFilterLocation = new IntentFilter("com.velverio.jcsr.updatelocation");
	}

	@Override
	protected void onResume() {
		super.onResume();
	    _mapView.onResume();
	    registerReceiver(_receiver, _intentFilterLocation); 
	    _registerSensorListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_mapView.onPause();
	    unregisterReceiver(_receiver);  
		_unRegisterSensorListener();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		_mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the location listener before the map view is destroyed.
		deactivate();
		_mapView.onDestroy();
		// Only _poiList is cleared; _type and _title keep their values for the next launch.
		_cleanStatic();
	}

	//点击退出键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			// When backStack returns false the key is reported as unhandled and super.onKeyDown is
			// skipped; when it returns true the default handling runs.
			if( !_mapStateMachine.backStack() ){
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * 传感器精度变化回调
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * 传感器值变化回调
	 */
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {

		// _lastTime only advances after a rotation is applied, so readings dropped by the 3-degree
		// check below do not restart the 100 ms window.
		if ((System.currentTimeMillis() - _lastTime) < TIME_SENSOR) {
			//当前时间小于间隔时间
			return;
		}

		switch (sensorEvent.sensor.getType()) {

		// 方向改变
		case Sensor.TYPE_ORIENTATION:
			// Azimuth plus screen rotation, folded into -180..180: 170 with the screen at 180
			// gives 350, which becomes -10; 30 with -90 gives -60, kept because Java's % keeps the
			// sign.
			float x = sensorEvent.values[0];
			x += _getScreenRotationOnPhone();
			x %= 360.0F;
			if (x > 180.0F) {
				x -= 360.0F;
			} else if (x < -180.0F) {
				x += 360.0F;
			}
			// Changes under 3 degrees are ignored, so with 78 stored a new 80 returns here without
			// redrawing.
			if (Math.abs(x - _angle) < 3.0f) {
				return;
			}
			_angle = x;

            if (_locMarker != null){
                // The marker turns by the negative heading, and invalidate makes the map redraw
                // it.
                _locMarker.setRotateAngle(-_angle);
                _aMap.invalidate();
            }

			_lastTime = System.currentTimeMillis();
			break;
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		_locListener = listener;
	}

	@Override
	public void deactivate() {
		_locListener = null;
	}
	

	@Override
	public void onMapLongClick(LatLng latLng) {
	}

	@Override
	public void onMapClick(LatLng latLng) {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Markers are expected to carry a PoiWrap as their object; routing goes through the state
		// machine, and returning false leaves the click unconsumed.
		PoiWrap pw = (PoiWrap)marker.getObject();
        _mapStateMachine.mapRouteTo(pw,false);
		return false;
	}
	
	/**
	 * 地图显示设置操作
	 * @param savedInstanceState
	 */
	private void _initAMap(Bundle savedInstanceState){
		//获取地图
		_mapView = (MapView)this.findViewById(R.id.map);
		// MapView.onCreate must run before getMap is called.
		_mapView.onCreate(savedInstanceState);  //必须要写
		
		if (_aMap == null) {
			_aMap = _mapView.getMap();
			_setUpMap();
		}

	}
	
	/**
	 * 初始化map
	 */
	private void _setUpMap(){

		_aMap.setLocationSource(this);// 设置定位监听
		_aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

		//地图变换监听位移变化
		_aMap.setOnMapLongClickListener(this);
		_aMap.setOnMapClickListener(this);
		_aMap.setOnMarkerClickListener(this);
		//地图加载监听
		_aMap.setOnMapLoadedListener(this);

        // Added without a position; LocationReceiver places it on the first location broadcast.
        // The 0.5,0.5 anchor centres the icon on the point so it turns about its centre.
        _locMarker = _aMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_loc_marker)))
                        .anchor(0.5f, 0.5f));

		//传感器
		_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The deprecated orientation sensor supplies the azimuth in values[0], read by
		// onSensorChanged.
		_sensor = _sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		UiSettings uiSetting = _aMap.getUiSettings();
		uiSetting.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
		uiSetting.setZoomControlsEnabled(false);
		uiSetting.setMyLocationButtonEnabled(false);
	}
	
	private void _initStateMachine(){
		_fragmentManager = getFragmentManager();
		// Needs _aMap, so _initAMap must run first, as it does in onCreate.
		_mapStateMachine = new MapStateMachine(this, _fragmentManager, _aMap);
	}
	
	private void _registerSensorListener() {
		_sensorManager.registerListener(this, _sensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void _unRegisterSensorListener() {
		_sensorManager.unregisterListener(this, _sensor);
	}
	
    /**
     * 获取屏幕旋转角度
     * 
     * @return
     */
    private int _getScreenRotationOnPhone() {
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        final int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;

            case Surface.ROTATION_90:
                return 90;

            case Surface.ROTATION_180:
                return 180;

            case Surface.ROTATION_270:
                // 270 is returned as -90, the same direction modulo 360, keeping the sum nearer
                // the -180..180 range; any unlisted value counts as 0.
                return -90;
        }
        return 0;
    }
    
    
	/**
	 * 垃圾清除
	 */
	private void _cleanStatic(){

		_poiList = null;
	}
	
	@Override
	public void onMapLoaded() {
		// Starting here means the state machine does nothing until the map has finished loading.
		_mapStateMachine.start();
	}
	

    class LocationReceiver extends BroadcastReceiver { 
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            if( "com.velverio.jcsr.updatelocation".equals(action) ){
            	// Missing extras default to 0, which would place the point at 0,0.
            	double lat = intent.getDoubleExtra("latitude", 0);
            	double lng = intent.getDoubleExtra("longitude", 0);
            	_mapStateMachine.updateLocation(new LatLng(lat, lng));

                // The platform Location is wrapped in AMapLocation only to read the coordinates
                // back for the marker.
                Location gLocation = new Location("gg");
                gLocation.setLatitude(lat);
                gLocation.setLongitude(lng);
                AMapLocation aLocation = new AMapLocation(gLocation);
                _locMarker.setPosition(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()));
            }
        }  
    }  


}
