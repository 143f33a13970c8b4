/*
 * Shows the system message list and lets the user delete selected messages. On creation an empty
 * list is handed to MailboxAdapter and GetNewsAsyncTask fetches the messages, replacing list and
 * pushing it to the adapter. The edit button toggles selection mode: the first press enters it,
 * the second collects the selected entries and sends their ids to DeleteNewsAsyncTask, which
 * refetches the list on success. Outside selection mode a row tap tells the adapter which row to
 * open.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.adapter.MailboxAdapter;
import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.bean.MessageEntity;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailboxActivity extends Activity {
	private ListView listView;
	private ImageView back;
	private MailboxAdapter adapter;
	private TextView top_editer_text;
	private TextView title;
	private RelativeLayout top_clane_layout;
	private RelativeLayout top_editer_layout;
	private LoadingDialog dialog;
	private RelativeLayout backLayout;
	private RelativeLayout statu_layout;
	private JCApplication jcApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mailbox);
		jcApplication = (JCApplication)getApplicationContext();
		// Created before initControl because the adapter is built over this list.
		list = new ArrayList<>();
		initControl();
		new GetNewsAsyncTask().execute();
	}
	private void initControl() {
		title = (TextView)findViewById(R.id.spinner_nav) ;
		title.setText(R.string.person_set_string);
		back =(ImageView)findViewById(R.id.top_back);
		back.setOnClickListener(backClickListener);
		backLayout = (RelativeLayout)findViewById(R.id.top_back_layout);
		backLayout.setOnClickListener(backClickListener);
		top_clane_layout =(RelativeLayout)findViewById(R.id.top_clane_layout);
		// The cancel control stays hidden until selection mode starts.
		top_clane_layout.setVisibility(View.GONE);
		top_clane_layout.setOnClickListener(clickListener);
		top_editer_text =(TextView)findViewById(R.id.top_editer_text);
		top_editer_layout =(RelativeLayout)findViewById(R.id.top_editer_layout);
		top_editer_layout.setOnClickListener(clickListener);
		listView =(ListView)findViewById(R.id.news_list);
		adapter = new MailboxAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		statu_layout = (RelativeLayout)findViewById(R.id.statu_layout);
	}
	/**
	 * True while the user is selecting messages; it decides what a row tap does and is passed to
	 * the adapter through setIsEditer.
	 */
	private boolean isEditer = false;
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// In selection mode a tap flips the entry's selected flag and passes -1 to setIsOpen;
			// otherwise the tapped position is passed.
			if(isEditer){
				MessageEntity msg = list.get(position);
				if(msg.isSelected()){
					msg.setSelected(false);
				}else{
					msg.setSelected(true);
				}
				list.set(position, msg);
				adapter.setList(list);
				adapter.setIsOpen(-1);
				adapter.notifyDataSetChanged();
			}else{
				adapter.setIsOpen(position);
				adapter.notifyDataSetChanged();
			}
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			// Cancel leaves selection mode without clearing the entries' selected flags, so they
			// are still set when the mode is entered again.
			case R.id.top_clane_layout:
				back.setVisibility(View.VISIBLE);
				top_clane_layout.setVisibility(View.GONE);
				isEditer = false;
				top_editer_text.setText("编辑");
				adapter.setIsEditer(isEditer);
				adapter.notifyDataSetChanged();
				break;
			case R.id.top_editer_layout:
				if(!isEditer){
					isEditer = true;
					top_editer_text.setText("确定");
					back.setVisibility(View.GONE);
					top_clane_layout.setVisibility(View.VISIBLE);
					adapter.setIsEditer(isEditer);
					adapter.notifyDataSetChanged();
				}else{
					// Second press: gather the selected entries; with none selected the mode stays
					// on and a toast is shown.
					List<MessageEntity> messages = new ArrayList<>();
					for (MessageEntity msg : list) {
						if(msg.isSelected()){
							messages.add(msg);
						}
					}
					if(messages.size() > 0){
						back.setVisibility(View.VISIBLE);
						top_clane_layout.setVisibility(View.GONE);
						isEditer = false;
						top_editer_text.setText("编辑");
						adapter.setIsEditer(isEditer);
						adapter.notifyDataSetChanged();
						// The ids go out as a JSON array under messageIds, so two selected entries
						// become messageIds: [id1, id2].
						String[] messageIds = new String[messages.size()];
						for(int i = 0 ; i < messages.size() ; i++){
							messageIds[i] = messages.get(i).get_id();
						}
						try {
							JSONObject params = new JSONObject();
							JSONArray jsonArray = new JSONArray();
							for(int i = 0 ; i < messageIds.length ; i++){
								jsonArray.put(messageIds[i]);
							}
							params.put("messageIds", jsonArray);
							new DeleteNewsAsyncTask().execute(params);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						Toast.makeText(MailboxActivity.this, "请选择您要删除的消息!", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};
	/**
	 * Posts the delete request with the caller's JSON; a null response or non-zero status counts
	 * as failure.
	 */
	class DeleteNewsAsyncTask extends AsyncTask<JSONObject, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(MailboxActivity.this, "正在删除");
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(JSONObject... params) {
			try {
				String url = "https://api.app-backend.example/messages.app/delete";
				String result = HttpUtils.postByHttpClient(MailboxActivity.this, url, params[0], jcApplication.getToken());
				System.out.println("删除消息：" + result);
				if(result != null){
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("status");
					if(code == 0){
						return true;
					}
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
				Toast.makeText(MailboxActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
				// Refetches from the server instead of removing entries locally, so the list shows
				// what the server kept.
				new GetNewsAsyncTask().execute();
			} else {
				Toast.makeText(MailboxActivity.this, "删除失败!", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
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
	 * Replaced as a whole by each fetch, and becomes null when MessageEntity.parse returns null.
	 */
	private List<MessageEntity> list;
	class GetNewsAsyncTask extends AsyncTask<JSONObject, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(MailboxActivity.this, "正在加载");
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(JSONObject... params) {
			try {
				String url = "https://api.app-backend.example/messages.app?category=system";
				String result = HttpUtils.getByHttpClient(MailboxActivity.this, url, null, jcApplication.getToken());
				System.out.println("消息：" + result);
				if(result != null){
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("status");
					if(code == 0){
						String data = jsonObject.getString("data");
						// Assigned on the background thread; the adapter sees the new list only
						// once onPostExecute calls setList.
						list = MessageEntity.parse(data);
						if(list != null)
							return true;
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			// The empty-state layout shows whenever list is null or empty, whatever the fetch
			// result.
			if(list == null || list.size() <= 0 ){
				statu_layout.setVisibility(View.VISIBLE);
			}else{
				statu_layout.setVisibility(View.GONE);
			}
			// Only a successful fetch updates the adapter; on failure it keeps its previous list.
			if(result){
				adapter.setList(list);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
	
}
