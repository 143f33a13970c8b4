/*
 * Searches for points of interest, either by a typed keyword or by tapping one of a fixed set of
 * category tiles, and shows the hits on a map. Every search builds the same query URL from a
 * category and a URL-encoded keyword, one of the two left empty, and runs a new GetAsyncTask with
 * it. The task shows a loading dialog, fetches the JSON and parses it on a background thread into
 * the shared _poiWraps list. Back on the UI thread it either opens MapActivity with that list or
 * shows the message left in errormsg as a toast. The map icon opens MapActivity with no points,
 * and every way back closes the screen with the same slide-out animation.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.data.PoiWrap;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationCategoryActivity extends Activity {
	private ImageView btn_ctg;
	private RelativeLayout back_layout;
	private TextView spinner_nav, awarding_text;
	private EditText category_edit;
	private ImageView category_search, category_item_map_img;
	private RelativeLayout category_item_phone_layout, category_item_food_layout, category_item_sightsee_layout, category_item_bus_layout, category_item_service_layout,
			category_item_toilet_layout, category_item_wharf_layout, category_item_door_layout;
	private LinearLayout category_item_atm_layout, category_item_married_layout, category_item_medical_layout;
	private RelativeLayout awarding_layout;
	/**
	 * Shared by all GetAsyncTask runs: each one creates a new dialog before its request and
	 * dismisses it when its result arrives.
	 */
	private LoadingDialog dialog;
	/**
	 * Message shown when a search fails; reset to the generic connection-failure text before every
	 * search, and replaced during parsing by the server's msg or the no-result text.
	 */
	private String errormsg = "连接失败!";
	/**
	 * Points from the latest search: cleared at the start of each background parse, then filled
	 * with one PoiWrap per returned item and handed to MapActivity.
	 */
	private List<PoiWrap> _poiWraps;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation_category);
		// Must exist before any task runs, because doInBackground clears it without a null check.
		_poiWraps = new ArrayList<PoiWrap>();
		initControl();
	}

	/**
	 * Every category tile, the search icon and both prize-exchange views go to the one
	 * clickListener, both back controls share backClickListener, and the keyboard action of the
	 * edit field goes to editorActionListener.
	 */
	private void initControl() {
		back_layout = (RelativeLayout) findViewById(R.id.back_layout);
		btn_ctg = (ImageView) findViewById(R.id.btn_ctg);
		back_layout.setOnClickListener(backClickListener);
		btn_ctg.setOnClickListener(backClickListener);
		spinner_nav = (TextView) findViewById(R.id.spinner_nav);
		spinner_nav.setText(R.string.main_meun_naviga_string);
		awarding_layout = (RelativeLayout) findViewById(R.id.awarding_layout);
		awarding_text = (TextView) findViewById(R.id.awarding_text);
		awarding_layout.setOnClickListener(clickListener);
		awarding_text.setOnClickListener(clickListener);
		category_edit = (EditText) findViewById(R.id.category_edit);
		category_edit.setOnEditorActionListener(editorActionListener);
		category_search = (ImageView) findViewById(R.id.category_search);
		category_search.setOnClickListener(clickListener);
		category_item_map_img = (ImageView) findViewById(R.id.category_item_map_img);
		category_item_phone_layout = (RelativeLayout) findViewById(R.id.category_item_phone_layout);
		category_item_food_layout = (RelativeLayout) findViewById(R.id.category_item_food_layout);
		category_item_sightsee_layout = (RelativeLayout) findViewById(R.id.category_item_sightsee_layout);
		category_item_wharf_layout = (RelativeLayout) findViewById(R.id.category_item_wharf_layout);
		category_item_service_layout = (RelativeLayout) findViewById(R.id.category_item_service_layout);
		category_item_toilet_layout = (RelativeLayout) findViewById(R.id.category_item_toilet_layout);
		category_item_bus_layout = (RelativeLayout) findViewById(R.id.category_item_bus_layout);
		category_item_door_layout = (RelativeLayout) findViewById(R.id.category_item_door_layout);
		category_item_atm_layout = (LinearLayout) findViewById(R.id.category_item_atm_layout);
		category_item_married_layout = (LinearLayout) findViewById(R.id.category_item_married_layout);
		category_item_medical_layout = (LinearLayout) findViewById(R.id.category_item_medical_layout);
		category_item_map_img.setOnClickListener(clickListener);
		category_item_phone_layout.setOnClickListener(clickListener);
		category_item_food_layout.setOnClickListener(clickListener);
		category_item_sightsee_layout.setOnClickListener(clickListener);
		category_item_wharf_layout.setOnClickListener(clickListener);
		category_item_service_layout.setOnClickListener(clickListener);
		category_item_toilet_layout.setOnClickListener(clickListener);
		category_item_bus_layout.setOnClickListener(clickListener);
		category_item_door_layout.setOnClickListener(clickListener);
		category_item_atm_layout.setOnClickListener(clickListener);
		category_item_married_layout.setOnClickListener(clickListener);
		category_item_medical_layout.setOnClickListener(clickListener);
	}
	/**
	 * The enter animation of 0 lets the screen underneath appear without one while this one slides
	 * out to the right.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
		}
	};
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// IME "send" action or the Enter key starts a keyword search, once: a key only as it goes
			// down, and a handled action is not followed by an Enter key
			if ((actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
				// The category is left empty and the trimmed text is URL-encoded, so a keyword
				// such as "west gate" is sent as q=west%20gate.
				String url = String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "", Uri.encode(category_edit.getText().toString().trim()));
				new GetAsyncTask().execute(url);
				// Returning true marks the action as consumed, so the editor runs no default
				// handling for it.
				return true;
			}
			return false;
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each tile sends its own fixed category with an empty keyword, while the search icon
			// sends an empty category with the typed keyword, the same request as the editor
			// action.
			switch (v.getId()) {
			case R.id.category_search:
				String url = String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "", Uri.encode(category_edit.getText().toString().trim()));
				new GetAsyncTask().execute(url);
				break;
			case R.id.category_item_phone_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "charging-station", ""));
				break;
			case R.id.category_item_food_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "food", ""));
				break;
			case R.id.category_item_sightsee_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "rubberneck-bus-station", ""));
				break;
			case R.id.category_item_wharf_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "dawn-dock", ""));
				break;
			case R.id.category_item_service_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "service-point", ""));
				break;
			case R.id.category_item_toilet_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "toilet", ""));
				break;
			case R.id.category_item_bus_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "bus-station", ""));
				break;
			case R.id.category_item_door_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "big-gate", ""));
				break;
			case R.id.category_item_atm_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "atm", ""));
				break;
			case R.id.category_item_married_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "wedding-photography", ""));
				break;
			case R.id.category_item_medical_layout:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "medical-point", ""));
				break;
			case R.id.awarding_layout:
			// Both awarding views share one case, so tapping the row or its text runs the same
			// prize-exchange query.
			case R.id.awarding_text:
				new GetAsyncTask().execute(String.format("http://api.scenic-guide.example/infrastructures.app?category=%s&q=%s", "prize-exchange", ""));
				break;
			case R.id.category_item_map_img:
				// Passes a null point list, unlike a successful search, which passes _poiWraps.
				MapActivity.startWithPOI(NavigationCategoryActivity.this, null ,"景区导航");
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key closes the screen with the same animation as the back controls, and the
		// event is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An AsyncTask instance runs only once, which is why every click creates a new one. It reports
	 * true only when at least one point was parsed.
	 */
	class GetAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Reset here so that a message left by an earlier failed search is not shown for this
			// one.
			errormsg = "连接失败!";
			dialog = new LoadingDialog(NavigationCategoryActivity.this, "正在搜索");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The request runs off the UI thread. Any exception from it or from parsing is
				// caught below and ends in false, so the toast shows whatever errormsg holds at
				// that point.
				String result = HttpUtils.getByHttpClient(NavigationCategoryActivity.this, params[0], null, null);
				System.out.println("搜索结果：" + result);
				// Cleared before parsing so that results never mix between searches; on any
				// failure the list is left empty.
				_poiWraps.clear();
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A status of 0 means success; any other status copies the server's msg
						// into errormsg.
						int code = jsonObject.getInt("status");
						if (code == 0) {
							String data = jsonObject.getString("data");
							if (data != null || data == "") {
								// The data string is parsed again as an array, so
								// [{"name":"Gate","location":[120.1,30.2]}] yields one PoiWrap
								// named Gate with lat 30.2 and lng 120.1.
								JSONArray jsonArray = new JSONArray(data);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jObject = jsonArray.getJSONObject(i);
									String name = jObject.optString("name");
									// location is given as [longitude, latitude]
									JSONArray jsonArray2 = jObject.optJSONArray("location");
									double lng = 0;
									double lat = 0;
									lng = jsonArray2.getDouble(0);
									lat = jsonArray2.getDouble(1);
									
									// The constructor takes latitude before longitude, the reverse
									// of the order in the location array.
									PoiWrap poiWrap = new PoiWrap(name,lat,lng);
									_poiWraps.add(poiWrap);
								}
								// An empty array leaves the list empty and sets the no-result
								// message instead of opening the map.
								if(_poiWraps.size()>0)
								return true;
							else
								errormsg = "没有查询到相关信息!";
							}
						} else {
							errormsg = jsonObject.getString("msg");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread; the dialog is dismissed before either outcome.
			dialog.dismiss();
			if (result) {
				MapActivity.startWithPOI(NavigationCategoryActivity.this, _poiWraps ,"景点导航");
			} else {
				Toast.makeText(NavigationCategoryActivity.this, errormsg, Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}

	}

}
