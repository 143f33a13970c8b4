/*
 * Shows the wish wall and lets the user post a wish, with an optional picture, and praise the
 * wishes already there. onCreate wires the buttons and starts a WishAsyncTask, which fetches the
 * list off the main thread and hands it to WishAdapter through the shared wishes field. Posting
 * goes through JCAjaxUploadPic; on success, postListener clears the form and starts another load.
 * The picture picked through ChoiceHeadPopupWindow comes back in onActivityResult and waits in
 * picture until the next post. Praising a row runs the same task with the wish id, so every change
 * ends in a full reload.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.application.UrlConfig;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.https.JCAjaxUploadPic;
import com.velverio.jcsr.popwin.ChoiceHeadPopupWindow;
import com.velverio.jcsr.util.ImageLoader;
import com.velverio.map.ajax.base.AjaxRequestListener;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 星愿空间: the wishing wall. A wish has its text and may carry a picture taken or picked as the
 * avatar is; each wish can be praised.
 */
public class SpaceWishActivity extends Activity {
	private ListView listView;
	private EditText wish_edit;
	private TextView wish_pic_text;
	/**
	 * Null until a picture is chosen, and set back to null after a successful post, so a later
	 * wish does not reuse it.
	 */
	private FileInputStream picture;
	/**
	 * Replaced whole by onPostExecute and never edited in place; the adapter reads it on every
	 * call.
	 */
	private List<JSONObject> wishes = new ArrayList<>();
	private JCApplication jcApplication;
	private ImageLoader imageLoader;
	private WishAdapter adapter = new WishAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space_wish);
		jcApplication = (JCApplication) getApplication();
		imageLoader = new ImageLoader(this);
		((TextView) findViewById(R.id.spinner_nav)).setText("星愿空间");
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			}
		});
		wish_edit = (EditText) findViewById(R.id.wish_edit);
		wish_pic_text = (TextView) findViewById(R.id.wish_pic_text);
		findViewById(R.id.wish_pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChoiceHeadPopupWindow(SpaceWishActivity.this, v).showWindow();
			}
		});
		findViewById(R.id.wish_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = wish_edit.getText().toString().trim();
				// The content is trimmed first, so a wish of only spaces is refused here too.
				if (content.length() == 0) {
					Toast.makeText(SpaceWishActivity.this, "请写下你的心愿!", Toast.LENGTH_SHORT).show();
					return;
				}
				// picture is null unless one was chosen since the last successful post.
				JCAjaxUploadPic.uploadPic(SpaceWishActivity.this, jcApplication.getToken(), content, picture, postListener);
			}
		});
		listView = (ListView) findViewById(R.id.wish_list);
		// The adapter is attached while wishes is still empty, so the list shows nothing until the
		// first load finishes.
		listView.setAdapter(adapter);
		new WishAsyncTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the earlier picture and label untouched; readResult may still
		// give null, which resets the label.
		if (resultCode == RESULT_OK) {
			picture = ChoiceHeadPopupWindow.readResult(this, requestCode, data);
			wish_pic_text.setText(picture != null ? "已选" : "图片");
		}
	}

	private AjaxRequestListener postListener = new AjaxRequestListener() {
		@Override
		public void onAjaxResult(Object tag, String reply) {
			// Stays as the toast text when the reply cannot be parsed or has no "msg".
			String msg = "发布失败!";
			try {
				JSONObject jsonObject = new JSONObject(reply);
				msg = jsonObject.getString("msg");
				// Status 0 is the only case treated as success; any other status only shows the
				// server's message.
				if (jsonObject.getInt("status") == 0) {
					wish_edit.setText("");
					picture = null;
					wish_pic_text.setText("图片");
					new WishAsyncTask().execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(SpaceWishActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Loads the wall; given a wish id, praises that wish first.
	 */
	class WishAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Filled on the background thread and handed over only in onPostExecute, so the adapter
		 * never sees a half-built list.
		 */
		private List<JSONObject> loaded = new ArrayList<>();

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String token = jcApplication.getToken();
				if (params.length > 0) {
					// The praise reply is not read. The wall is fetched only after this call
					// returns, so the reloaded count can include the new praise.
					HttpUtils.postByHttpClient(SpaceWishActivity.this, String.format(UrlConfig.praise, params[0]), null, token);
				}
				String result = HttpUtils.getByHttpClient(SpaceWishActivity.this, UrlConfig.wishwalllist, null, token);
				System.out.println("心愿墙：" + result);
				// A null reply, or one without a "data" array, throws here and the task reports
				// failure, leaving the shown wall unchanged.
				JSONArray data = new JSONObject(result).getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					loaded.add(data.getJSONObject(i));
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				wishes = loaded;
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(SpaceWishActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	class WishAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return wishes.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return wishes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_wish, parent, false);
			}
			final JSONObject wish = wishes.get(position);
			ImageView pic = (ImageView) convertView.findViewById(R.id.wish_item_pic);
			String url = wish.optString("pic");
			imageLoader.DisplayImage(url, pic, R.drawable.image_empty);
			// An empty "pic" gives the placeholder and hides the view, so wishes without a picture
			// take no space.
			pic.setVisibility(url.length() > 0 ? View.VISIBLE : View.GONE);
			((TextView) convertView.findViewById(R.id.wish_item_content)).setText(wish.optString("content"));
			((TextView) convertView.findViewById(R.id.wish_item_author)).setText(wish.optString("author"));
			TextView praise = (TextView) convertView.findViewById(R.id.wish_item_praise);
			praise.setText("赞 " + wish.optInt("praise"));
			// The listener is set on every bind, so a recycled row praises the wish it now shows,
			// not the one it showed before.
			praise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new WishAsyncTask().execute(wish.optString("_id"));
				}
			});
			return convertView;
		}
	}
}
