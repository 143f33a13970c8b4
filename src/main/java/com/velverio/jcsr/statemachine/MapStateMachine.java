/*
 * Drives the map screen as a hierarchical state machine whose five states (normal map, POI
 * display, walking route panel, proximity detail and treasure view) decide which fragments,
 * buttons and overlays are shown. Public IMap calls either act on the AMap directly or queue a
 * CMD_ message, and each state's processMessage turns those commands into transitions whose enter
 * and exit methods build and tear down UI. POI and walking-route searches answer through
 * asynchronous listeners, and a successful route feeds back in as CMD_ROUTE_AND_NAVI. Most view
 * and fragment changes are posted through one main-looper Handler. _currentLoc, set first by
 * _initSM and then by updateLocation, is the origin for searches, routes and navigation.
 */
package com.velverio.jcsr.statemachine;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.GroundOverlay;
import com.amap.api.maps2d.model.GroundOverlayOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polygon;
import com.amap.api.maps2d.model.PolygonOptions;
import com.amap.api.maps2d.overlay.PoiOverlay;
import com.amap.api.maps2d.overlay.WalkRouteOverlay;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.velverio.jcsr.ActivityARAli;
import com.velverio.jcsr.ActivityNavigate;
import com.velverio.jcsr.IMap;
import com.velverio.jcsr.MapActivity;
import com.velverio.jcsr.R;
import com.velverio.jcsr.data.JCAliPOIDataSource;
import com.velverio.jcsr.data.PoiWrap;
import com.velverio.jcsr.data.ScenicData;
import com.velverio.jcsr.data.TraceData;
import com.velverio.jcsr.fragment.FragmentBarPOI;
import com.velverio.jcsr.fragment.FragmentProxiDetail;
import com.velverio.jcsr.fragment.FragmentRoutePanel;
import com.velverio.jcsr.fragment.TreasureFragment;
import com.velverio.map.solution.SolutionConfig;
import com.velverio.map.utils.LogManager;
import com.velverio.map.utils.State;
import com.velverio.map.utils.StateMachine;

import java.util.ArrayList;
import java.util.List;

public class MapStateMachine extends StateMachine implements IMap, ScenicData.OnProximityListener{
	/**
	 * Message codes for sendMessage; each state's processMessage switches on these values, and any
	 * code a state does not list makes it return false, reporting the message as not handled
	 * there.
	 */
	private static final int CMD_BACK_STACK = 1;
	private static final int CMD_NORMAL = 2;
	private static final int CMD_POIDISPLAY = 3;
	private static final int CMD_POI_LOAD = 4;
	private static final int CMD_TREASURE = 5;
	private static final int CMD_PROXI_DETAIL = 6;
	private static final int CMD_ROUTE_AND_NAVI = 7;
	private static final int CMD_SCENIC_DETAIL = 8;
	
	/**
	 * One instance per state; the constructor links them into a tree rooted at _staMapNormal, and
	 * backStack compares getCurrentState() against these fields.
	 */
	private final MapNormal _staMapNormal = new MapNormal();
	private final Treasure _staTreasure = new Treasure();
	private final POIDisplay _staPOIDisplay = new POIDisplay();
	private final POINavigate _staPOINavigate = new POINavigate();
	private final Proxi _staProxi = new Proxi();
	
	private MapActivity _activity;
	private AMap _aMap;
	private PoiSearch _currentPS;
	/**
	 * Latest known position; _initSM sets it before any state runs, and searches, route queries,
	 * navigation, AR and the my-location button all read it.
	 */
	private LatLng _currentLoc;
	private View _actionBar;
	private View _btnMyLocation;
	private RelativeLayout _lableProxi;
	private RelativeLayout fragment_indoor_approach_layout;
	private FragmentBarPOI _fragmentBarPOI;
	private FragmentRoutePanel _fragmentRoute;
	private FragmentProxiDetail _fragmentProxi;
	private TreasureFragment _fragmentTreasure;
	private FragmentManager _fragmentManager;
	private RouteSearch _currentRS;
	/**
	 * The single walking route on the map; _addRoute removes the old one before drawing a new one,
	 * and POINavigate's cleanup clears it.
	 */
	private WalkRouteOverlay _walkRouteOverlay;
	private TraceData _traceData;
	private ScenicData _scenicData;
	private Handler _handlerMain;

