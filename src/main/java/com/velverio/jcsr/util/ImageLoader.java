/*
 * Binds URLs to ImageViews. A cached bitmap is shown at once; otherwise the placeholder is shown
 * and a new thread downloads the image, caches it and posts it back to the main thread. The views
 * map decides whether the result still belongs to that view when it arrives.
 */
package com.velverio.jcsr.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from the network: the placeholder at once, the image when it has been fetched.
 * Fetched images are kept in memory.
 */
public class ImageLoader {
	/**
	 * Static, so all loaders share one URL-to-bitmap cache; entries are never removed.
	 */
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** 每个视图最后请求的地址, 旧的请求不再覆盖它 */
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
		// Recorded before the empty-URL return, so a blank request also stops an older pending
		// download from filling this view.
		views.put(imageView, url);
		if (url == null || url.length() == 0) {
			imageView.setImageResource(placeholder);
			return;
		}
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(placeholder);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Two requests for one URL made before it is cached each download it.
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Example: a recycled row asks for A, then B; when A arrives, the view
						// maps to B, so A is cached but not shown.
						if (url.equals(views.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// Data that does not decode gives null, which is not cached, and the placeholder
			// stays.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
