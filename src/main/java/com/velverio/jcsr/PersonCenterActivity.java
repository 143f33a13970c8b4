/*
 * Shows the personal center: a login prompt without a token, or the profile with its editable
 * fields once a token exists. onResume picks the panel and fetches the profile when none is held.
 * ProfileAsyncTask both fetches and saves, and parseReply turns either reply, and the avatar
 * upload's reply, into a PersonProfileBean. Gender and age are edited on their own screens, which
 * return an updated bean; the avatar comes from ChoiceHeadPopupWindow and is uploaded with
 * JCAjaxUploadFace. The bean is the shared state that showProfile and showTexts render.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.application.UrlConfig;
import com.velverio.jcsr.bean.PersonProfileBean;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.https.JCAjaxUploadFace;
import com.velverio.jcsr.popwin.ChoiceHeadPopupWindow;
import com.velverio.jcsr.util.ImageLoader;
import com.velverio.jcsr.widget.LoadingDialog;
import com.velverio.jcsr.widget.SelectableRoundedImageView;
import com.velverio.map.ajax.base.AjaxRequestListener;

import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心. Without a token it offers the login; with one it shows the profile ("perfect" brings
 * it as "bean"), where the avatar, gender, age, nickname and hometown are changed.
 */
public class PersonCenterActivity extends Activity {
	/** 0 and 1 are the camera and album requests of ChoiceHeadPopupWindow */
	private static final int REQ_SEX = 2;
	/**
	 * Request code of PersonAgeActivity; onActivityResult identifies avatar requests by their
	 * being below REQ_SEX.
	 */
	private static final int REQ_AGE = 3;

