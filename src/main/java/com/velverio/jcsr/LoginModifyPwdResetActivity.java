/*
 * Lets a user choose a new password after RegisterActivity has verified the phone. The confirm
 * button validates both entries. ResetAsyncTask then posts type, phone, code and the password to
 * UrlConfig.recovery in the background. It closes the screen on status 0 and otherwise shows the
 * server's message or the default.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velverio.jcsr.application.UrlConfig;
import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.util.InfoCheckUtil;
import com.velverio.jcsr.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password for the phone verified by RegisterActivity (extras type, phone, code), with
 * the checks of SetPwdActivity. The user then logs in with it.
 */
public class LoginModifyPwdResetActivity extends Activity {
	private EditText register_pwd;
	private EditText register_pwd_again;
	private LoadingDialog dialog;
	/**
	 * Replaced by the server's msg when the status is non-zero.
	 */
	private String errormsg = "修改失败!";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setpwd);
		((TextView) findViewById(R.id.spinner_nav)).setText("重置密码");
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			}
		});
		register_pwd = (EditText) findViewById(R.id.register_pwd);
		register_pwd_again = (EditText) findViewById(R.id.register_pwd_again);
		findViewById(R.id.register_confirm).setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String pwd = register_pwd.getText().toString();
			String againPwd = register_pwd_again.getText().toString();
			// Checks run in order and only the first failure is shown; e.g. "abc" typed twice
			// passes both empty checks and fails on length 3 < 6, before equality is ever
			// compared.
			String error = null;
			if (!InfoCheckUtil.isNotNull(pwd)) {
				error = "密码不能为空!";
			} else if (!InfoCheckUtil.isNotNull(againPwd)) {
				error = "请再次输入密码!";
			} else if (pwd.length() < 6 || pwd.length() > 18) {
				error = "密码位数为6-18位!";
			} else if (!pwd.equals(againPwd)) {
				error = "两次输入的密码不一致!";
			}
			if (error != null) {
				Toast.makeText(LoginModifyPwdResetActivity.this, error, Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject param = new JSONObject();
				// The extras are sent as received, so the new password travels with the phone and
				// code from the verification step.
				param.put("type", getIntent().getStringExtra("type"));
				param.put("phone", getIntent().getStringExtra("phone"));
				param.put("code", getIntent().getStringExtra("code"));
				param.put("password", pwd);
				new ResetAsyncTask().execute(param);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	class ResetAsyncTask extends AsyncTask<JSONObject, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(LoginModifyPwdResetActivity.this, "正在提交");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(JSONObject... params) {
			String result = HttpUtils.postByHttpClient(LoginModifyPwdResetActivity.this, UrlConfig.recovery, params[0], null);
			// A null reply skips parsing and returns false, keeping the current errormsg.
			if (result != null) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.getInt("status") == 0) {
						return true;
					}
					// A missing msg makes getString throw, and the catch leaves the default.
					errormsg = object.getString("msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed on both outcomes; on success the screen closes so the user
			// can log in with the new password.
			dialog.dismiss();
			if (result) {
				Toast.makeText(LoginModifyPwdResetActivity.this, "密码已重置,请登录!", Toast.LENGTH_LONG).show();
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			} else {
				Toast.makeText(LoginModifyPwdResetActivity.this, errormsg, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
}
