/*
 * Callback that hands over a Bitmap together with an image path.
 */
package com.privano.tool;

import android.graphics.Bitmap;

public interface CallBackImage {
	public void callBackImage(Bitmap bitmap,String imagePath);
}
