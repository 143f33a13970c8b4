/*
 * Runs a prize wheel screen: on creation it starts a background HandlerThread and loads the
 * wheel's cost and prize names, and each tap on the start button asks the server for a draw. A
 * successful draw stores the outcome in type and sends message 1 to the main-thread handler, which
 * picks a sector for that outcome and has ScannerThread spin the wheel image to it. ScannerThread
 * advances the angle on its own looper and posts each setRotation back to the main looper;
 * onDestroy stops it. Both network tasks share the dialog and errorMsg fields.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.bean.RouletteBean;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.widget.LoadingDialog;

import org.json.JSONObject;

public class LuckDrawActivity extends Activity {
	private ImageView back;
	private TextView luck_unm;
	private TextView luck_prize_first;
	private TextView luck_prize_two;
	private TextView luck_prize_three;
	private ImageView luck_runner_bg_layout;
	private ImageView luck_runner_start;
	private ScannerThread scannerThread;
	/**
	 * Sector indices 0 to 11 are split among the outcomes: frist and second hold two each, three
	 * holds one and nopriae the other seven, so the four sets cover each of the twelve sectors
	 * once.
	 */
	private int[] frist = {5,11};
	private int[] second = {3,9};
	private int three = 7;
	private int[] nopriae = {0,1,2,4,6,8,10};
	/**
	 * Written by GetPizeAsyncTask in the background and read by handler; only no, first, second
	 * and third start a spin, and any other value leaves the wheel still.
	 */
	private String type;
	private LoadingDialog dialog;
	private RouletteBean rouletteBean;
	private JCApplication jcApplication;
	// Each sector spans 30 degrees; returns three full turns less the angle of the sector's centre.
	private float makeAngle(int index) {
		// 30 / 2 is integer 15, so index 5 gives 1080 - (180 - 15) = 915; every result equals 1065
		// - 30 * index, a multiple of 15, so the 15-degree spin steps land on it exactly.
		return  360 * 3 - ((index + 1) * 30 - 30 /2);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_luck);
		jcApplication = (JCApplication)getApplication();
		initControl();
		// Started well before any spin because rotate needs the Handler that onLooperPrepared
		// creates on this thread.
		scannerThread = new ScannerThread();
		scannerThread.start();
		new RouletteAsyncTask().execute();
	}
	private void initControl() {
		back =(ImageView)findViewById(R.id.back);
		back.setOnClickListener(backClickListener);
		luck_unm =(TextView)findViewById(R.id.luck_unm);
		luck_prize_first =(TextView)findViewById(R.id.luck_prize_first);
		luck_prize_two =(TextView)findViewById(R.id.luck_prize_two);
		luck_prize_three =(TextView)findViewById(R.id.luck_prize_three);
		luck_runner_bg_layout =(ImageView)findViewById(R.id.luck_runner_bg_layout);
		luck_runner_start =(ImageView)findViewById(R.id.luck_runner_start);
		luck_runner_start.setOnClickListener(clickListener);
	}
	/**
	 * Bound to the main thread's looper since it is created there; message 1 arrives only after a
	 * successful draw.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 1:
				System.out.println("type:  " + type);
				float angle;
				if(type.equals("no")){
					// Math.random() is below 1, so noLap is 0 to 6, one of nopriae's seven
					// entries; multiplying by 2 below likewise picks one of the two entries in
					// frist or second.
					int noLap = (int)(Math.random() * 7);
					int _angleIndex = nopriae[noLap];
					float _angleNo = makeAngle(_angleIndex);
					// Each spin restarts at 0 and advances 15 degrees every 10 ms, so a target of
					// 915 takes 61 steps.
					scannerThread.rotate(0, _angleNo, 15, 10);
				}else if(type.equals("first")){
					int fristLap = (int)(Math.random() * 2);
					int _angleIndexFrist = frist[fristLap];
					float _angleFrist = makeAngle(_angleIndexFrist);
					scannerThread.rotate(0, _angleFrist, 15, 10);
				}else if(type.equals("second")){
					int secondLap = (int)(Math.random() * 2);
					int _angleIndexSecond = second[secondLap];
					float _angleSecond = makeAngle(_angleIndexSecond);
					scannerThread.rotate(0, _angleSecond, 15, 10);
				}else if(type.equals("third")){
					// Index 7 gives makeAngle 1080 - (8 * 30 - 15) = 855.
					angle = makeAngle(three);
					scannerThread.rotate(0, angle, 15, 10);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new GetPizeAsyncTask().execute();
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
        }
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Default text for a failed request; each parsed response overwrites it with the server's msg,
	 * so later failures show that message instead.
	 */
	private String errorMsg = "连接失败" ;
	class GetPizeAsyncTask extends AsyncTask<JSONObject, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(LuckDrawActivity.this, "正在加载");
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(JSONObject... params) {
			try {
				String url = "https://api.app-backend.example/roulette_games.app/raffle";
				String result = HttpUtils.getByHttpClient(LuckDrawActivity.this, url, null, jcApplication.getToken());
				System.out.println("result: " + result);
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.getInt("status");
				// Read before the status check so a non-zero status shows the server's own message
				// in onPostExecute.
				errorMsg = jsonObject.getString("msg");
				if(code == 0){
					int win = jsonObject.getInt("win");
					// A win of 1 takes the outcome from data.type; any other value counts as no
					// prize. optString yields an empty string for a missing type, which matches no
					// branch in handler.
					if(win == 1){
						JSONObject jsonObject2 = jsonObject.getJSONObject("data");
						type = jsonObject2.optString("type");
					}else{
						type = "no";
					}
					return true;
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				// Only a successful draw triggers a spin; a failure shows errorMsg and leaves the
				// wheel where it is.
				handler.sendEmptyMessage(1);
			} else {
				Toast.makeText(LuckDrawActivity.this, errorMsg, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
	@Override
	protected void onDestroy() {
		// Pending rotation steps are dropped and the thread's looper quits.
		scannerThread.stopScan();
		super.onDestroy();
	}
	/**
	 * rotate stores the target on the caller's thread, then each ACTION_ROTATE message on this
	 * thread advances _angle one step and schedules the next until _end is reached.
	 */
	private class ScannerThread extends HandlerThread {
		private static final int	ACTION_CLOSE		= 0;
		private static final int	ACTION_ROTATE		= 1;
		private Handler	_handlerThread;
		/**
		 * Views may only be changed on the main thread, so each new angle is posted through this
		 * handler.
		 */
		private Handler	_handlerMain		= new Handler(Looper.getMainLooper());
		private float	_start, _end, _step;
		private int		_interval;
		private float	_angle;
		private ScannerThread() {
			super("jcble");
		}
		public void rotate(float start, float end, float step, int interval) {
			_start = start;			_end = end;			_step = step;			_interval = interval;
			// Resetting _angle means a second call restarts the spin from start.
			_angle = _start;
			_handlerThread.sendEmptyMessage(ACTION_ROTATE);
		}
		public void _rotate() {
			_handlerMain.post(new Runnable() {
				@Override
				public void run() {
					luck_runner_bg_layout.setRotation(_angle);
				}
			});
		}
		public void stopScan() {
			// Put at the front of the queue so the close runs before any waiting ACTION_ROTATE
			// step.
			_handlerThread.sendMessageAtFrontOfQueue(_handlerThread.obtainMessage(ACTION_CLOSE));
		}
		@Override
		protected void onLooperPrepared() {
			// _handlerThread exists only after this runs on the new thread, so rotate and stopScan
			// rely on start() having reached this point.
			_handlerThread = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case ACTION_CLOSE:
						_close();						
						break;
					case ACTION_ROTATE:
						// Stops once _angle reaches or passes _end; the last step overshoots when
						// _end - _start is not a multiple of _step.
						if(_angle < _end){
							_angle += _step;
							_rotate();
							_handlerThread.sendMessageDelayed(_handlerThread.obtainMessage(ACTION_ROTATE), _interval);
						}
						break;
					}
				}
			};
		}
		private void _close() {
			_handlerThread.removeCallbacksAndMessages(null);
			Looper.myLooper().quit();
		}
	}
	class RouletteAsyncTask extends AsyncTask<JSONObject, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(LuckDrawActivity.this, "正在加载");
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(JSONObject... params) {
			try {
				String url = "https://api.app-backend.example/roulette_games.app";
				String result = HttpUtils.getByHttpClient(LuckDrawActivity.this, url, null, jcApplication.getToken());
				System.out.println("result: " + result);
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.getInt("status");
				errorMsg = jsonObject.getString("msg");
				if(code == 0){
					String data = jsonObject.getString("data");
					rouletteBean = RouletteBean.parse(data);
					// A null parse result counts as failure even with status 0.
					if(rouletteBean != null)
						return true;
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				// On failure the labels keep their layout text and errorMsg is shown instead.
				luck_unm.setText(rouletteBean.getCost()+"个海螺可以抽奖一次");
				luck_prize_first.setText("一等奖  " + rouletteBean.getFristPrizeTypeName());
				luck_prize_two.setText("二等奖  " + rouletteBean.getSecondPrizeTypeName());
				luck_prize_three.setText("三等奖  " + rouletteBean.getThirdPrizeTypeName());
			} else {
				Toast.makeText(LuckDrawActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
