// Stand-in for afinal's Displayer: puts a loaded (or the fail) bitmap into the ImageView.
package net.tsz.afinal.bitmap.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public interface Displayer {

	void loadCompletedisplay(ImageView imageView, Bitmap bitmap, BitmapDisplayConfig config);

	void loadFailDisplay(ImageView imageView, Bitmap bitmap);
}
