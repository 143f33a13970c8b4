/*
 * Runs a beacon treasure hunt on a map inside a fragment. Once Bluetooth is on, TreasureAsyncTask
 * fetches the active game into treasureBean, and its result drives handler: message 1 stops the
 * radar overlay, and message 2 places one marker per beacon, fits the camera and starts a
 * JCBLEScanner filtered by the first beacon's uuid. Scanner results reach onDeviceFind, which
 * matches devices to beacons by major/minor and opens the found popup once the signal is strong
 * enough. That popup's open button posts a loot request through LoofAsyncTask, which removes the
 * beacon and its marker and shows the prize popup. The popups share the isWindowShow flag, and the
 * "JCNETWORKTREASURE" preferences remember which game's intro the user accepted.
 */
package com.velverio.jcsr.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.velverio.jcsr.IMap;
import com.velverio.jcsr.PersonPriceActivity;
import com.velverio.jcsr.R;
import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.bean.BeaconsBean;
import com.velverio.jcsr.bean.TreasureBean;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.util.ImageLoader;
import com.velverio.jcsr.util.ShakeAnimator;
import com.velverio.jcsr.widget.SelectableRoundedImageView;
import com.velverio.map.ble.JCBLEDevice;
import com.velverio.map.ble.JCBLEFilter;
import com.velverio.map.ble.JCBLEListener;
import com.velverio.map.ble.JCBLEScanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JCBLEListener so the scanner created in startScanner reports devices back to
 * onDeviceFind.
 */
public class TreasureFragment extends FragmentMapAbstract implements JCBLEListener{
	
	private View view;
	private Button treasure_info_layout;	// 介绍
	
	private ImageView back_layout;			//退出
	private RelativeLayout treasure_layout; 	//雷达
	private RelativeLayout treasure_toast_layout; //提示语
	private TextView treasure_toast_text; 		//提示内容
	
	private TextView treasure_title_prize_layout; 		//奖励
	private ImageView treasure_radar_layout; 	//雷达
	private ImageView anim_radar_pointer; 	 
	
	private ImageView treasure_title_prize_status; //状态
	/**
	 * Markers are kept in the same order as beaconsList, but the loot result matches them by
	 * title, which is set to the beacon name.
	 */
	private List<Marker> markerList; 
	private List<BeaconsBean> beaconsList; 
	private JCApplication jcApplication;
	private Animation anim;
	private JCBLEScanner scanner;
	private BluetoothAdapter mBluetoothAdapter;
	private Activity activity;
	/**
	 * True between onResume and onPause; gates both the found popup and the placing of markers
	 * after a fetch.
	 */
	private Boolean isCurrent = true;
	
	/**
	 * Set by showFound and read by LoofAsyncTask.onPostExecute to choose which beacon and marker
	 * to remove.
	 */
	private BeaconsBean foundBeaconsBean;
	/**
	 * Each popup sets this to true and its buttons set it back to false; while true, onDeviceFind
	 * opens no further found popup.
	 */
	private boolean isWindowShow=false; //是否显示对话框
	private ImageLoader imageLoader;
	private TreasureBean treasureBean; 
	/**
	 * Filled only by LoofAsyncTask on a successful loot and passed to showPrizeWindow.
	 */
	private String iconURl;
	/**
	 * Makes the phone vibrate on the first match after a scan that found nothing; an empty device
	 * list resets it.
	 */
	private boolean isFristFound = true;
	/**
	 * True for the load started from onCreateView; a radar tap sets it to false so a manual
	 * refetch never forces the intro popup.
	 */
	private boolean automatic = true;
	/**
	 * Default text for a failed fetch, replaced by the server's msg when the status is nonzero.
	 */
	private String errorMsg = "网络异常!";
	
	public TreasureFragment(IMap _iMap) {
		super(_iMap);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Stored before super so onCreateView and every helper can use the activity for services,
		// preferences and windows.
		this.activity = activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		// Lists are recreated on each view creation, and automatic is reset so the first load may
		// show the intro again.
		view = inflater.inflate(R.layout.fragment_treasure,container,false);
		jcApplication = (JCApplication) activity.getApplication();
		markerList = new ArrayList<Marker>();
		beaconsList = new ArrayList<BeaconsBean>();
		_iMap.mapProxi(false);
		initControl(view);
		imageLoader = new ImageLoader(activity);
		automatic = true;
		bluetoothOpen();
		return view;
	}
	