	private View person_login, person_info;
	private SelectableRoundedImageView person_head;
	private EditText person_nick, person_hometown;
	private TextView person_sex, person_age, person_phone;
	private PersonProfileBean personProfileBean;
	private JCApplication jcApplication;
	private ImageLoader imageLoader;
	private LoadingDialog dialog;
	private String errormsg = "连接失败!";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_center);
		jcApplication = (JCApplication) getApplication();
		imageLoader = new ImageLoader(this);
		// May be null; in that case onResume fetches the profile once a token exists.
		personProfileBean = (PersonProfileBean) getIntent().getSerializableExtra("bean");
		((TextView) findViewById(R.id.spinner_nav)).setText("个人中心");
		person_login = findViewById(R.id.person_login);
		person_info = findViewById(R.id.person_info);
		person_head = (SelectableRoundedImageView) findViewById(R.id.person_head);
		person_head.setOval(true);
		person_nick = (EditText) findViewById(R.id.person_nick);
		person_hometown = (EditText) findViewById(R.id.person_hometown);
		person_sex = (TextView) findViewById(R.id.person_sex);
		person_age = (TextView) findViewById(R.id.person_age);
		person_phone = (TextView) findViewById(R.id.person_phone);
		int[] ids = { R.id.back_layout, R.id.person_login, R.id.person_head_layout, R.id.person_sex_layout,
				R.id.person_age_layout, R.id.person_save, R.id.person_mailbox, R.id.person_luck, R.id.person_prize };
		for (int id : ids) {
			findViewById(id).setOnClickListener(clickListener);
		}
		if (personProfileBean != null) {
			showTexts();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A non-null token counts as logged in. onResume also runs on return from LoginActivity,
		// so a login there switches the panels and loads the profile.
		boolean login = jcApplication.getToken() != null;
		person_login.setVisibility(login ? View.GONE : View.VISIBLE);
		person_info.setVisibility(login ? View.VISIBLE : View.GONE);
		// Fetch only while no profile is held; otherwise just redraw the rows, which picks up a
		// bean returned by the sex or age screen.
		if (login && personProfileBean == null) {
			new ProfileAsyncTask().execute();
		} else if (login) {
			showProfile();
		}
	}

	/**
	 * The rows set on other screens. The two typed fields keep what the user typed until
	 * showTexts: on the first profile shown, and after a fetch or save.
	 */
	private void showProfile() {
		imageLoader.DisplayImage(personProfileBean.getAvatar(), person_head, R.drawable.image_empty);
		String gender = personProfileBean.getGender();
		// Maps the stored gender to its label: "male" to 男, "female" to 女, and anything else, null
		// included, to blank.
		person_sex.setText("male".equals(gender) ? "男" : "female".equals(gender) ? "女" : "");
		person_age.setText(personProfileBean.getAge());
		person_phone.setText(personProfileBean.getPhone());
	}

	private void showTexts() {
		person_nick.setText(personProfileBean.getNickname());
		person_hometown.setText(personProfileBean.getHometown());
	}

	private void open(Class<?> cls) {
		startActivity(new Intent(this, cls));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_layout:
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
				break;
			case R.id.person_login:
				open(LoginActivity.class);
				break;
			case R.id.person_head_layout:
				new ChoiceHeadPopupWindow(PersonCenterActivity.this, v).showWindow();
				break;
			case R.id.person_sex_layout:
				startActivityForResult(new Intent(PersonCenterActivity.this, PersonSexActivity.class), REQ_SEX);
				break;
			case R.id.person_age_layout:
				Intent intent = new Intent(PersonCenterActivity.this, PersonAgeActivity.class);
				// Passes "" when no profile is loaded yet.
				intent.putExtra("age", personProfileBean == null ? "" : personProfileBean.getAge());
				startActivityForResult(intent, REQ_AGE);
				break;
			case R.id.person_save:
				try {
					JSONObject params = new JSONObject();
					// Both fields are trimmed; running the task with a parameter makes it a save.
					params.put("nickname", person_nick.getText().toString().trim());
					params.put("hometown", person_hometown.getText().toString().trim());
					new ProfileAsyncTask().execute(params);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case R.id.person_mailbox:
				open(MailboxActivity.class);
				break;
			case R.id.person_luck:
				open(LuckDrawActivity.class);
				break;
			case R.id.person_prize:
				open(PersonPriceActivity.class);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The sex and age screens answer with RESULT_FIRST_USER and the updated bean in "person";
		// onResume runs next and shows it.
		if ((requestCode == REQ_SEX || requestCode == REQ_AGE) && resultCode == RESULT_FIRST_USER) {
			personProfileBean = (PersonProfileBean) data.getSerializableExtra("person");
		} else if (requestCode < REQ_SEX && resultCode == RESULT_OK) {
			FileInputStream fis = ChoiceHeadPopupWindow.readResult(this, requestCode, data);
			if (fis != null) {
				dialog = new LoadingDialog(this, "正在上传");
				dialog.show();
				// The upload runs asynchronously, and uploadListener dismisses this dialog
				// whatever the reply.
				JCAjaxUploadFace.uploadFace(this, jcApplication.getToken(), fis, uploadListener);
			}
		}
	}

	private AjaxRequestListener uploadListener = new AjaxRequestListener() {
		@Override
		public void onAjaxResult(Object tag, String reply) {
			dialog.dismiss();
			// The reply is read by the same parser as the profile replies, so a successful upload
			// yields the whole updated profile.
			PersonProfileBean bean = parseReply(reply);
			if (bean != null) {
				personProfileBean = bean;
				// Only the rows are redrawn, which keeps any nickname or hometown still being
				// typed.
				showProfile();
				Toast.makeText(PersonCenterActivity.this, "头像已更新!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PersonCenterActivity.this, errormsg, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The profile in a reply of the backend; on failure null, with its msg in errormsg.
	 */
	private PersonProfileBean parseReply(String result) {
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("status") == 0) {
					// On status 0, data holds the profile, parsed by PersonProfileBean.parse.
					return PersonProfileBean.parse(jsonObject.getString("data"));
				}
				// A missing msg throws, and the current errormsg stays.
				errormsg = jsonObject.getString("msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fetches the profile, or with parameters saves them and gets the updated profile.
	 */
	class ProfileAsyncTask extends AsyncTask<JSONObject, Void, PersonProfileBean> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes that write visible on
		 * the UI thread.
		 */
		private boolean save;

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(PersonCenterActivity.this, "正在加载");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected PersonProfileBean doInBackground(JSONObject... params) {
			// With parameters the task posts them to updateInfo; without them it gets the profile.
			// Both requests carry the token.
			save = params.length > 0;
			String token = jcApplication.getToken();
			String result = save
					? HttpUtils.postByHttpClient(PersonCenterActivity.this, UrlConfig.updateInfo, params[0], token)
					: HttpUtils.getByHttpClient(PersonCenterActivity.this, UrlConfig.profile, null, token);
			System.out.println("个人资料：" + result);
			return parseReply(result);
		}

		@Override
		protected void onPostExecute(PersonProfileBean result) {
			dialog.dismiss();
			if (result != null) {
				personProfileBean = result;
				showProfile();
				// After a fetch or a save, the typed fields are reset to what the server holds.
				showTexts();
				if (save) {
					Toast.makeText(PersonCenterActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PersonCenterActivity.this, errormsg, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
