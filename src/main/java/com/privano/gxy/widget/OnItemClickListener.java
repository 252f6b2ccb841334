package com.privano.gxy.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Click callback that gives both the adapter position and the row index, plus whether the view
 * becomes selected.
 */
public interface OnItemClickListener {
	/**
	 * Callback method to be invoked when an item in this view has been clicked.
	 * <p>
	 * 当一个item 被点击的时候调用
	 * @param parent
	 *           The ViewGroup where the click happened.
	 * @param view
	 *           The view within the ViewGroup that was clicked (this will be a view provided by the adapter)
	 * @param position
	 *           The position of the view in the adapter.
	 * @param index
	 *           The row index of the view in the adapter.
	 * @param selected
	 *           The view will be selected ?
	 */
	void onItemClick(ViewGroup parent, View view, int position, int index, boolean selected);
}
