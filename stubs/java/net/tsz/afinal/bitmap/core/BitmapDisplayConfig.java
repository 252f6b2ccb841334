// Stand-in for afinal's BitmapDisplayConfig: the display settings one image load was started with.
package net.tsz.afinal.bitmap.core;

import android.graphics.Bitmap;

public class BitmapDisplayConfig {

	/**
	 * The fields are final, with no setters and no animation settings, unlike afinal's config,
	 * which has both.
	 */
	private final int bitmapWidth;
	private final int bitmapHeight;
	private final Bitmap loadingBitmap;
	private final Bitmap loadfailBitmap;

	public BitmapDisplayConfig(int bitmapWidth, int bitmapHeight, Bitmap loadingBitmap, Bitmap loadfailBitmap) {
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;
		this.loadingBitmap = loadingBitmap;
		this.loadfailBitmap = loadfailBitmap;
	}

	public int getBitmapWidth() {
		return bitmapWidth;
	}

	public int getBitmapHeight() {
		return bitmapHeight;
	}

	public Bitmap getLoadingBitmap() {
		return loadingBitmap;
	}

	public Bitmap getLoadfailBitmap() {
		return loadfailBitmap;
	}
}
