// Stand-in for afinal's FinalBitmap: one shared image loader that fetches an http URL or a file
// path off the main thread, keeps a memory cache and a disk cache folder, and shows the loading
// image meanwhile and the fail image on failure.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalBitmap {

	private static FinalBitmap sInstance;

	private final Context mContext;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final ExecutorService mPool = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "FinalBitmap");
		t.setDaemon(true);
		return t;
	});
	/**
	 * The memory cache is fixed at 8 MB in this stub. afinal sets its size through
	 * configMemoryCacheSize or configMemoryCachePercent, and neither exists here.
	 */
	private final LruCache<String, Bitmap> mMemory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** The URL each view was last asked to show: a late result for an older URL is dropped. */
	private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();

	/**
	 * The disk cache folder is never trimmed or cleared here, unlike afinal, which keeps its disk
	 * cache within configDiskCacheSize.
	 */
	private File mDiskDir;
	private Bitmap mLoading;
	private Bitmap mLoadfail;
	private int mMaxWidth;
	private int mMaxHeight;
	private Displayer mDisplayer = new Displayer() {
		@Override
		public void loadCompletedisplay(ImageView imageView, Bitmap bitmap, BitmapDisplayConfig config) {
			imageView.setImageBitmap(bitmap);
		}

		@Override
		public void loadFailDisplay(ImageView imageView, Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
		}
	};

	private FinalBitmap(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mMaxWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		mMaxHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		mDiskDir = new File(mContext.getCacheDir(), "afinalCache");
	}

	public static synchronized FinalBitmap create(Context context) {
		if (sInstance == null) {
			sInstance = new FinalBitmap(context);
		}
		return sInstance;
	}

	public static synchronized FinalBitmap create(Context context, String diskCachePath) {
		FinalBitmap fb = create(context);
		fb.mDiskDir = new File(diskCachePath);
		return fb;
	}

	/** Accepted as the library takes it; the disk cache keeps the fetched bytes as they came. */
	public void configCompressFormat(Bitmap.CompressFormat format) {
	}

	public void configLoadingImage(int resId) {
		mLoading = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void configLoadingImage(Bitmap bitmap) {
		mLoading = bitmap;
	}

	public void configLoadfailImage(int resId) {
		mLoadfail = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void configLoadfailImage(Bitmap bitmap) {
		mLoadfail = bitmap;
	}

	public void configBitmapMaxHeight(int height) {
		mMaxHeight = height;
	}

	public void configBitmapMaxWidth(int width) {
		mMaxWidth = width;
	}

	public void configDisplayer(Displayer displayer) {
		mDisplayer = displayer;
	}

	/** Shows the image at uri (http(s) URL or file path) in the view; must be called on the main thread. */
	public void display(final ImageView view, final String uri) {
		if (view == null) {
			return;
		}
		final BitmapDisplayConfig config = new BitmapDisplayConfig(mMaxWidth, mMaxHeight, mLoading, mLoadfail);
		final Displayer displayer = mDisplayer;
		final String key = uri + "@" + mMaxWidth + "x" + mMaxHeight;
		mWanted.put(view, key);
		if (TextUtils.isEmpty(uri)) {
			displayer.loadFailDisplay(view, config.getLoadfailBitmap());
			return;
		}
		Bitmap cached = mMemory.get(key);
		if (cached != null) {
			displayer.loadCompletedisplay(view, cached, config);
			return;
		}
		view.setImageBitmap(config.getLoadingBitmap());
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = load(uri, config.getBitmapWidth(), config.getBitmapHeight());
				if (bm != null) {
					mMemory.put(key, bm);
				}
				mMain.post(new Runnable() {
					@Override
					public void run() {
						if (!key.equals(mWanted.get(view))) {
							return;
						}
						mWanted.remove(view);
						if (bm != null) {
							displayer.loadCompletedisplay(view, bm, config);
						} else {
							displayer.loadFailDisplay(view, config.getLoadfailBitmap());
						}
					}
				});
			}
		});
	}

	private Bitmap load(String uri, int maxW, int maxH) {
		try {
			byte[] data;
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				File cache = new File(mDiskDir, md5(uri));
				if (cache.isFile()) {
					data = read(new FileInputStream(cache));
				} else {
					HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					try {
						if (conn.getResponseCode() != 200) {
							return null;
						}
						data = read(conn.getInputStream());
					} finally {
						conn.disconnect();
					}
					Bitmap bm = decode(data, maxW, maxH);
					if (bm != null) {
						writeCache(cache, data);
					}
					return bm;
				}
			} else {
				String path = uri.startsWith("file://") ? uri.substring(7) : uri;
				data = read(new FileInputStream(path));
			}
			return decode(data, maxW, maxH);
		} catch (Exception e) {
			return null;
		}
	}

	private void writeCache(File file, byte[] data) {
		try {
			if (!mDiskDir.isDirectory() && !mDiskDir.mkdirs()) {
				return;
			}
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			file.delete();
		}
	}

	private static Bitmap decode(byte[] data, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (maxW > 0 && maxH > 0 && (opts.outWidth / sample > maxW || opts.outHeight / sample > maxH)) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
