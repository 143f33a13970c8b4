/*
 * Starts walking navigation on the route AMapNavi already holds and shows its total length in
 * meters. Without a route it shows a failure toast and closes, and the return keeps the rest from
 * running on a closing screen.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviPath;
import com.velverio.jcsr.util.TTSController;

/**
 * Walking navigation on the route AMapNavi has calculated, in GPS mode or, with the "isemulator"
 * extra, in emulator mode. TTSController speaks the navigation texts.
 */
public class ActivityNavigate extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigate);
		AMapNavi aMapNavi = AMapNavi.getInstance(this);
		AMapNaviPath path = aMapNavi.getNaviPath();
		if (path == null) {
			Toast.makeText(this, "路径规划失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.navi_text)).setText("步行导航 全程" + path.getAllLength() + "米");
		// The speech listener is added before startNavi so that the first guidance texts are
		// spoken too.
		aMapNavi.addAMapNaviListener(TTSController.getInstance(this));
		boolean emulator = getIntent().getBooleanExtra("isemulator", false);
		aMapNavi.startNavi(emulator ? AMapNavi.EmulatorNaviMode : AMapNavi.GPSNaviMode);
	}
}
