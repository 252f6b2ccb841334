package com.privano.gxy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 刻度尺：横向滚动时把位置交给监听者，由它换算成分值或数值
 */
public class RuleHorizontalScrollView extends HorizontalScrollView {
	private OnScrollChangedListener mListener;

	public RuleHorizontalScrollView(Context context) {
		super(context);
	}

	public RuleHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RuleHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null) {
			mListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