	/**
	 * The three fields must be assigned before _initSM, which reads them; the states are added
	 * after it, the second addState argument naming the parent, giving MapNormal over POIDisplay
	 * and Treasure, and POIDisplay over POINavigate and Proxi.
	 */
	public MapStateMachine(MapActivity activity, FragmentManager fragmentManager, AMap aMap){
		super("Map State Machine");
		_activity = activity;
		_fragmentManager = fragmentManager;
		_aMap = aMap;
		_initSM();
		addState(_staMapNormal);
		addState(_staPOIDisplay, _staMapNormal);
		addState(_staPOINavigate, _staPOIDisplay);
		addState(_staProxi, _staPOIDisplay);
		addState(_staTreasure, _staMapNormal);
		setInitialState(_staMapNormal);
	}

	@Override
	public void start() {
		// super.start() comes first so the machine is running before the startup command is sent.
		super.start();
		// The activity's static flags pick at most one startup command, POI display being checked
		// before treasure; the list is handed to POIDisplay before CMD_POIDISPLAY so it is in
		// place when the deferred CMD_POI_LOAD draws markers.
		if (MapActivity.isPOIDisplay()) {
			_staPOIDisplay.setPoiList(MapActivity.getPoiTitle(), MapActivity.getPoiList());
			sendMessage(CMD_POIDISPLAY);
		}else if(MapActivity.isTreature()){
			sendMessage(CMD_TREASURE);
		}
	}

	@Override
	public void mapInvalidate(){
		_aMap.invalidate();
	}
	
