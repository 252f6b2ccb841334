/*
 * A Gallery showing one image per page that routes touches by state. Multi-finger gestures, and
 * every gesture while the selected TouchImageView is zoomed in, go to that image for pinching and
 * dragging. Otherwise the gallery handles them and pages.
 */
package com.privano.ui.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 一页一张图片的画廊：当前图片（TouchImageView）放大时手势交给图片拖动，否则左右翻页。
 */
@SuppressWarnings("deprecation")
public class TouchGallery extends Gallery {

	public TouchGallery(Context context) {
		super(context);
	}

	public TouchGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private boolean isZoomed() {
		return getSelectedView() instanceof TouchImageView && ((TouchImageView) getSelectedView()).getZoom() > 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A second pointer hands the gesture to the image, so a pinch can start at zoom 1. Once
		// the zoom is back to 1 and one finger remains, swipes page again.
		if (getSelectedView() != null && (event.getPointerCount() > 1 || isZoomed())) {
			return getSelectedView().dispatchTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 一次只翻一页
		int key = velocityX > 0 ? android.view.KeyEvent.KEYCODE_DPAD_LEFT : android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
		// A fling becomes one arrow-key move, so it turns exactly one page whatever its speed. A
		// positive velocityX (swipe to the right) goes to the previous item.
		onKeyDown(key, null);
		return true;
	}
}
