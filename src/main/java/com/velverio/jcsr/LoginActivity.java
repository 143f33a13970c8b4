/*
 * Logs a user in with phone and password: the button checks the input, and LoginAsyncTask posts it
 * to UrlConfig.auth off the UI thread. On status 0 the token goes to the application and to the
 * "user" preferences, the result is set to RESULT_FIRST_USER and the screen closes. Otherwise a
 * toast shows the server's message or the default. Register and forget both open RegisterActivity,
 * told apart only by the "type" extra.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.application.UrlConfig;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.util.InfoCheckUtil;
import com.velverio.jcsr.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone and password login. Registration and password recovery start from here, and
 * SetPwdActivity finishes this screen through instance once a new user is logged in, so instance
 * stays set when this screen is destroyed: finishing a destroyed screen does nothing.
 */
public class LoginActivity extends Activity {
	public static LoginActivity instance;

	private EditText login_phone;
	private EditText login_pwd;
	private LoadingDialog dialog;
	/**
	 * Shown when login fails; a non-zero status replaces it with the server's msg.
	 */
	private String errormsg = "登录失败!";
	private JCApplication jcApplication;

	/**
	 * "user" names the preferences file; the other constants are keys inside it.
	 */
	private static final String PREFERENCE_KEY_USER = "user";
	private static final String PREFERENCE_KEY_TOKEN = "token";
	private static final String PREFERENCE_KEY_HEAD = "headImg";
	private static final String PREFERENCE_KEY_TYPE = "type";
	private static final String PREFERENCE_KEY_USERID = "userId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		instance = this;
		jcApplication = (JCApplication) getApplication();
		((TextView) findViewById(R.id.spinner_nav)).setText("登录");
		findViewById(R.id.back_layout).setOnClickListener(clickListener);
		login_phone = (EditText) findViewById(R.id.login_phone);
		login_pwd = (EditText) findViewById(R.id.login_pwd);
		findViewById(R.id.login_btn).setOnClickListener(clickListener);
		findViewById(R.id.login_register).setOnClickListener(clickListener);
		findViewById(R.id.login_forget).setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_layout:
				close();
				break;
			case R.id.login_register:
				startRegister("register");
				break;
			case R.id.login_forget:
				startRegister("forget");
				break;
			case R.id.login_btn:
				// Only the phone is trimmed, so spaces in a password are sent as typed.
				String phone = login_phone.getText().toString().trim();
				String pwd = login_pwd.getText().toString();
				// The checks run in order, so only the first failing one is reported.
				if (!InfoCheckUtil.checkPhone(phone)) {
					Toast.makeText(LoginActivity.this, "输入的手机号格式不正确!", Toast.LENGTH_SHORT).show();
				} else if (!InfoCheckUtil.isNotNull(pwd)) {
					Toast.makeText(LoginActivity.this, "密码不能为空!", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject param = new JSONObject();
						param.put("username", phone);
						param.put("password", pwd);
						new LoginAsyncTask().execute(param);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};

	private void startRegister(String type) {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void close() {
		finish();
		// The down-slide exit is used both for the back key and after a successful login.
		overridePendingTransition(0, R.anim.push_down_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
		}
		return super.onKeyDown(keyCode, event);
	}

	class LoginAsyncTask extends AsyncTask<JSONObject, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Created on the UI thread before the request and dismissed in onPostExecute on every
			// outcome.
			dialog = new LoadingDialog(LoginActivity.this, "正在登录");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(JSONObject... params) {
			String loginResult = HttpUtils.postByHttpClient(LoginActivity.this, UrlConfig.auth, params[0], null);
			if (loginResult != null) {
				try {
					JSONObject object = new JSONObject(loginResult);
					// On success, data holds the token string; avatar and userId are optional and
					// are stored as "" when absent.
					if (object.getInt("status") == 0) {
						String token = object.getString("data");
						jcApplication.setToken(token);
						jcApplication.setPlatform("velverio");
						SharedPreferences.Editor editor = getSharedPreferences(PREFERENCE_KEY_USER, MODE_PRIVATE).edit();
						editor.putString(PREFERENCE_KEY_TOKEN, token);
						editor.putString(PREFERENCE_KEY_HEAD, object.optString("avatar"));
						editor.putString(PREFERENCE_KEY_USERID, object.optString("userId"));
						editor.putString(PREFERENCE_KEY_TYPE, "velverio");
						// commit writes synchronously, which is acceptable here because this runs
						// off the UI thread.
						editor.commit();
						return true;
					}
					// If msg is missing, getString throws and the default errormsg stays.
					errormsg = object.getString("msg");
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
				Toast.makeText(LoginActivity.this, "登录成功!", Toast.LENGTH_LONG).show();
				// Set before close so that a caller which started this screen for a result
				// receives RESULT_FIRST_USER.
				setResult(RESULT_FIRST_USER);
				close();
			} else {
				Toast.makeText(LoginActivity.this, errormsg, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
}