	@Override
	public void onResume() {
		// The prize icon is hidden on every resume, so it only stays visible during the visit in
		// which a loot succeeded.
		isCurrent = true;
		treasure_title_prize_status.setVisibility(View.GONE);
		super.onResume();
	}
	
	//判断手机有无蓝牙功能
	private void bluetoothOpen(){
		// A missing BLE feature only shows a toast; execution still goes on to the adapter lookup
		// below.
		if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(activity, "该设备不支持蓝牙.", Toast.LENGTH_SHORT).show();
		}
		final BluetoothManager bluetoothManager =(BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(activity, "该设备不支持蓝牙.", Toast.LENGTH_SHORT).show();
		}else {
			if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 1 is the one onActivityResult checks; the game starts only if the user
			// enables Bluetooth.
			startActivityForResult(enableBtIntent, 1);
		} else {
			startTreasure(); //开始寻宝
		}
	  }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK starts the game; any other result shows a toast, and nothing is fetched until
		// the radar is tapped.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK)
				startTreasure();
			else
				Toast.makeText(activity, "设备蓝牙未打开", Toast.LENGTH_LONG).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initControl(View view){
		back_layout	= (ImageView) view.findViewById(R.id.treasure_title_doc_layout);	
		back_layout.setOnClickListener(clickListener);
		
		treasure_toast_layout = (RelativeLayout) view.findViewById(R.id.treasure_toast_layout);
		treasure_toast_text  = (TextView) view.findViewById(R.id.treasure_toast_text);
		
		treasure_radar_layout	= (ImageView) view.findViewById(R.id.treasure_radar_layout);	
		treasure_radar_layout.setOnClickListener(clickListener);
		treasure_layout = (RelativeLayout) view.findViewById(R.id.treasure_layout);
		// A linear interpolator keeps the pointer turning at a constant speed; startTreasure
		// starts it and handler message 1 clears it.
		anim = AnimationUtils.loadAnimation(activity, R.anim.rotate_anim);  
        LinearInterpolator lir=new LinearInterpolator();  
        anim.setInterpolator(lir); 
        anim_radar_pointer = (ImageView) view.findViewById(R.id.anim_radar_pointer);
        
        treasure_info_layout = (Button) view.findViewById(R.id.treasure_info_layout);
        
        treasure_title_prize_layout = (TextView) view.findViewById(R.id.treasure_title_prize_layout);
        treasure_title_prize_status = (ImageView) view.findViewById(R.id.treasure_title_prize_status);
        
        treasure_info_layout.setOnClickListener(clickListener);
        treasure_title_prize_layout.setOnClickListener(clickListener);
		
	}
	
	/**
	 * Called after Bluetooth is confirmed and on each radar tap; the overlay stays visible until
	 * the fetch posts message 1.
	 */
	public void startTreasure(){
		treasure_layout.setVisibility(View.VISIBLE);
		anim_radar_pointer.startAnimation(anim);
		//向服务器请求数据
		new TreasureAsyncTask().execute();
	}
	
	/**
	 * Stops any earlier scanner first so only one scanner at a time reports to onDeviceFind.
	 */
	private void startScanner(String uuid){
		if(scanner != null){
			scanner.stopScan();
		}
		scanner = new JCBLEScanner(this, new JCBLEFilter(uuid), 2000L);
		scanner.startScan();
	}
	
	/**
	 * The handler is bound to the looper of the thread that constructs the fragment; both messages
	 * come from TreasureAsyncTask.onPostExecute.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				treasure_layout.setVisibility(View.GONE);
				anim_radar_pointer.clearAnimation();
				break;
			case 2:
				// Clears the previous beacons and markers so a refetch from a radar tap never
				// duplicates markers on the map.
				beaconsList.clear();
				for (int i=0; i<markerList.size(); i++ ) {   
					markerList.get(i).remove();     
				}   
				markerList.clear();
				
				//去缓存中找数据
				SharedPreferences share = activity.getSharedPreferences("JCNETWORKTREASURE", Context.MODE_PRIVATE);
				String isfirst = share.getString("id", "");
				// After the user taps open in the intro for game X, "id" holds X and automatic
				// loads of X skip the popup; a different game id shows it again.
				if (!treasureBean.get_id().equals(isfirst) && automatic) {
					showToast(treasureBean);//显示活动
				}
					beaconsList = new ArrayList<BeaconsBean>();
					beaconsList = treasureBean.getBeaconsBeans();// 获取信标点集合
					// Collects every beacon position so the camera can frame all of them at once.
					LatLngBounds.Builder llbb =new LatLngBounds.Builder(); 
					for (int j = 0; j < beaconsList.size(); j++) {
						BeaconsBean beaconsBean = beaconsList.get(j);
						llbb.include(new LatLng(beaconsBean.latitude, beaconsBean.longitude));
						MarkerOptions mo = new MarkerOptions();
						mo.position(new LatLng(beaconsBean.latitude, beaconsBean.longitude));
						mo.title(beaconsBean.name);
						mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_marker_treasure));
						Marker marker = _iMap.mapAddMarker(mo);
						markerList.add(marker);
					}
					//把地图移到最适当范围内
					if (beaconsList.size()>0) {
						CameraUpdate update = CameraUpdateFactory.newLatLngBounds(llbb.build(), 0); 
						_iMap.animateCamera(update);	
						toastTreasure("发现了"+ beaconsList.size() + "个藏宝点!");
						startScanner(beaconsList.get(0).getUuid());
					
					}
					break;
			}
			super.handleMessage(msg);
		}
			
	};
	
	OnClickListener clickListener=new OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			// Stops the current scan and refetches; automatic=false keeps the intro popup from
			// appearing for an already acknowledged game.
			case R.id.treasure_radar_layout:
				if (scanner != null) 
					scanner.stopScan();
				automatic = false;
				startTreasure();  //开始寻宝
				break;
			case R.id.treasure_info_layout:
				if (treasureBean != null) 
					showToast(treasureBean); 
				else
					Toast.makeText(activity, "暂无活动!", Toast.LENGTH_SHORT).show();
				break;
			// This id belongs to back_layout, the exit icon.
			case R.id.treasure_title_doc_layout:
				_iMap.mapExit();  // map退出
				break;
			case R.id.treasure_title_prize_layout:
				Intent intent = new Intent();
				intent.setClass(activity, PersonPriceActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			}	
		}
	};
	
	/**
	 * Compares every reported device with every beacon by major and minor. For a match with beacon
	 * rssi -70, a device at -65 passes (-65 >= -70) and opens the found popup if the fragment is
	 * current and no popup is open; a device at -80 triggers a vibration and a hint instead.
	 */
	public void onDeviceFind(List<JCBLEDevice> deciceList) {
		if (deciceList.size() > 0) {
			for (int i = 0; i < deciceList.size(); i++) {
				JCBLEDevice jcbleDevice = deciceList.get(i);
				for (int j = 0; j < beaconsList.size(); j++) {
					BeaconsBean beaconsBean = beaconsList.get(j);
					if (jcbleDevice.getMajor() == beaconsBean.getMajor() 
							&& jcbleDevice.getMinor() == beaconsBean.getMinor()) {
						// Vibrates only once per run of non-empty scans; the else branch below
						// re-arms it.
						if (isFristFound) {
							vibrator();
							isFristFound = false;
						}
						if (jcbleDevice.getRssi() >= beaconsBean.getRssi()) {
							if (isCurrent && !isWindowShow) 							
								showFound(beaconsBean); //发现对话框	
						}else {
							vibrator();
							toastTreasure("宝物就在附近,胜利就在眼前!");
						}
					}
				}
			}
		}else {
			// No device in range: the next match vibrates again and the radar hint asks the user
			// to go to a treasure point.
			isFristFound = true;
			toastTreasure("亲，快去藏宝点寻宝吧!");
		}
	}
	
	/**
	 * Vibrates for 2000 ms and shakes the radar image on an endless repeat, which a posted
	 * runnable cancels after 3000 ms.
	 */
	private void vibrator(){
		Vibrator vbt= (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vbt.vibrate(2000);
		final ObjectAnimator animator = ShakeAnimator.tada(treasure_radar_layout, 1f);
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		animator.start();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				treasure_radar_layout.clearAnimation();
				animator.cancel();
			}
		}, 3000);
	}
	
	//雷达提示
	private void toastTreasure(String msg){
		// The text always updates, but the 4000 ms hide timer starts only when the toast was
		// hidden. A message at 0 ms and another at 3000 ms both show, and the toast still hides at
		// 4000 ms.
		treasure_toast_text.setText(msg);
		if (treasure_toast_layout.getVisibility()!= View.VISIBLE) { 
			treasure_toast_layout.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					treasure_toast_layout.setVisibility(View.GONE);
				}
			}, 4000);
		}
	 
	}
	
	@Override
	public void onPause() {
		isCurrent = false;
		super.onPause();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (scanner != null) 
			scanner.stopScan();
	}

	/**
	 * Removes this fragment's markers from the map and stops scanning before asking the base class
	 * to remove the fragment.
	 */
	public void closeClean() {
		//清除自身
		for(int i=0; i<markerList.size(); i++ ){   
			markerList.get(i).remove();     
		}
		if (scanner != null)
			scanner.stopScan();
		
		super.removeSelf();
		
	}
	
	//发现宝藏,弹出对话框
	private void showFound(final BeaconsBean beacons){
		// Recorded before the popup opens so the loot result can find this beacon again.
		this.foundBeaconsBean = beacons;
		final View windowview = LayoutInflater.from(activity).inflate(R.layout.window_treasure_found, null);
		final PopupWindow window = new PopupWindow(activity);
		window.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth());
		window.setHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
		// The full-screen popup dims the whole activity to alpha 0.7, and the dismiss listener
		// restores alpha 1.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(false);
		window.setContentView(windowview);
		window.setAnimationStyle(android.R.style.Animation_Dialog);
		window.showAtLocation(view, Gravity.CENTER, 0, 0);
		//设置背景色
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 0.7f;
		activity.getWindow().setAttributes(lp);
		//监听
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {   
			public void onDismiss() {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				lp.alpha = 1f;
				activity.getWindow().setAttributes(lp);
			}
		});
		isWindowShow = true;
		//注册监听事件
		windowview.findViewById(R.id.treasure_statu_clone).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				window.dismiss();
				isWindowShow = false;
			}
		});
		windowview.findViewById(R.id.treasure_statu_open).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					JSONObject params = new JSONObject();
					// The loot body identifies the beacon by uuid, major and minor; the game id
					// goes into the request path.
					params.put("uuid", beacons.getUuid());
					params.put("major",beacons.getMajor());
					params.put("minor", beacons.getMinor());
					new LoofAsyncTask().execute(params);
					window.dismiss();
					isWindowShow = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
	}
	
	//是否中奖
	public void showPrizeWindow(boolean isFound, String msg, String iconURl){
		final View windowview = LayoutInflater.from(activity).inflate(R.layout.window_treasure_getchest, null);
		final PopupWindow prizeWindows=new PopupWindow(activity);
		prizeWindows.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth());
		prizeWindows.setHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
		prizeWindows.setBackgroundDrawable(new BitmapDrawable());
		prizeWindows.setOutsideTouchable(false);
		prizeWindows.setContentView(windowview);
		prizeWindows.setAnimationStyle(android.R.style.Animation_Dialog);
		prizeWindows.showAtLocation(view, Gravity.CENTER, 0, 0);
		//设置背景色
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 0.7f;
		activity.getWindow().setAttributes(lp);
		//监听
		prizeWindows.setOnDismissListener(new PopupWindow.OnDismissListener() {   
			public void onDismiss() {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				lp.alpha = 1f;
				activity.getWindow().setAttributes(lp);
			}
		});
		isWindowShow = true;
		SelectableRoundedImageView treasure_statu_img = (SelectableRoundedImageView) windowview.findViewById(R.id.treasure_statu_img);
		treasure_statu_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		treasure_statu_img.setOval(true);
		
		TextView treasure_statu_text = (TextView) windowview.findViewById(R.id.treasure_statu_text);
		TextView treasure_statu_desc = (TextView) windowview.findViewById(R.id.treasure_statu_desc);
		
		treasure_statu_text.setText(msg);
		if (isFound) {
			// The session token is appended to the icon URL as a bearer query parameter so the
			// image request is authorised.
			imageLoader.DisplayImage(iconURl +"?bearer="+ jcApplication.getToken(), treasure_statu_img, R.drawable.image_empty);
			treasure_statu_desc.setText("集齐海螺可以抽奖,先到先得");
		}else {
			treasure_statu_img.setImageResource(R.drawable.treasure_open_no);
			treasure_statu_desc.setText("加油!继续寻宝可以获得海螺");
		}
		
		//注册
		windowview.findViewById(R.id.treasure_statu_open).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				prizeWindows.dismiss();
				isWindowShow = false;
			}
		});
		windowview.findViewById(R.id.treasure_statu_clone).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				prizeWindows.dismiss();
				isWindowShow = false;
			}
		});
	}
	//显示活动介绍
	private void showToast(final TreasureBean bean){
		final View windowview = LayoutInflater.from(activity).inflate(R.layout.window_treasure_descrip, null);
		final PopupWindow windows=new PopupWindow(activity);
		windows.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth());
		windows.setHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
		windows.setBackgroundDrawable(new BitmapDrawable());
		windows.setOutsideTouchable(false);
		windows.setContentView(windowview);
		windows.setAnimationStyle(android.R.style.Animation_Dialog);
		windows.showAtLocation(view, Gravity.CENTER, 0, 0);
		//设置背景色
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 0.7f;
		activity.getWindow().setAttributes(lp);
		//监听
		windows.setOnDismissListener(new PopupWindow.OnDismissListener() {   
			public void onDismiss() {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				lp.alpha = 1f;
				activity.getWindow().setAttributes(lp);
			}
		});
		isWindowShow = true;
		TextView status = (TextView) windowview.findViewById(R.id.treasure_statu_text);
		status.setText(bean.getDescription());
		//注册
		windowview.findViewById(R.id.treasure_window_descrip_cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				windows.dismiss();
				isWindowShow = false;
				
			}
		});
		windowview.findViewById(R.id.treasure_statu_open).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//存数据到缓存
				SharedPreferences share = activity.getSharedPreferences("JCNETWORKTREASURE", Context.MODE_PRIVATE);
				Editor editor = share.edit();//取得编辑器
				// Storing the game id is what makes handler message 2 skip this popup for the same
				// game.
				editor.putString("id", bean.get_id());
				editor.commit();	 
				windows.dismiss();
				isWindowShow = false;
			}
		});
	}
	
	//用户请求抽奖
	class LoofAsyncTask extends AsyncTask<JSONObject, Void, Boolean>{
		String msg;
		@Override
		protected Boolean doInBackground(JSONObject... params) {
			try {
				String result =	HttpUtils.postByHttpClient(activity,
						"https://api.example/treasure_games.app/"+treasureBean.get_id()+ "/loot" , params[0], jcApplication.getToken());
				System.out.println("result: "+result);
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.getInt("status");
				msg = jsonObject.getString("msg");
				if (code==0) {
					JSONObject jsonObject2 = jsonObject.getJSONObject("data");
					JSONObject jsonObject3 = jsonObject2.getJSONObject("treasureType");
					iconURl = jsonObject3.getString("iconURL");
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			//根据结果 弹出对话框,手动移除marker和list
			for(int i = 0; i< beaconsList.size(); i++){
				BeaconsBean beaconsBean = beaconsList.get(i);
				if (beaconsBean.get_id().equals(foundBeaconsBean.get_id()) ) {
					beaconsList.remove(i);
				}
			}
			for (int i = 0; i<markerList.size(); i++) {
				Marker marker = markerList.get(i);
				if (marker.getTitle().equals(foundBeaconsBean.getName())) {
					markerList.get(i).remove();     
				}
			}
			
			// The prize icon is shown only when the loot succeeded; onResume hides it again.
			if (result) 
				treasure_title_prize_status.setVisibility(View.VISIBLE);
			//抽奖结果显示
			showPrizeWindow(result, msg, iconURl);
			super.onPostExecute(result);
		}
	}
	
	//请求寻宝活动
	class TreasureAsyncTask extends AsyncTask<JSONObject, Void, Boolean>{

		@Override
		protected Boolean doInBackground(JSONObject... params) {
			try {
				String result = HttpUtils.getByHttpClient(activity, 
						"https://api.example/treasure_games.app", null, jcApplication.getToken());
				System.out.println("result: "+result);
				Thread.sleep(2000);
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.getInt("status");
				if (code == 0) {
				  String data = jsonObject.getString("data");
					//处理data数据(将data转为对象treasure),用treasure封装区数据beacons 
					treasureBean = TreasureBean.parse(data); 
					//成功获取数据
					if (treasureBean != null) {
						return true;
					}
				}else {
					errorMsg = jsonObject.getString("msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Message 1 is always sent to stop the radar; message 2 is sent only on success while
			// the fragment is current, so a paused fragment gets no markers until the next radar
			// tap.
			handler.sendEmptyMessage(1);
			if (result) {
				if (isCurrent) {
					handler.sendEmptyMessage(2);//显示藏宝点
				} 
				
			}else
				Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}
}
