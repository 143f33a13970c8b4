/*
 * Shows a centered confirm popup over a dimmed activity. The cancel button only closes it, while
 * the ok button opens PersonCenterActivity with the profile bean and then closes it. window exists
 * only between showWindow and closeWindow, which is why isShow checks for null first.
 */
package com.velverio.jcsr.popwin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.velverio.jcsr.PersonCenterActivity;
import com.velverio.jcsr.R;
import com.velverio.jcsr.bean.PersonProfileBean;

/**
 * 弹出对话框
 */
public class DialogPopupWindow {

	private Activity activity;
	private LayoutInflater inflater;
	private PopupWindow window;
	private View view;
	private PersonProfileBean personProfileBean;

	public DialogPopupWindow(Activity activity, View view,PersonProfileBean personProfileBean) {
		this.activity = activity;
		this.view = view;
		inflater = LayoutInflater.from(activity);
		this.personProfileBean = personProfileBean;
	}

	/**
	 * 显示窗口
	 */
	public void showWindow() {
		// 设置前台界面
		View windowview = inflater.inflate(R.layout.window_dialog, null);
		window = new PopupWindow(activity);
		window.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth());
		window.setHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(false);
		window.setContentView(windowview);
		window.setAnimationStyle(android.R.style.Animation_Dialog);
		window.showAtLocation(view, Gravity.CENTER, 0, 0);
		// Dims the activity to 0.7 while the dialog shows; onDismiss puts it back to 1.0 whichever
		// way the dialog closes.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 0.7f;
		activity.getWindow().setAttributes(lp);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				lp.alpha = 1.0f;
				activity.getWindow().setAttributes(lp);
			}
		});
		
		// 取消
		windowview.findViewById(R.id.window_clone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeWindow();
			}
		});
		// 完善
		windowview.findViewById(R.id.window_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity, PersonCenterActivity.class);
				// Passes the mode string perfect and the profile given to the constructor on to
				// PersonCenterActivity.
				intent.putExtra("type", "perfect");
				intent.putExtra("bean", personProfileBean);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				// Closing dismisses the popup, which fires onDismiss and restores the activity's
				// opacity.
				closeWindow();
			}
		});
	}
	
	/**
	 * False before the first showWindow and after closeWindow, since both leave window null.
	 */
	public boolean isShow(){
		if(window == null){
			return false;
		}else{
			return window.isShowing();
		}
	}
	

	private void closeWindow() {
		if (window != null && window.isShowing()) {
			window.dismiss();
			// Nulling the field keeps isShow false and makes repeated closes do nothing.
			window = null;
		}
	}

}
