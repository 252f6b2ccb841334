/*
 * Wraps KWHttpRequest for the app's calls. setOnHttpListener keeps the listener here and gives
 * only the what code to the base class. startAsynchronous first tries the response cache when a
 * key was set and answers from an unexpired file without sending any request. Otherwise it fills
 * in the session ids and starts the base request, whose results arrive at onLoadFinished and
 * onLoadFailed and go on to the listener. The static cache keeps one file per key under the cache
 * directory: an 8-byte expiry time followed by the raw body. Cache reads and writes are
 * synchronized on the class.
 */
package com.privano.gxy.http;

import android.content.Context;

import com.privano.gxy.GXYApplication;
import com.privano.http.KWHttpRequest;
import com.privano.tool.UserMrg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * 应用的接口请求：在KWHttpRequest上加入登录的sessionID、sessionMemberID，
 * OnHttpListener回调，以及按key保存原始返回数据的缓存。
 */
public class PrivanoHttp extends KWHttpRequest {
	private OnHttpListener mOnHttpListener;
	private String mCacheKey;

	public PrivanoHttp(Context context, String url) {
		// A null context falls back to the application instance.
		super(context != null ? context : GXYApplication.getInstance(), url);
	}

	public void setOnHttpListener(int what, OnHttpListener listener) {
		mOnHttpListener = listener;
		// Only what goes to the base class; the listener stays in this class and is called from
		// the overrides below.
		setListener(what, null);
	}

	/** 有未过期的缓存时直接以缓存回调(isFromCache=true)，不再请求 */
	public void setNeedGetCache(boolean need, String cacheKey) {
		// Turning the cache off clears the key, so startAsynchronous goes straight to the network.
		mCacheKey = need ? cacheKey : null;
	}

	@Override
	public void startAsynchronous() {
		if (mCacheKey != null) {
			final byte[] cache = getCache(mContext, mCacheKey);
			if (cache != null) {
				// A cache hit is delivered through the base class's callBack from a new thread,
				// with fromCache true, and the method returns without sending a request.
				new Thread(new Runnable() {
					@Override
					public void run() {
						callBack(new Runnable() {
							@Override
							public void run() {
								if (mOnHttpListener != null) {
									mOnHttpListener.onSuccess(getWhat(), cache, true);
								}
							}
						});
					}
				}).start();
				return;
			}
		}
		if (mContext != null) {
			// Values the caller already set are kept; the current login ids are added only when
			// missing.
			if (!hasPostValue("sessionID")) {
				setPostValueForKey("sessionID", UserMrg.getSessionId(mContext));
			}
			if (!hasPostValue("sessionMemberID")) {
				setPostValueForKey("sessionMemberID", UserMrg.getMemberSessionId(mContext));
			}
		}
		super.startAsynchronous();
	}

	@Override
	protected void onLoadFinished(int what, byte[] data) {
		// With a listener set, the base handlers are skipped entirely.
		if (mOnHttpListener != null) {
			mOnHttpListener.onSuccess(what, data, false);
		} else {
			super.onLoadFinished(what, data);
		}
	}

	@Override
	protected void onLoadFailed(int what, int errorCode) {
		if (mOnHttpListener != null) {
			mOnHttpListener.onFailure(what, errorCode);
		} else {
			super.onLoadFailed(what, errorCode);
		}
	}

	// ---------------- 缓存 ----------------

	private static File cacheDir(Context context) {
		if (context == null) {
			context = GXYApplication.getInstance();
		}
		return new File(context.getCacheDir(), "http_cache");
	}

	private static File cacheFile(Context context, String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			// The key is hashed with MD5 into a 32-character hex file name, so any key string
			// gives a valid name.
			for (byte b : md.digest(key.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return new File(cacheDir(context), sb.toString());
		} catch (Exception e) {
			// Checked exceptions from hashing or encoding are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** 保存一个返回数据，ttl毫秒后过期 */
	public static synchronized void setCache(Context context, String key, long ttl, byte[] data) {
		File f = cacheFile(context, key);
		// The cache directory is created on the first write.
		f.getParentFile().mkdirs();
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
			try {
				// The expiry stored is the current time in milliseconds plus ttl.
				out.writeLong(System.currentTimeMillis() + ttl);
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 未过期的缓存，没有则null */
	static synchronized byte[] getCache(Context context, String key) {
		File f = cacheFile(context, key);
		if (!f.isFile()) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			try {
				// An expired entry is deleted when read and reported as missing.
				if (in.readLong() < System.currentTimeMillis()) {
					f.delete();
					return null;
				}
				// The body length is the file length minus the 8 expiry bytes; for example, a
				// 108-byte file yields 100 bytes.
				byte[] data = new byte[(int) f.length() - 8];
				in.readFully(data);
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Any read error counts as having no cache.
			return null;
		}
	}

	public static synchronized void clearCache(Context context, String key) {
		cacheFile(context, key).delete();
	}

	public static synchronized void clearAllCache(Context context) {
		// listFiles returns null when the directory does not exist, and then nothing is deleted.
		File[] files = cacheDir(context).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
