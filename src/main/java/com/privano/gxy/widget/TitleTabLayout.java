package com.privano.gxy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 标题标签栏：a row of tabs (its children). A tap on a tab, or setSelect, tells the listener the tab, its
 * position, the position selected before and whether it came from a click.
 */
public class TitleTabLayout extends LinearLayout {

	private OnItemClickListener mListener;
	private int mSelected;

	public TitleTabLayout(Context context) {
		super(context);
	}

	public TitleTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mListener = l;
	}

	/** Makes every child a tab; call it after the tabs were added. */
	public void initTabLayout() {
		mSelected = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final int position = i;
			getChildAt(i).setClickable(true);
			getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(position, true);
				}
			});
		}
	}

	public void setSelect(int position) {
		select(position, false);
	}

	private void select(int position, boolean fromClick) {
		if (position < 0 || position >= getChildCount()) {
			return;
		}
		int old = mSelected < getChildCount() ? mSelected : position;
		mSelected = position;
		if (mListener != null) {
			mListener.onItemClick(this, getChildAt(position), position, old, fromClick);
		}
	}
}
