package com.privano.gxy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形（椭圆）显示的图片，用于头像
 */
public class RoundedImageView extends ImageView {
	private boolean mOval;
	private final Path mPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOval(boolean oval) {
		mOval = oval;
		invalidate();
	}

	public boolean isOval() {
		return mOval;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mOval) {
			mPath.reset();
			mPath.addOval(new RectF(0, 0, getWidth(), getHeight()), Path.Direction.CW);
			canvas.save();
			canvas.clipPath(mPath);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
