/*
 * Lets the user pick a head image from the camera or the gallery and turns the result into an
 * uploadable stream. showWindow opens a full-screen popup anchored at the bottom and dims the
 * activity. Each source button starts an activity for a result with its own request code and
 * closes the popup. The caller's onActivityResult must then hand that request code and intent to
 * readResult, which copies the image to a cache file and returns a stream of the kind uploadFace
 * takes.
 */
package com.velverio.jcsr.popwin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.velverio.jcsr.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 头像选择弹出窗口
 */
public class ChoiceHeadPopupWindow {

	/**
	 * Request codes shared by startActivityForResult and readResult; readResult treats any code
	 * other than PHOTO_CAMER as a gallery result.
	 */
	private static final int PHOTO_CAMER = 0;
	private static final int PHOTO_ALBUM = 1;

	private Activity activity;
	private LayoutInflater inflater;
	private PopupWindow window;
	private View view;

	public ChoiceHeadPopupWindow(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * 显示窗口
	 */
	public void showWindow() {
		// 设置前台界面
		View windowview = inflater.inflate(R.layout.activity_person_info_head_window, null);
		window = new PopupWindow(activity);
		window.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth());
		window.setHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(false);
		window.setContentView(windowview);
		window.setAnimationStyle(android.R.style.Animation_Dialog);
		window.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// The activity is dimmed while the popup shows; the dismiss listener below restores full
		// opacity however the popup closes.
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
		// 相机
		windowview.findViewById(R.id.window_person_head_camer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				activity.startActivityForResult(intent, PHOTO_CAMER);
				closeWindow();
			}
		});
		// 图库
		windowview.findViewById(R.id.window_person_head_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.fromFile(new File(""));
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				activity.sendBroadcast(scanIntent);
				Intent intents = new Intent(Intent.ACTION_GET_CONTENT);
				intents.setType("image/*");
				activity.startActivityForResult(intents, PHOTO_ALBUM);
				closeWindow();
			}
		});
		// 取消
		windowview.findViewById(R.id.window_person_head_clone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeWindow();
			}
		});
	}

	private void closeWindow() {
		if (window != null && window.isShowing()) {
			window.dismiss();
			// Cleared so a later showWindow builds a fresh popup and a second close does nothing.
			window = null;
		}
	}

	/**
	 * 把相机或图库返回的图片存成缓存文件以便上传; 没有图片时为 null
	 */
	public static FileInputStream readResult(Activity activity, int requestCode, Intent data) {
		try {
			// Every call writes the same cache file, so each result replaces the previous one.
			File file = new File(activity.getCacheDir(), "upload.jpg");
			FileOutputStream out = new FileOutputStream(file);
			if (requestCode == PHOTO_CAMER) {
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				// The camera result is the bitmap from the intent's data extra, stored as JPEG at
				// quality 90.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} else {
				InputStream in = activity.getContentResolver().openInputStream(data.getData());
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
			}
			out.close();
			return new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
