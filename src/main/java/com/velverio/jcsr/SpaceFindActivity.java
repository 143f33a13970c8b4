/*
 * Shows one of three server lists chosen by the int "type" extra. The title and the two fields
 * each row displays are taken from TITLES and FIELDS by that index. ListAsyncTask fetches the list
 * with the token, keeps the raw objects in items and builds the two-line rows in the same order.
 * Only the encounter list reacts to taps: it sends a greeting for the tapped person's _id and
 * toasts the server's reply.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.application.UrlConfig;
import com.velverio.jcsr.bean.PersonProfileBean;
import com.velverio.jcsr.https.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One list for the int "type" extra: 1 资讯 (comments), 2 邂逅 (tourists of the hometown of the
 * "bean" profile; tapping one says hello), 3 找旅伴 (groups).
 */
public class SpaceFindActivity extends Activity {
	/**
	 * Index 0 is a placeholder so that types 1 to 3 index the array directly.
	 */
	private static final String[] TITLES = { "", "资讯", "邂逅", "找旅伴" };
	/** 每种类型的两行文字取自哪两个字段 */
	private static final String[][] FIELDS = { {}, { "content", "author" }, { "nickname", "hometown" },
			{ "name", "description" } };

	private int type;
	private ListView listView;
	/**
	 * Rows are built from items in order, so a list position is also an index into this list.
	 */
	private List<JSONObject> items = new ArrayList<>();
	private JCApplication jcApplication;
	private String msg = "连接失败!";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		jcApplication = (JCApplication) getApplication();
		// Defaults to 1, the comments list.
		type = getIntent().getIntExtra("type", 1);
		((TextView) findViewById(R.id.spinner_nav)).setText(TITLES[type]);
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			}
		});
		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.list_empty));
		if (type == 2) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped position indexes items directly; a missing _id sends "".
					new HelloAsyncTask().execute(items.get(position).optString("_id"));
				}
			});
		}
		new ListAsyncTask().execute();
	}

	/**
	 * Type 2 needs the "bean" extra for its hometown, encoded as UTF-8; type 3 gets groups, and
	 * every other type gets comments.
	 */
	private String listUrl() throws Exception {
		if (type == 2) {
			PersonProfileBean bean = (PersonProfileBean) getIntent().getSerializableExtra("bean");
			return UrlConfig.townsman + "?hometown=" + URLEncoder.encode(bean.getHometown(), "UTF-8");
		}
		return type == 3 ? UrlConfig.groups : UrlConfig.comments;
	}

	class ListAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A thrown exception, including one from listUrl, lands in the catch and returns
				// false.
				String result = HttpUtils.getByHttpClient(SpaceFindActivity.this, listUrl(), null, jcApplication.getToken());
				System.out.println("列表：" + result);
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("status") == 0) {
					JSONArray data = jsonObject.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						items.add(data.getJSONObject(i));
					}
					return true;
				}
				msg = jsonObject.getString("msg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				List<Map<String, String>> rows = new ArrayList<>();
				for (JSONObject item : items) {
					Map<String, String> row = new HashMap<>();
					// E.g. type 2 shows nickname over hometown; optString gives "" for a missing
					// field.
					row.put("text1", item.optString(FIELDS[type][0]));
					row.put("text2", item.optString(FIELDS[type][1]));
					rows.add(row);
				}
				listView.setAdapter(new SimpleAdapter(SpaceFindActivity.this, rows, android.R.layout.simple_list_item_2,
						new String[] { "text1", "text2" }, new int[] { android.R.id.text1, android.R.id.text2 }));
			} else {
				Toast.makeText(SpaceFindActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/** 一键认识 */
	class HelloAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject body = new JSONObject();
				body.put("friendId", params[0]);
				String result = HttpUtils.postByHttpClient(SpaceFindActivity.this, UrlConfig.sayhello, body, jcApplication.getToken());
				// The server's msg is shown whether the greeting succeeded or not.
				return new JSONObject(result).getString("msg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Used when the request or the parse throws.
			return "连接失败!";
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(SpaceFindActivity.this, result, Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}
}
