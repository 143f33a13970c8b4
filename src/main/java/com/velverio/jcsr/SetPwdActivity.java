/*
 * Second step of registration: it takes the phone number from the launching intent, checks the
 * password typed twice, posts a registration, and on success logs in with the same phone and
 * password. Login stores the token, avatar, user id and platform in JCApplication and in the
 * "user" preferences. It then closes LoginActivity.instance and this screen with result 1. The
 * click handler and the two AsyncTasks share state through fields: the click handler sets password
 * for the login that follows registration. Both tasks write errormsg and reassign dialog.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.util.InfoCheckUtil;
import com.velverio.jcsr.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPwdActivity extends Activity {
	private RelativeLayout backLayout;
	private TextView spinner_nav;
	private ImageView btn_ctg;
	private EditText register_pwd;
	private EditText register_pwd_again;
	private Button register_confirm;
	private String phone;
	private String password;
	/**
	 * Message shown when a task fails; each task replaces it with the server's msg when the
	 * response has a non-zero status.
	 */
	private String errormsg = "注册失败";
	private InputMethodManager imm;
	private LoadingDialog dialog;
	/**
	 * Result code handed to setResult after a successful login.
	 */
	private int resultCodeLogin=1;

	/**
	 * Name of the SharedPreferences file, followed by the keys written to it after login.
	 */
	private static final String PREFERENCE_KEY_USER = "user";
	private static final String PREFERENCE_KEY_TOKEN = "token";
	private static final String PREFERENCE_KEY_HEAD = "headImg";
	private static final String PREFERENCE_KEY_TYPE = "type";
	private static final String PREFERENCE_KEY_USERID = "userId";
	private JCApplication jcApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setpwd);
		jcApplication = (JCApplication) getApplication();
		// Phone comes from the "phone" extra and goes into both request bodies as given.
		phone = getIntent().getStringExtra("phone");
		initControl();
	}

	private void initControl() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		btn_ctg = (ImageView) findViewById(R.id.btn_ctg);
		btn_ctg.setVisibility(View.VISIBLE);
		btn_ctg.setOnClickListener(backClickListener);
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(backClickListener);
		spinner_nav = (TextView) findViewById(R.id.spinner_nav);
		spinner_nav.setText(R.string.register_pwd);
		register_pwd = (EditText) findViewById(R.id.register_pwd);
		register_pwd_again = (EditText) findViewById(R.id.register_pwd_again);
		register_confirm = (Button) findViewById(R.id.register_confirm);
		register_confirm.setOnClickListener(clickListener);
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SetPwdActivity.this.finish();
			SetPwdActivity.this.overridePendingTransition(0,
					R.anim.push_right_out);

		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String pwd = register_pwd.getText().toString();
			String againPwd = register_pwd_again.getText().toString();
			// Checks run in a fixed order: empty first field, empty second field, length, then
			// mismatch; only the first failing check shows a toast.
			if (!InfoCheckUtil.isNotNull(pwd)) {
				Toast.makeText(SetPwdActivity.this, "密码不能为空!", Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (!InfoCheckUtil.isNotNull(againPwd)) {
				Toast.makeText(SetPwdActivity.this, "请再次输入密码!", Toast.LENGTH_LONG)
						.show();
				return;
			}
			try {
				JSONObject param = new JSONObject();
				param.put("phone", phone);
				// Length counts chars and only the first entry is checked, since the second must
				// equal it: 5 chars is rejected, while 6 and 18 are accepted.
				if (pwd.length() < 6 || pwd.length() > 18) {
					Toast.makeText(SetPwdActivity.this, "密码位数为6-18位!",
							Toast.LENGTH_LONG).show();
					return;
				}
				if (pwd.equals(againPwd)) {
					// Kept in a field because RegisterAsyncTask.onPostExecute needs it to build
					// the login request.
					password = pwd;
					param.put("password", pwd);
					// Registration body holds "phone" and "password".
					new RegisterAsyncTask().execute(param);
				} else {
					Toast.makeText(SetPwdActivity.this, "两次输入的密码不一致!",
							Toast.LENGTH_LONG).show();
					return;
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}

		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch on the screen hides the soft keyboard; both null checks guard against no focused
		// view or a view without a window.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (SetPwdActivity.this.getCurrentFocus() != null)
				if (SetPwdActivity.this.getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(SetPwdActivity.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SetPwdActivity.this.finish();
			SetPwdActivity.this.overridePendingTransition(0,
					R.anim.push_right_out);

		}
		return super.onKeyDown(keyCode, event);
	}

	class RegisterAsyncTask extends AsyncTask<JSONObject, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Each task replaces the shared dialog field; the login task is started only after
			// this dialog is dismissed in onPostExecute.
			dialog = new LoadingDialog(SetPwdActivity.this, "正在注册");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(JSONObject... params) {
			String url = "https://api.example/tourists.app";
			String registResult = HttpUtils.postByHttpClient(
					SetPwdActivity.this, url, params[0], null);

			System.out.println("regist: " + registResult);

			// A null response, a non-zero status or a JSONException (for example no "status" key)
			// all end in false.
			if (registResult != null) {
				try {
					JSONObject object = new JSONObject(registResult);
					int status = object.getInt("status");
					if (status == 0) {
						return true;
					} else {
						errormsg = object.getString("msg");
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread once the request finishes; on failure the toast shows
			// errormsg.
			dialog.dismiss();
			if (result) {
				Toast.makeText(SetPwdActivity.this, "注册成功",
						Toast.LENGTH_SHORT).show();
				try {
					JSONObject param = new JSONObject();
					// Login sends the phone under "username" together with the password saved by
					// the click handler.
					param.put("username", phone);
					param.put("password", password);
					new LoginAsyncTask().execute(param);
				} catch (JSONException e) {

					e.printStackTrace();
				}

			} else {
				Toast.makeText(SetPwdActivity.this, errormsg,
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	class LoginAsyncTask extends AsyncTask<JSONObject, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(SetPwdActivity.this, "正在登录");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(JSONObject... params) {
			String url = "https://api.example/auth.app/token";
			String loginResult = HttpUtils.postByHttpClient(
					SetPwdActivity.this, url, params[0], null);
			if (loginResult != null) {
				try {
					JSONObject object = new JSONObject(loginResult);
					int status = object.getInt("status");
					if (status == 0) {
						// The token comes from "data"; optString returns "" when "avatar" or
						// "userId" is absent.
						String token = object.getString("data");
						String head = object.optString("avatar");
						String userId = object.optString("userId");
						if (token != null || token == "") {
							// The token and platform go to the application object and are also
							// written to preferences; commit writes synchronously on this
							// background thread.
							jcApplication.setToken(token);
							jcApplication.setPlatform("velverio");
							SharedPreferences share = getSharedPreferences(
									PREFERENCE_KEY_USER,
									MODE_PRIVATE);
							SharedPreferences.Editor editor = share.edit();
							editor.putString(PREFERENCE_KEY_TOKEN, token);
							editor.putString(PREFERENCE_KEY_HEAD, head);
							editor.putString(PREFERENCE_KEY_USERID, userId);
							editor.putString(PREFERENCE_KEY_TYPE,
									"velverio");
							editor.commit();
							return true;
						}
					} else {
						// A non-zero status stores the server's msg for the failure toast.
						errormsg = object.getString("msg");
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}

			return false;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				Toast.makeText(SetPwdActivity.this, "登录成功!", Toast.LENGTH_LONG)
						.show();
				// Relies on the static LoginActivity.instance pointing to a live activity, so
				// success closes the login screen as well as this one.
				LoginActivity.instance.finish();
				// Returns result 1 to whatever started this activity for a result.
				SetPwdActivity.this.setResult(resultCodeLogin);
				SetPwdActivity.this.finish();
				SetPwdActivity.this.overridePendingTransition(0,
						R.anim.push_down_out);
			} else {
				// Login failures reuse errormsg, which may still hold a message set during
				// registration.
				Toast.makeText(SetPwdActivity.this, errormsg, Toast.LENGTH_LONG)
						.show();
			}
			super.onPostExecute(result);
		}

	}
}
