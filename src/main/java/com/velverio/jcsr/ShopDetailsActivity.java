/*
 * Looks up a shop by the "storeName" extra and fills the detail texts from the first match.
 * ShopAsyncTask queries UrlConfig.shops with the encoded name. Any failure, or no match, shows a
 * toast and closes the screen.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.application.UrlConfig;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.widget.LoadingDialog;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details of the shop named by the "storeName" extra.
 */
public class ShopDetailsActivity extends Activity {
	private LoadingDialog dialog;
	/**
	 * Default for an empty match list; replaced by the server's msg or a connection message on
	 * other failures.
	 */
	private String errorMsg = "暂无该商铺的信息!";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_details);
		((TextView) findViewById(R.id.spinner_nav)).setText("商铺详情");
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			}
		});
		new ShopAsyncTask().execute(getIntent().getStringExtra("storeName"));
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	class ShopAsyncTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(ShopDetailsActivity.this, "正在加载");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				// The name is URL-encoded as UTF-8, so e.g. a space becomes "+" and Chinese
				// characters become percent escapes.
				String url = UrlConfig.shops + "?name=" + URLEncoder.encode(params[0], "UTF-8");
				String result = HttpUtils.getByHttpClient(ShopDetailsActivity.this, url, null, null);
				System.out.println("商铺：" + result);
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("status") != 0) {
					errorMsg = jsonObject.getString("msg");
					return null;
				}
				JSONArray shops = jsonObject.getJSONArray("data");
				// Only the first match is shown; an empty array returns null and leaves the
				// default message.
				return shops.length() > 0 ? shops.getJSONObject(0) : null;
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "连接失败!";
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject shop) {
			dialog.dismiss();
			if (shop != null) {
				// optString yields "" for a missing field, so a row then shows just its label.
				setText(R.id.shop_name, shop.optString("name"));
				setText(R.id.shop_description, shop.optString("description"));
				setText(R.id.shop_address, "地址: " + shop.optString("address"));
				setText(R.id.shop_phone, "电话: " + shop.optString("phone"));
			} else {
				Toast.makeText(ShopDetailsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				// The screen closes after the toast because there is nothing to show.
				finish();
			}
			super.onPostExecute(shop);
		}
	}
}
