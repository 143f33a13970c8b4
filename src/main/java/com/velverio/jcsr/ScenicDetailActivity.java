/*
 * Shows a scenic spot's name, description, distance and detail image, and offers walking
 * navigation or an AR route to it. The data arrives through static fields set by setScenicDetail,
 * which must run before the activity starts because _initWork dereferences _pw and _scenicData at
 * once. The navigation row asks AMapNavi for a walk route from the location in SolutionConfig and
 * opens ActivityNavigate. The AR row wraps the spot in a JCAliPOIDataSource for ActivityARAli.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.velverio.jcsr.data.JCAliPOIDataSource;
import com.velverio.jcsr.data.PoiWrap;
import com.velverio.jcsr.data.ScenicData;
import com.velverio.map.solution.SolutionConfig;

/**
 * 风景区简介和导航
 */
public class ScenicDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * These fields are static so the caller can hand objects over without putting them in the
	 * Intent. They live until onDestroy clears them when the screen finishes.
	 */
	private static PoiWrap _pw;
	private static ScenicData _scenicData;
	private static BitmapDrawable _imgDetail;
	
	private RelativeLayout back_layout;
	private ImageView btn_ctg;

	/**
	 * 设置详情页所需数据
	 */
	public static void setScenicDetail(int pos, PoiWrap pw, ScenicData scenicData) {
		_pw = pw;
		_scenicData = scenicData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenic_detail);

		this._initWork();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen the system recreates, as on rotation, still needs the data.
		if (isFinishing()) {
			_pw = null;
			_scenicData = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scenic_detail_naviga_layout:
			// 导航到
			this._navTo(_pw);
			break;
		case R.id.scenic_detail_ar_layout:
			// AR模式
			this._openARRoute(_pw);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here without calling super, and the method returns false. Other keys go
		// to the default handling.
		boolean rlt = false;
		
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			overridePendingTransition(0,R.anim.push_right_out);
        } else {
        	rlt = super.onKeyDown(keyCode, event);
        }
		
		return rlt;
	}
	
	/**
	 * 工作初始化
	 */
	private void _initWork() {
		TextView lableName = (TextView) this.findViewById(R.id.lable_name);
		TextView lableDes = (TextView) this.findViewById(R.id.lable_description);

		lableName.setText(_pw.name);
		lableDes.setText(_pw.description);
		
		back_layout = (RelativeLayout) this.findViewById(R.id.back_layout);
		btn_ctg = (ImageView) this.findViewById(R.id.btn_ctg);
		back_layout.setOnClickListener(backClickListener);
		btn_ctg.setOnClickListener(backClickListener);

		TextView lable_distance = (TextView) this.findViewById(R.id.lable_distance);
		double dist = _pw.distance;
		// Distances over 1000 are shown in kilometres with one decimal, and anything else in
		// metres. For example, 2345 gives "2.3千米", while exactly 1000 gives "1000.0米".
		if (dist > 1000.0) lable_distance.setText(String.format("%.01f千米", dist/1000.0));
		else lable_distance.setText(String.format("%.01f米", dist));

		this.findViewById(R.id.scenic_detail_naviga_layout).setOnClickListener(this);
		this.findViewById(R.id.scenic_detail_ar_layout).setOnClickListener(this);
		
		ImageView detail = (ImageView) this.findViewById(R.id.img_detail);
		_imgDetail = _scenicData.getDetail(_pw);
		
		detail.setImageDrawable(_imgDetail);
	}
	
	/**
	 * 启动AR任务
	 */
	private void _openARRoute(final PoiWrap pw) {
		// The current location comes from SolutionConfig, and the chosen spot is passed as the
		// last argument.
		JCAliPOIDataSource jclocalData = new JCAliPOIDataSource(this, new LatLng(SolutionConfig.getLat(), SolutionConfig.getLon()), null, pw);
        ActivityARAli.startWithDataSource(this, jclocalData); 
	}
	
	/**
	 * 开启导航任务
	 */
	private void _navTo(final PoiWrap pw) {
		LatLng currentLoc = new LatLng(SolutionConfig.getLat(), SolutionConfig.getLon());
		
		NaviLatLng naviStart = new NaviLatLng(currentLoc.latitude, currentLoc.longitude);
		NaviLatLng naviEnd;
		// Any spot with a longitude below 109.346521 is routed to the fixed point (18.296185,
		// 109.346521) instead of to its own coordinates.
		if (pw.lng < 109.346521) {
			naviEnd = new NaviLatLng(18.296185, 109.346521);
		} else {
			naviEnd = new NaviLatLng(pw.lat, pw.lng);
		}
		AMapNavi mapNavi = AMapNavi.getInstance(this);
		// The walk route is requested before ActivityNavigate starts. REORDER_TO_FRONT brings an
		// existing ActivityNavigate instance forward instead of creating another.
		mapNavi.calculateWalkRoute(naviStart, naviEnd);
		Intent intent = new Intent(this, ActivityNavigate.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putInt("activityindex",2);
        bundle.putBoolean("isemulator", false);
        intent.putExtras(bundle);
        startActivity(intent);
	}
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(0,R.anim.push_right_out);
		}

	};
}