	@Override
	public void mapMyLocation(final boolean show){
		// Posting to the main-looper handler applies the visibility change on the UI thread
		// whichever thread calls this; show is final so the runnable can read it.
		_handlerMain.post(new Runnable() {

			@Override
			public void run() {
				if(show){
					_btnMyLocation.setVisibility(View.VISIBLE);
				}else{
					_btnMyLocation.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void mapProxi(final boolean show){
		_handlerMain.post(new Runnable() {

			@Override
			public void run() {
				if(show){
					_lableProxi.setVisibility(View.VISIBLE);
				}else{
					_lableProxi.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void mapScenicDetail(PoiWrap pw) {
		sendMessage(CMD_SCENIC_DETAIL, pw);
	}
	
	@Override
	public void mapProxiDetail(PoiWrap pw){
		// Only queues the command; MapNormal and POIDisplay both answer it by opening the detail
		// fragment and moving to Proxi.
		sendMessage(CMD_PROXI_DETAIL, pw);
	}

	@Override
	public void mapGoBack() {
		// The boolean from backStack is dropped here; callers that need to know whether the
		// machine consumed the back press call backStack directly.
		backStack();
	}

	@Override
	public void mapExit() {
		_activity.goExit();
	}

	@Override
	public void mapGoPoiDisplay() {
		// CMD_NORMAL moves MapNormal to POIDisplay, and Treasure back to MapNormal.
		sendMessage(CMD_NORMAL);
	}

	@Override
	public void mapNaviTo(PoiWrap pw) {
		// A walking route from _currentLoc to the POI is requested on the shared AMapNavi instance
		// before ActivityNavigate starts.
		NaviLatLng latlng = new NaviLatLng(_currentLoc.latitude, _currentLoc.longitude);
		NaviLatLng naviEnd = new NaviLatLng(pw.lat, pw.lng);
		AMapNavi n = AMapNavi.getInstance(_activity);
		n.calculateWalkRoute(latlng, naviEnd);
		Intent intent = new Intent(_activity, ActivityNavigate.class);
		// REORDER_TO_FRONT brings an already running ActivityNavigate forward instead of stacking
		// a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		bundle.putInt("activityindex", 2);
		bundle.putBoolean("isemulator", false);
		intent.putExtras(bundle);
		_activity.startActivity(intent);
	}

	@Override
	public void mapARTo(PoiWrap pw) {
		// The AR screen gets a data source built from the current position and the chosen POI,
		// with the third argument passed as null.
		JCAliPOIDataSource jclocalData = new JCAliPOIDataSource(_activity, _currentLoc, null, pw);
		ActivityARAli.startWithDataSource(_activity, jclocalData);
	}

	@Override
	public void mapGoTreasure() {
		sendMessage(CMD_TREASURE);
	}
	
	@Override
	public void mapCateSearch(String ctg) {
		// Category search with an empty keyword inside a 3000 metre radius of _currentLoc;
		// mapKeywordSearch mirrors it with an empty category.
		_poiSearch("", ctg, 3000);
	}

	@Override
	public void mapKeywordSearch(String keyword) {
		_poiSearch(keyword, "", 3000);
	}

	@Override
	public void mapCenterTo(double lat, double lng) {
		// Centres at zoom 16, one step wider than the zoom 17 used for the first view in _initSM.
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lat,
				lng), 16);
		_aMap.animateCamera(update);
	}

	@Override
	public Polygon mapAddPolygon(double[] geoData, int fillColor, int strokeColor, int strokeWidth) {
		// geoData holds interleaved latitude and longitude values, so its length must be even; for
		// example {1, 2, 3, 4} gives the vertices (1, 2) and (3, 4).
		PolygonOptions po = new PolygonOptions();
		int size = geoData.length;
		for(int i=0;i<size;i+=2){
			po.add(new LatLng(geoData[i], geoData[i+1]));
		}
		po.fillColor(fillColor);
		po.strokeColor(strokeColor);
		po.strokeWidth(strokeWidth);
		return _aMap.addPolygon(po);
	}
	
	@Override
	public GroundOverlay mapAddGroundOverlay(int resId, double... geoData) {
		// Only geoData[0] and geoData[1] are read, as the anchor; the image is placed 32 wide by
		// 70 high at half transparency.
		return _aMap.addGroundOverlay(new GroundOverlayOptions().position(new LatLng(geoData[0], geoData[1]), 32, 70)
				.transparency(0.5f).image(BitmapDescriptorFactory.fromResource(resId)));
	}

	@Override
	public void mapRouteTo(PoiWrap pw, boolean anim) {
		// POIs west of the fixed longitude are routed to a fixed point instead; for example pw.lng
		// 109.30 targets (18.296185, 109.346521), while 109.35 targets the POI itself.
		LatLng loc = null;
		if(pw.lng < 109.346521){
			loc = new LatLng(18.296185, 109.346521);
		}else{
			loc = new LatLng(pw.lat, pw.lng);
		}
		_routeTo(pw, loc, anim);
	}

	@Override
	public Marker mapAddMarker(MarkerOptions mo) {
		return _aMap.addMarker(mo);
	}

	@Override
	public void mapDisplayPoi(List<PoiWrap> poiList) {
	}
	
	/**
	 * The POI is stored as the tag of _lableProxi, which the click listener set in _initSM reads
	 * to open its detail; onApproachNothing clears the tag so a click then does nothing.
	 */
	public void onApproachSomething(PoiWrap poi) {
		fragment_indoor_approach_layout.setVisibility(View.VISIBLE);
		_lableProxi.setTag(poi);
	}

	@Override
	public void onApproachNothing() {
		fragment_indoor_approach_layout.setVisibility(View.INVISIBLE);
		_lableProxi.setTag(null);
	}

	/**
	 * Both data sources get every position update, so their distance and proximity checks use the
	 * same point that searches and routes start from.
	 */
	public void updateLocation(LatLng loc) {
		_currentLoc = loc;
		_traceData.updateLocation(_currentLoc);
		_scenicData.updateLocation(_currentLoc);
		_aMap.invalidate();
	}

	public boolean backStack(){
		// Returns true only in POIDisplay or Treasure, telling the caller the machine did not
		// consume the back press; in any other state it queues CMD_BACK_STACK and returns false,
		// so POINavigate or Proxi, for example, goes back to POIDisplay.
		boolean canBack = true;
		if (!_staPOIDisplay.equals(getCurrentState()) && !_staTreasure.equals(getCurrentState())) {
			sendMessage(CMD_BACK_STACK);
			canBack = false;
		}
		return canBack;
	}
	
	@Override
	public void animateCamera(CameraUpdate update){
		_aMap.animateCamera(update);
	}

	private void _poiSearch(String keyword, String ctg, int radius) {
		LogManager.amLog("keyword<"+keyword+">, ctg<"+ctg+">");
		int currentPage = 0;                                                 // 第一页开始搜索  		
		PoiSearch.Query query = new PoiSearch.Query(keyword, ctg, SolutionConfig.getCityCode());
		// One page of up to 100 results, starting at page 0; no later pages are requested.
		query.setPageSize(100);// 设置每页最多返回多少条poiitem
		query.setPageNum(currentPage);// 设置查第一页
		_currentPS = new PoiSearch(_activity, query);
		// The search is bounded to a circle of radius metres around _currentLoc, so _currentLoc
		// must be set before any search.
		_currentPS.setBound(new PoiSearch.SearchBound(new LatLonPoint(_currentLoc.latitude, _currentLoc.longitude), radius));
		// The listener zooms the camera to span the results through PoiOverlay, then adds one blue
		// marker per POI whose object points back to its PoiWrap so marker handlers can reach the
		// POI.
		_currentPS.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {

			@Override
			public void onPoiSearched(PoiResult pr, int rCode) {
				List<PoiWrap> pws = new ArrayList<PoiWrap>();
				List<PoiItem> pis = pr.getPois();
				PoiOverlay po = new PoiOverlay(_aMap, pis);
				po.zoomToSpan();
				if(pis!=null){
					for(PoiItem pi : pis){
						PoiWrap pw = new PoiWrap(pi);
						LatLonPoint llp = pi.getLatLonPoint();
						MarkerOptions mo = new MarkerOptions();
						mo.position(new LatLng(llp.getLatitude(), llp.getLongitude()));
						mo.title(pi.getTitle());
						mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_marker_blue));
						pw.marker = mapAddMarker(mo);
						pw.marker.setObject(pw);
						pws.add(pw);
					}
				}
			}

			@Override
			public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {
			}
		});
		// The search runs asynchronously; results arrive in onPoiSearched above, not here.
		_currentPS.searchPOIAsyn();
	}
	
	private void _addRoute(final WalkRouteResult result, final boolean anim){
		_handlerMain.post(new Runnable() {

			@Override
			public void run() {
				// Only the first returned path is drawn; the caller has already checked that the
				// list is non-empty.
				WalkPath walkPath = result.getPaths().get(0);
				if(_walkRouteOverlay != null){
					_walkRouteOverlay.removeFromMap();
				}
				_walkRouteOverlay = new WalkRouteOverlay(_activity, _aMap, walkPath,
											result.getStartPos(),
											result.getTargetPos());
				_walkRouteOverlay.addToMap();
				// With anim false the route is drawn without moving the camera, so the user's
				// current view is kept.
				if(anim){
					_walkRouteOverlay.zoomToSpan();
				}
				_aMap.invalidate();
			}
		});
	}

	private void _routeTo(final PoiWrap pw, LatLng loc, final boolean anim) {
		_currentRS = new RouteSearch(_activity);
		_currentRS.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
			@Override
			public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
			}
			@Override
			public void onDriveRouteSearched(DriveRouteResult arg0, int arg1) {
			}
			@Override
			public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
				// 0 means success; the log text marks 27 as a network error and 32 as a key error,
				// and each failure shows a toast without changing state.
				if (errorCode == 0) {
					if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
						// The distance of the first path is stored on the PoiWrap before it is
						// sent, so the route panel receives the same path's length as the one
						// drawn.
						pw.distance = result.getPaths().get(0).getDistance();
						_addRoute(result, anim);
						// POIDisplay answers this by moving to POINavigate, while POINavigate
						// swaps its panel for this POI.
						sendMessage(CMD_ROUTE_AND_NAVI, pw);
					} else {
						LogManager.amLog("no result");
						Toast.makeText(_activity, "你所选择的目标附近不可到达", Toast.LENGTH_SHORT).show();
					}
				} else if (errorCode == 27) {
					LogManager.amLog("result: error network");
					Toast.makeText(_activity, "网络故障路径规划失败", Toast.LENGTH_SHORT).show();
				} else if (errorCode == 32) {
					LogManager.amLog("result: error key");
					Toast.makeText(_activity, "路径规划失败", Toast.LENGTH_SHORT).show();
				} else {
					LogManager.amLog("result: unknown="+errorCode);
					Toast.makeText(_activity, "路径规划失败未知错误:" + errorCode, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The query runs from _currentLoc to loc, which may be the fixed point chosen in
		// mapRouteTo rather than the POI.
		LatLonPoint cl = new LatLonPoint(_currentLoc.latitude, _currentLoc.longitude);
		LatLonPoint tl = new LatLonPoint(loc.latitude, loc.longitude);
		RouteSearch.FromAndTo ft = new RouteSearch.FromAndTo(cl, tl);
		RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(ft, RouteSearch.WalkDefault);
		_currentRS.calculateWalkRouteAsyn(query);
	}

	class MapNormal extends State {

		public MapNormal() {
		}

		@Override
		public void enter() {
			LogManager.amLog("MapNormal enter");
			mapMyLocation(true);
			mapProxi(true);
		}

		@Override
		public void exit() {
			LogManager.amLog("MapNormal exit");
		}

		@Override
		public boolean processMessage(Message message) {
			boolean retVal = true;
			log("MapNormal processMessage what=" + message.what);
			switch (message.what) {
			case CMD_POIDISPLAY:
				// CMD_POI_LOAD is deferred before the transition so that it is processed once
				// POIDisplay is current, whose handler then draws the markers.
				deferMessage(obtainMessage(CMD_POI_LOAD));
				transitionTo(_staPOIDisplay);
				break;
			case CMD_PROXI_DETAIL:
				_showProxiDetail(message.obj);
				transitionTo(_staProxi);
				break;
			case CMD_TREASURE:
				transitionTo(_staTreasure);
				break;
			case CMD_NORMAL:
				transitionTo(_staPOIDisplay);
				break;
			case CMD_BACK_STACK:
				transitionTo(_staMapNormal);
				break;
			default:
				retVal = false;
				break;
			}
			return retVal;
		}
	}

	class POIDisplay extends State {
		private List<PoiWrap> _poiList;

		public POIDisplay() {
		}

		/**
		 * _fragmentBarPOI is created in _initSM, so this must only be called after the
		 * constructor, as start() does.
		 */
		public void setPoiList(String title, List<PoiWrap> poiList){
			_fragmentBarPOI.setTitle(title);
			_poiList = poiList;
		}
		
		/**
		 * Adds one marker per POI and grows a bounds builder with each point, then fits the camera
		 * to those bounds with no padding; a null list leaves the map and camera unchanged.
		 */
		private void _addMarker(){
			if(_poiList != null){
				LatLngBounds.Builder llbb = new LatLngBounds.Builder();
				for(PoiWrap pw : _poiList){
					MarkerOptions mo = new MarkerOptions();
					LatLng ll = new LatLng(pw.lat, pw.lng);
					llbb.include(ll);
					mo.position(ll);
					mo.title(pw.name);
					mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_marker_blue));
					pw.marker = mapAddMarker(mo);
					pw.marker.setObject(pw);
				}
				CameraUpdate update = CameraUpdateFactory.newLatLngBounds(llbb.build(), 0);
				_aMap.animateCamera(update);
				// The my-location layer is switched off while the POI set is shown.
				_aMap.setMyLocationEnabled(false);
			}
		}
		
		/**
		 * Marker drawing is posted to the main looper because CMD_POI_LOAD is handled inside
		 * processMessage.
		 */
		private void _addMarkerSafe(){
			_handlerMain.post(new Runnable() {
				
				@Override
				public void run() {
					_addMarker();
				}
			});
		}

		@Override
		public void enter() {
			LogManager.amLog("POIDisplay enter");
		}

		@Override
		public void exit() {
			LogManager.amLog("POIDisplay exit");
		}

		@Override
		public boolean processMessage(Message message) {
			boolean retVal = true;
			switch (message.what) {
			case CMD_PROXI_DETAIL:
				_showProxiDetail(message.obj);
				transitionTo(_staProxi);
				break;
			case CMD_ROUTE_AND_NAVI:
				PoiWrap pw = (PoiWrap) message.obj;
				// The POI must be set before transitionTo so POINavigate.enter can pass it to the
				// route panel.
				_staPOINavigate.setPoi(pw);
				transitionTo(_staPOINavigate);
				break;
			case CMD_POI_LOAD:
				_addMarkerSafe();
				break;
			default:
				retVal = false;
				break;
			}
			return retVal;
		}
	}

	class POINavigate extends State {
		/**
		 * POI whose route panel is shown; set by POIDisplay before the transition and replaced on
		 * each new route.
		 */
		private PoiWrap _pw;
		
		public POINavigate() {
		}

		public void setPoi(PoiWrap pw){
			_pw = pw;
		}

		/**
		 * The null check runs before posting, but the runnable reads the field again when it runs
		 * on the UI thread.
		 */
		private void _cleanRoute(){
			if(_walkRouteOverlay != null){
				_handlerMain.post(new Runnable() {
					
					@Override
					public void run() {
						_walkRouteOverlay.removeFromMap();
						_walkRouteOverlay = null;
						_aMap.invalidate();
					}
				});
			}
		}
		
		@Override
		public void enter() {
			LogManager.amLog("POINavigate enter");
			_hideActionBar();
			mapMyLocation(false);
			mapProxi(false);
			_showRoutePanel(_pw);
		}

		@Override
		public void exit() {
			LogManager.amLog("POINavigate exit");
			_closeRoutePanel();
			_showActionBar();
			_cleanRoute();
			mapMyLocation(true);
			mapProxi(true);
		}

		@Override
		public boolean processMessage(Message message) {
			boolean retVal = true;
			switch (message.what) {
			case CMD_ROUTE_AND_NAVI:
				PoiWrap pw = (PoiWrap) message.obj;
				// The old panel is closed before the new one is added, so only one
				// FragmentRoutePanel is in field_frag_route at a time.
				_closeRoutePanel();
				setPoi(pw);
				_showRoutePanel(_pw);
				break;
			case CMD_BACK_STACK:
				// Back from route mode returns to POIDisplay, whose exit is not run because it
				// stays active as the parent.
				transitionTo(_staPOIDisplay);
				break;
			default:
				retVal = false;
				break;
			}
			return retVal;
		}
	}

	class Proxi extends State {
		public Proxi() {
		}
		@Override
		public void enter() {
			// Only the my-location button is hidden; the proximity label stays as it was.
			LogManager.amLog("Proxi enter");
			mapMyLocation(false);
		}
		@Override
		public void exit() {
			LogManager.amLog("Proxi exit");
			// Removes the detail fragment that _showProxiDetail placed before the transition into
			// this state.
			_cleanProxi();
			mapMyLocation(true);
		}
		@Override
		public boolean processMessage(Message message) {
			boolean retVal = true;
			log("Proxi processMessage what=" + message.what);
			switch (message.what) {
			case CMD_BACK_STACK:
				transitionTo(_staPOIDisplay);
				break;
			default:
				retVal = false;
				break;
			}
			return retVal;
		}
	}

	class Treasure extends State {

		public Treasure() {
		}

		@Override
		public void enter() {
			// The treasure fragment takes the action bar's place until exit brings the bar back.
			LogManager.amLog("Treasure enter");
			_hideActionBar();
			_showTreasure();
		}

		@Override
		public void exit() {
			LogManager.amLog("Treasure exit");
			_cleanTreasure();
			_showActionBar();
		}

		@Override
		public boolean processMessage(Message message) {
			boolean retVal = true;
			log("Treasure processMessage what=" + message.what);
			switch (message.what) {
			// Only CMD_NORMAL leaves this state; backStack sends nothing while Treasure is
			// current.
			case CMD_NORMAL:
				transitionTo(_staMapNormal);
				break;
			default:
				retVal = false;
				break;
			}
			return retVal;
		}
	}
	
	private void _initSM() {
		// The handler, the data sources and the views must exist before any state runs, since
		// enter methods and updateLocation use them.
		_handlerMain = new Handler(Looper.getMainLooper());
		_traceData = new TraceData(_activity, this);
		_scenicData = ScenicData.getInstance(_activity);
		_scenicData.setOnProximityListener(this);
		_actionBar = _activity.findViewById(R.id.field_action_bar);
		_btnMyLocation = _activity.findViewById(R.id.btn_my_location);
		// Recentres on _currentLoc as it is at click time, not at setup.
		_btnMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapCenterTo(_currentLoc.latitude, _currentLoc.longitude);
			}
		});
		_lableProxi = (RelativeLayout) _activity.findViewById(R.id.lable_proxi);
		fragment_indoor_approach_layout = (RelativeLayout)_activity.findViewById(R.id.fragment_indoor_approach_layout);
		// Clicking the approach layout opens the detail of the POI tagged by onApproachSomething,
		// and does nothing when no POI is tagged.
		fragment_indoor_approach_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = _lableProxi.getTag();
				if(tag != null){
					PoiWrap pw = (PoiWrap)tag;
					mapProxiDetail(pw);
				}
			}
		});
		// The POI bar fragment is committed here once and reused; setPoiList writes its title.
		FragmentTransaction ft = _fragmentManager.beginTransaction();
		_fragmentBarPOI = new FragmentBarPOI(this);
		ft.add(R.id.field_action_bar, _fragmentBarPOI);
		ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
		ft.commit();

		// A fixed starting point is shown at zoom 17 and passed to updateLocation so _currentLoc
		// is never null before the first real fix.
		LatLng loc = new LatLng(18.29289, 109.351364);
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(loc, 17);
		_aMap.animateCamera(update);
		updateLocation(loc);
	}

	private void _showRoutePanel(final PoiWrap pw) {
		_handlerMain.post(new Runnable() {

			@Override
			public void run() {
				// A new panel is built on every call, so callers close the previous one first, as
				// POINavigate does.
				_fragmentRoute = new FragmentRoutePanel(MapStateMachine.this, pw);
				FragmentTransaction ft = _fragmentManager.beginTransaction();
				ft.add(R.id.field_frag_route, _fragmentRoute);
				ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
				ft.commit();
			}
		});
	}
	
	private void _closeRoutePanel(){
		_handlerMain.post(new Runnable() {
			
			@Override
			public void run() {
				// The null check runs inside the runnable so it sees a panel created by a show
				// that was posted earlier.
				if(_fragmentRoute != null){
					_fragmentRoute.removeSelf();
					_fragmentRoute = null;
				}
			}
		});
	}
	
	private void _cleanTreasure(){
		// Skipped when no treasure fragment exists; the runnable closes it, drops the reference
		// and redraws the map.
		if(_fragmentTreasure != null){
			_handlerMain.post(new Runnable() {
				
				@Override
				public void run() {
					_fragmentTreasure.closeClean();
					_fragmentTreasure = null;
					_aMap.invalidate();
				}
			});
		}
	}
	
	private void _cleanProxi(){
		if(_fragmentProxi != null){
			_handlerMain.post(new Runnable() {
				
				@Override
				public void run() {
					_fragmentProxi.closeClean();
					_fragmentProxi = null;
					_aMap.invalidate();
				}
			});
		}
	}
	
	private void _showTreasure(){
		_handlerMain.post(new Runnable() {

			@Override
			public void run() {
    			FragmentTransaction ft = _fragmentManager.beginTransaction();
    			_fragmentTreasure = new TreasureFragment(MapStateMachine.this);
    			// replace swaps out whatever occupies field_poi_list, the same container the
    			// proximity detail uses.
    			ft.replace(R.id.field_poi_list, _fragmentTreasure);
    			ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
    			ft.commit();
			}
		});
	}
	
	private void _showProxiDetail(final Object obj){
		_handlerMain.post(new Runnable() {

			@Override
			public void run() {
    			FragmentTransaction ft = _fragmentManager.beginTransaction();
    			// The detail gets _scenicData and the current position as they are when the
    			// runnable runs.
    			PoiWrap pw = (PoiWrap) obj;
    			_fragmentProxi = new FragmentProxiDetail(MapStateMachine.this, _scenicData, pw, _currentLoc);
    			ft.replace(R.id.field_poi_list, _fragmentProxi);
    			ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
    			ft.commit();
			}
		});
	}

	private void _showActionBar() {
		_handlerMain.post(new Runnable() {
			
			@Override
			public void run() {
				// Posted like the other view changes so the visibility change runs on the UI
				// thread whichever thread calls.
				_actionBar.setVisibility(View.VISIBLE);
			}
		});
	}

	private void _hideActionBar() {
		_handlerMain.post(new Runnable() {
			
			@Override
			public void run() {
				// Hidden with GONE so the layout gives its space to the fragment shown instead.
				_actionBar.setVisibility(View.GONE);
			}
		});
	}

}
