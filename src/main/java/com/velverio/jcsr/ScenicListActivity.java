/*
 * Lists the scenic POIs held by the ScenicData singleton and lets the user open a POI's detail
 * page, walk to it, or view it in AR. _initWork wires the views, passes ScenicData the position
 * from SolutionConfig and hands its PoiWrap list to POIAdapter. Each row's AR and locate buttons
 * carry their row position as a tag, and onClick turns that tag back into a PoiWrap.
 * LocationReceiver runs only between onResume and onPause. It feeds broadcast positions into
 * ScenicData and redraws the rows.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.velverio.jcsr.data.JCAliPOIDataSource;
import com.velverio.jcsr.data.PoiWrap;
import com.velverio.jcsr.data.ScenicData;
import com.velverio.map.solution.SolutionConfig;

import java.util.List;

public class ScenicListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Request code passed to startActivityForResult when a row opens ScenicDetailActivity.
	 */
	private static final int REQ_CODE = 1337;

	private RelativeLayout back_layout;
	private ImageView btn_ctg;
	private TextView spinner_nav;

	private POIAdapter _poiAdapter;
	private LayoutInflater _inflater;
	private ListView _poiList;
	private ScenicData _scenicData;
	private IntentFilter _intentFilterLocation;
	private BroadcastReceiver _receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secnic_list);
		_initWork();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// _receiver and _intentFilterLocation are built in _initWork during onCreate, so both
		// exist by the time onResume runs.
		registerReceiver(_receiver, _intentFilterLocation);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each onResume registration is matched here, so the list only reacts to location
		// broadcasts while it is in the foreground.
		unregisterReceiver(_receiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_item_loc: {
			// The tag is the row position that getView stamps on every bind, so a recycled row
			// view still resolves to the item it currently shows.
			int posLoc = (Integer) v.getTag();
			PoiWrap pw = _poiAdapter.getItem(posLoc);
			_navTo(pw);
		}
			break;
		case R.id.btn_item_ar: {
			int posAR = (Integer) v.getTag();
			PoiWrap pwAR = _poiAdapter.getItem(posAR);
			_openARRoute(pwAR);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by the title-bar back layout and the category icon; it closes the screen with the
	 * same right-slide exit as the back key.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ScenicListActivity.this.finish();
			ScenicListActivity.this.overridePendingTransition(0,
					R.anim.push_right_out);
		}
	};

	private void _initWork() {

		back_layout = (RelativeLayout) this.findViewById(R.id.back_layout);
		btn_ctg = (ImageView) this.findViewById(R.id.btn_ctg);
		back_layout.setOnClickListener(backClickListener);
		btn_ctg.setOnClickListener(backClickListener);
		spinner_nav = (TextView) this.findViewById(R.id.spinner_nav);
		spinner_nav.setText(R.string.main_meun_spot_string);

		_inflater = LayoutInflater.from(this);

		_scenicData = ScenicData.getInstance(this);
		// Gives ScenicData a position before the first location broadcast arrives.
		_scenicData.updateLocation(new LatLng(SolutionConfig.getLat(),
				SolutionConfig.getLon()));

		_poiAdapter = new POIAdapter();
		// The adapter keeps the list reference it is given; later location updates only call
		// notifyDataSetChanged and never setPOIS again.
		_poiAdapter.setPOIS(_scenicData.getPoiWraps());

		_poiList = (ListView) this.findViewById(R.id.list_poi);
		_poiList.setAdapter(_poiAdapter);
		_poiList.setOnItemClickListener(this);

		_receiver = new LocationReceiver();

		// Action string must equal the one LocationReceiver.onReceive checks.
		_intentFilterLocation = new IntentFilter(
				"com.velverio.jcsr.updatelocation");
	}

	private void _openARRoute(PoiWrap pw) {
		// The AR data source starts from the current SolutionConfig position and targets the
		// chosen POI.
		JCAliPOIDataSource jclocalData = new JCAliPOIDataSource(
				this,
				new LatLng(SolutionConfig.getLat(), SolutionConfig.getLon()),
				null, pw);
		ActivityARAli.startWithDataSource(this, jclocalData);
	}

	private void _navTo(PoiWrap pw) {
		LatLng _curLoc = new LatLng(SolutionConfig.getLat(),
				SolutionConfig.getLon());
		NaviLatLng start = new NaviLatLng(_curLoc.latitude, _curLoc.longitude);
		// Destinations west of this longitude are routed to a fixed point instead
		NaviLatLng end;
		if (pw.lng < 109.346521) {
			end = new NaviLatLng(18.296185, 109.346521);
		} else {
			end = new NaviLatLng(pw.lat, pw.lng);
		}

		// Asks the AMapNavi singleton for a walking route, then opens ActivityNavigate with
		// activityindex 2 and isemulator false; REORDER_TO_FRONT brings an existing
		// ActivityNavigate forward instead of stacking a new one.
		AMapNavi.getInstance(this).calculateWalkRoute(start, end);
		Intent intent = new Intent(this, ActivityNavigate.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle b = new Bundle();
		b.putInt("activityindex", 2);
		b.putBoolean("isemulator", false);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		PoiWrap pw = _poiAdapter.getItem(pos);
		Intent intent = new Intent(this, ScenicDetailActivity.class);
		// The position, POI and ScenicData are handed over through a static setter before the
		// activity starts, not through intent extras.
		ScenicDetailActivity.setScenicDetail(pos, pw, _scenicData);
		startActivityForResult(intent, REQ_CODE);
		this.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * Adapter over the PoiWrap list; a null list gives zero rows and getItem returns null.
	 */
	public class POIAdapter extends BaseAdapter {
		private List<PoiWrap> _poiList;

		public void setPOIS(List<PoiWrap> pois) {
			_poiList = pois;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return _poiList == null ? 0 : _poiList.size();
		}

		@Override
		public PoiWrap getItem(int pos) {
			return _poiList == null ? null : _poiList.get(pos);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when one is offered and inflates a new one only when
			// convertView is null.
			if (convertView == null) {
				convertView = _inflater
						.inflate(R.layout.list_item_scenic, null);
			}

			PoiWrap pw = _poiList.get(pos);

			ImageView thumb = (ImageView) convertView
					.findViewById(R.id.img_thumb);
			// The thumbnail drawable is fetched from ScenicData on every bind.
			thumb.setImageDrawable(_scenicData.getDetail(pw));

			View btnAR = convertView.findViewById(R.id.btn_item_ar);
			btnAR.setOnClickListener(ScenicListActivity.this);
			// Position tags are rewritten on each bind because row views are recycled across
			// positions.
			btnAR.setTag(pos);

			View btnLoc = convertView.findViewById(R.id.btn_item_loc);
			btnLoc.setOnClickListener(ScenicListActivity.this);
			btnLoc.setTag(pos);

			TextView lableName = (TextView) convertView
					.findViewById(R.id.lable_name);
			TextView lableDistance = (TextView) convertView
					.findViewById(R.id.lable_distance);
			TextView lableDes = (TextView) convertView
					.findViewById(R.id.lable_des);

			lableName.setText(pw.name);
			lableDes.setText(pw.description);

			double dist = pw.distance;
			// Example: 1500 becomes "1.5千米", while exactly 1000 stays in metres as "1000.0米" and
			// 850.25 shows as "850.3米".
			if (dist > 1000) {
				lableDistance.setText(String.format("%.01f千米", dist / 1000));
			} else {
				lableDistance.setText(String.format("%.01f米", dist));
			}
			return convertView;
		}
	}

	class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The intent filter already limits the action; this check repeats it.
			if ("com.velverio.jcsr.updatelocation".equals(action)) {
				// A missing extra reads as 0.
				double lat = intent.getDoubleExtra("latitude", 0);
				double lng = intent.getDoubleExtra("longitude", 0);

				_scenicData.updateLocation(new LatLng(lat, lng));
				_poiAdapter.notifyDataSetChanged();

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the right-slide exit; the event is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			overridePendingTransition(0, R.anim.push_right_out);

		}
		return super.onKeyDown(keyCode, event);
	}
}
