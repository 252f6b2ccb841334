// Stand-in for the SlidingMenu library's SlidingFragmentActivity: a FragmentActivity whose content
// sits inside a SlidingMenu, with the behind (left) menu set by setBehindContentView.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mAttached;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * Nothing here checks that both setContentView and setBehindContentView were called; the
	 * library's helper throws IllegalStateException in onPostCreate when either view is missing.
	 */
	private void attach() {
		if (!mAttached) {
			mAttached = true;
			super.setContentView(mSlidingMenu);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		ViewGroup frame = mSlidingMenu.getContentFrame();
		frame.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, frame, true);
		attach();
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ViewGroup frame = mSlidingMenu.getContentFrame();
		frame.removeAllViews();
		frame.addView(view, params);
		attach();
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(layoutResID);
		attach();
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}
}
