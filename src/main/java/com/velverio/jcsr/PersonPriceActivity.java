/*
 * Lists the prizes the signed-in user has won. PrizeAsyncTask gets them from UrlConfig.prizes with
 * the token and keeps the parsed list in prizes. On the UI thread it then shows each prize as a
 * two-line row. A failure shows a toast and leaves the empty view in place.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.application.UrlConfig;
import com.velverio.jcsr.bean.MyPrizeBean;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的奖品: the prizes the user has won.
 */
public class PersonPriceActivity extends Activity {
	private ListView listView;
	private LoadingDialog dialog;
	private String errorMsg = "连接失败!";
	/**
	 * Written in doInBackground and read only when that returned true, so onPostExecute never sees
	 * it unset.
	 */
	private List<MyPrizeBean> prizes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.spinner_nav)).setText("我的奖品");
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			}
		});
		listView = (ListView) findViewById(R.id.list);
		// The empty view shows while the list has no adapter or no rows, so it covers both a
		// failure and an empty prize list.
		listView.setEmptyView(findViewById(R.id.list_empty));
		new PrizeAsyncTask().execute();
	}

	class PrizeAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(PersonPriceActivity.this, "正在加载");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String token = ((JCApplication) getApplication()).getToken();
				String result = HttpUtils.getByHttpClient(PersonPriceActivity.this, UrlConfig.prizes, null, token);
				System.out.println("奖品：" + result);
				// A missing reply or malformed JSON throws into the catch, which returns false
				// with the current errorMsg.
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("status") == 0) {
					prizes = MyPrizeBean.parse(jsonObject.getString("data"));
					return true;
				}
				errorMsg = jsonObject.getString("msg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				List<Map<String, String>> rows = new ArrayList<>();
				for (MyPrizeBean prize : prizes) {
					Map<String, String> row = new HashMap<>();
					row.put("name", prize.getName());
					// The second line joins description and expiry; e.g. "A" and "B" give "A  有效期至
					// B".
					row.put("description", prize.getDescription() + "  有效期至 " + prize.getValidTo());
					rows.add(row);
				}
				// The row keys name and description map to text1 and text2 of the platform's
				// two-line item.
				listView.setAdapter(new SimpleAdapter(PersonPriceActivity.this, rows, android.R.layout.simple_list_item_2,
						new String[] { "name", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }));
			} else {
				Toast.makeText(PersonPriceActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
