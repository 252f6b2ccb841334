package com.privano.gxy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.chenai.util.Util;

/**
 * 分页指示：每页一个圆点，当前页用第一张图，其它页用第二张图
 */
public class PageControlView extends LinearLayout {

	private int count;
	private int resCurrent;
	private int resOther;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public PageControlView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public void init(int count, int resCurrent, int resOther) {
		this.count = count;
		this.resCurrent = resCurrent;
		this.resOther = resOther;
	}

	public void generatePageControl(int current) {
		removeAllViews();
		int margin = Util.dip2px(getContext(), 4);
		for (int i = 0; i < count; i++) {
			ImageView iv = new ImageView(getContext());
			iv.setImageResource(i == current ? resCurrent : resOther);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(margin, 0, margin, 0);
			addView(iv, lp);
		}
	}
}
