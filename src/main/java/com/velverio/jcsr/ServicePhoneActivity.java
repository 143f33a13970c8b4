/*
 * Shows a service phone number. Tapping the number or its row opens the dialer with the number
 * filled in and closes this screen, and tapping the close row only closes it.
 */
package com.velverio.jcsr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ServicePhoneActivity extends Activity {
	private RelativeLayout service_phone_number_layout;
	private TextView service_phone_number;
	private RelativeLayout service_phone_clone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_phone);
		initControl();
	}

	private void initControl() {
		service_phone_number_layout = (RelativeLayout) findViewById(R.id.service_phone_number_layout);
		service_phone_number = (TextView) findViewById(R.id.service_phone_number);
		service_phone_clone = (RelativeLayout) findViewById(R.id.service_phone_clone);
		
		service_phone_number_layout.setOnClickListener(clickListener);
		service_phone_number.setOnClickListener(clickListener);
		service_phone_clone.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			// Both the number row and the number text take the dial branch; ids other than the
			// three registered views do nothing.
			case R.id.service_phone_number_layout:
			case R.id.service_phone_number:
				// ACTION_DIAL only fills in the dialer and places no call.
				Intent intentCall = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:01000000000"));
			    // NEW_TASK starts the dialer in its own task.
			    intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    ServicePhoneActivity.this.startActivity(intentCall);
			    ServicePhoneActivity.this.finish();
			    ServicePhoneActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;

			case R.id.service_phone_clone:
				ServicePhoneActivity.this.finish();
				break;
			}
		}
	};
}
