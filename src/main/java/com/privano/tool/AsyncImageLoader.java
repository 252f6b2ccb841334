package com.privano.tool;

import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步下载图片：在后台线程下载，下载完后在主线程回调；同一地址的图片在内存里缓存
 */
public class AsyncImageLoader {
	private static final Map<String, SoftReference<Drawable>> CACHE = new HashMap<String, SoftReference<Drawable>>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable);
	}

	/**
	 * @return 已缓存的图片；没有缓存时返回null，下载完成后回调callback
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		if (TextUtils.isEmpty(imageUrl)) {
			return null;
		}
		synchronized (CACHE) {
			SoftReference<Drawable> ref = CACHE.get(imageUrl);
			if (ref != null && ref.get() != null) {
				final Drawable d = ref.get();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(d);
					}
				});
				return d;
			}
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable d = loadImageFromUrl(imageUrl);
				if (d == null) {
					return;
				}
				synchronized (CACHE) {
					CACHE.put(imageUrl, new SoftReference<Drawable>(d));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(d);
					}
				});
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap == null ? null : new BitmapDrawable(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
