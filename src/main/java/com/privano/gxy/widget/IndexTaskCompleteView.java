package com.privano.gxy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.privano.gxy.R;

/**
 * 首页头部的目标/分数半环：左半边绿色为目标分(max)，右半边橙色为当前分(min)
 */
public class IndexTaskCompleteView extends View {
	private int maxPercent = -2;
	private int minPercent = -2;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public IndexTaskCompleteView(Context context) {
		super(context);
	}

	public IndexTaskCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexTaskCompleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getMaxPercent() {
		return maxPercent;
	}

	public int getMinPercent() {
		return minPercent;
	}

	/** 目标未设定(-1)按100画 */
	public void postPercent(int max, int min) {
		maxPercent = max;
		minPercent = min;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = Math.min(getWidth(), getHeight());
		if (size == 0 || maxPercent == -2) {
			return;
		}
		float line = size / 12f;
		mRect.set(line, line, size - line, size - line);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(line);
		int max = maxPercent == -1 ? 100 : Math.max(0, Math.min(100, maxPercent));
		int min = Math.max(0, Math.min(100, minPercent));
		mPaint.setColor(getResources().getColor(R.color.green_default));
		canvas.drawArc(mRect, 90, max * 180 / 100f, false, mPaint);
		mPaint.setColor(getResources().getColor(R.color.btn_orange));
		canvas.drawArc(mRect, 270 + (100 - min) * 180 / 100f, min * 180 / 100f, false, mPaint);
	}
}
