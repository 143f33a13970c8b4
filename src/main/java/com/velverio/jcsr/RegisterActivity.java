/*
 * Runs the phone verification step shared by registration and password reset, driven by a type
 * extra from the caller that both requests send unchanged. The user first requests an SMS code
 * with CodeAsyncTask, once the phone number passes the InfoCheckUtil checks. The user then submits
 * phone, code and type with VerificaCodeAsyncTask; the next button stays disabled until the code
 * field has text. A successful check opens SetPwdActivity when type is "register" or
 * LoginModifyPwdResetActivity when it is "forget", and finishes this screen. Both tasks share the
 * dialog and errormsg fields, and each sets errormsg from the server's msg when the status is
 * non-zero.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.velverio.jcsr.https.HttpUtils;
import com.velverio.jcsr.util.InfoCheckUtil;
import com.velverio.jcsr.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	private RelativeLayout backLayout;
	private ImageView btn_ctg;
	private TextView spinner_nav;

	private EditText register_code_phone;
	private EditText register_code_ver;

	private Button register_verification_code;
	private Button register_next;

	private InputMethodManager imm;

	private LoadingDialog dialog;

	/**
	 * phone and code are filled from the input fields at click time.
	 * VerificaCodeAsyncTask.onPostExecute reads them again when it builds the reset intent.
	 */
	private String phone;// 电话号码

	private String code;// 验证码

	/**
	 * Read once in onCreate. VerificaCodeAsyncTask.onPostExecute calls equals on it, so it must be
	 * non-null by the time verification succeeds.
	 */
	private String type;// 验证类型

	/** 失败提示 */
	private String errormsg = "获取失败!";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		type = getIntent().getStringExtra("type");
		initControl();
	}

	private void initControl() {
		// Kept so that onTouchEvent can hide the soft keyboard.
		imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		btn_ctg = (ImageView) findViewById(R.id.btn_ctg);
		btn_ctg.setVisibility(View.VISIBLE);
		btn_ctg.setOnClickListener(clickListener);
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(clickListener);
		spinner_nav = (TextView) findViewById(R.id.spinner_nav);
		spinner_nav.setText(R.string.register_phone);

		register_code_phone = (EditText) findViewById(R.id.register_code_phone);
		register_code_ver = (EditText) findViewById(R.id.register_code_ver);
		register_code_ver.addTextChangedListener(textChangedListener);
		register_verification_code = (Button) findViewById(R.id.register_verification_code);
		register_verification_code.setOnClickListener(clickListener);
		register_next = (Button) findViewById(R.id.register_next);
		register_next.setEnabled(false);
		register_next.setOnClickListener(clickListener);
	}

	private TextWatcher textChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Checks the field's current length rather than the callback arguments. For example,
			// deleting the last digit of a one-digit code disables the button again and swaps in
			// the greyed background.
			if (register_code_ver.length() > 0) {
				register_next.setBackgroundResource(R.drawable.login_btn_bg);
				register_next.setEnabled(true);
			} else {
				register_next.setBackgroundResource(R.drawable.login_btn_no_bg);
				register_next.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_layout:
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
				break;
			case R.id.btn_ctg:
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
				break;
			case R.id.register_verification_code:

				// The number is validated in two steps: empty input gets one message, and a
				// non-empty but malformed number gets another. Only a number that passes both
				// checks reaches the server.
				phone = register_code_phone.getText().toString();

				if (InfoCheckUtil.isNotNull(phone)) {
					if (InfoCheckUtil.checkPhone(phone)) {
						JSONObject params = new JSONObject();
						try {
							params.put("phone", phone);
							params.put("type", type);
							new CodeAsyncTask().execute(params);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(RegisterActivity.this, "输入的手机号格式不正确!",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(RegisterActivity.this, "请输入手机号!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.register_next:

				// No phone check is made on this path, and the phone is sent as typed. The code is
				// trimmed, so " 123 " goes out as "123".
				phone = register_code_phone.getText().toString();
				code = register_code_ver.getText().toString().trim();

				JSONObject params = new JSONObject();
				try {
					params.put("phone", phone);
					params.put("code", code);
					params.put("type", type);
					new VerificaCodeAsyncTask().execute(params);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	class CodeAsyncTask extends AsyncTask<JSONObject, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// 等待动画
			dialog = new LoadingDialog(RegisterActivity.this, "正在获取");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(JSONObject... params) {

			// Sent with a null token. Only status 0 counts as success; any other status copies the
			// server's msg into errormsg for onPostExecute.
			String result = HttpUtils.postByHttpClient(
					RegisterActivity.this,
					"https://tourist-api.example/tourists.app/verificationCode",
					params[0], null);
			System.out.println("result: " + result);
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					if (status == 0)
						return true;
					else {
						errormsg = jsonObject.getString("msg");
						return false;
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
				// The success toast only confirms the request. Nothing moves on until the user
				// enters the code and taps next.
				Toast.makeText(RegisterActivity.this, "请注意查收短信!",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(RegisterActivity.this, errormsg,
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	class VerificaCodeAsyncTask extends AsyncTask<JSONObject, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// 等待动画
			dialog = new LoadingDialog(RegisterActivity.this, "正在验证");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(JSONObject... params) {

			String result = HttpUtils.postByHttpClient(
					RegisterActivity.this,
					"https://tourist-api.example/tourists.app/verify", params[0],
					null);
			System.out.println("result: " + result);
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					if (status == 0)
						return true;
					else {
						errormsg = jsonObject.getString("msg");
						return false;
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
				Toast.makeText(RegisterActivity.this, "验证成功!",
						Toast.LENGTH_SHORT).show();

				Intent intent = new Intent();

				// The register path reads the phone again from the input field, while the forget
				// path uses the phone stored at click time. Only the forget path forwards code and
				// type.
				if (type.equals("register")) {
					intent.setClass(RegisterActivity.this,
							SetPwdActivity.class);
					intent.putExtra("phone", register_code_phone.getText()
							.toString());
				} else if (type.equals("forget")) {
					intent.setClass(RegisterActivity.this,
							LoginModifyPwdResetActivity.class);
					intent.putExtra("type", type);
					intent.putExtra("phone", phone);
					intent.putExtra("code", code);
				}

				startActivity(intent);
				// Finishing removes this screen, so pressing back on the next step does not return
				// here.
				finish();
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

			} else {
				Toast.makeText(RegisterActivity.this, errormsg,
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}

	// Called when the user touches the screen in touch mode.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down that no view consumed hides the keyboard from whichever view has focus. The
		// event still goes to super afterwards.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the slide-out animation, and the event is still passed to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
}
