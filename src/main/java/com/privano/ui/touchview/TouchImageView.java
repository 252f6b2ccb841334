/*
 * An ImageView with pinch zoom and drag. It starts as FIT_CENTER; on the first scale step it
 * copies the fitted matrix and switches to MATRIX. After that, scale and move deltas are applied
 * to mMatrix. mZoom is the scale relative to the fit, kept between 1 and mMaxZoom;
 * setImageDrawable resets it. TouchGallery reads getZoom to decide who gets touches.
 */
package com.privano.ui.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片，缩放在 1 倍与 setMaxZoom 之间。
 */
public class TouchImageView extends ImageView {

	private final Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private float mMaxZoom = 3f;
	/**
	 * 1 means the image is exactly as FIT_CENTER shows it.
	 */
	private float mZoom = 1f;
	private float mLastX, mLastY;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.FIT_CENTER);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The clamp keeps the matrix from overshooting. Example: mZoom 2.5, max 3, factor
				// 1.5 gives 3.75, clamped to 3, so the applied factor is 3/2.5 = 1.2.
				float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
				float factor = zoom / mZoom;
				mZoom = zoom;
				startMatrix();
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		mMaxZoom = max;
	}

	/** 当前缩放倍数（1 为原始大小） */
	public float getZoom() {
		return mZoom;
	}

	/** 从适应屏幕的显示切到矩阵显示，保持当前位置 */
	private void startMatrix() {
		if (getScaleType() != ScaleType.MATRIX) {
			// The copy makes the switch seamless: the image stays where FIT_CENTER drew it.
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
	}

	/** 一页一张图片：占满画廊给的空间，图片在其中适应屏幕显示 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the drawable's size and the spec modes, taking the full size offered.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Scale type goes back to FIT_CENTER, so the next pinch copies a fresh matrix instead of
		// reusing the old image's.
		mZoom = 1f;
		setScaleType(ScaleType.FIT_CENTER);
		super.setImageDrawable(drawable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags only when zoomed in and not mid-pinch.
			if (mZoom > 1f && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
			}
			// The last point is updated on every move, even when not dragging, so the first drag
			// after a pinch does not jump.
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// Always returns true, so ACTION_DOWN is accepted and the later moves keep arriving.
		return true;
	}
}
