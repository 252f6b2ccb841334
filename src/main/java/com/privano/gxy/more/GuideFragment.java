/*
 * Shows a swipeable introduction of three full-screen images followed by a page with a start
 * button, with a dot indicator tracking the current page. While it is shown, the title bar is
 * hidden and the activity's sliding menu cannot be swiped open. The title bar is shown again in
 * onDestroyView. The views list built in init is the single source for both the pager adapter and
 * the indicator's page count. Pressing start turns on the global test-data flag and moves on to
 * the first index fragment.
 */
package com.privano.gxy.more;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.adapter.PrivanoPageAdapter;
import com.privano.gxy.index.FirstFragment1;
import com.privano.gxy.widget.PageControlView;
import com.privano.tool.ParamsConfig;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class GuideFragment extends BaseFragment implements OnPageChangeListener, OnClickListener{

	/**
	 * Pages in display order. The adapter reads this list by position, so it must be filled before
	 * the adapter is set, and it is null after the view is destroyed.
	 */
	private ArrayList<View> mViews;
	private ViewPager mViewPager;
	private PageControlView vIndicator;

	public static GuideFragment newInstance() {
		GuideFragment fragment = new GuideFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_guide, container, false);
		getTitleBar().setVisibility(View.GONE);
		init();
		// sliding menu cannot be swiped open over the guide
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		return mRoot;
	}

	private void init() {
		vIndicator = (PageControlView) findViewById(R.id.pageindicator);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViews = new ArrayList<View>();

		ImageView iv = new ImageView(getApplicationContext());
		iv.setScaleType(ScaleType.FIT_XY);
		iv.setImageResource(R.drawable.x1);
		mViews.add(iv);

		ImageView iv1 = new ImageView(getApplicationContext());
		iv1.setScaleType(ScaleType.FIT_XY);
		iv1.setImageResource(R.drawable.x2);
		mViews.add(iv1);

		ImageView iv2 = new ImageView(getApplicationContext());
		iv2.setScaleType(ScaleType.FIT_XY);
		iv2.setImageResource(R.drawable.x3);
		mViews.add(iv2);

		// The last page is the only one with a button, and its clicks go to onClick.
		View guide1 = View.inflate(getContext(), R.layout.fragment_guide1, null);
		View btn =guide1.findViewById(R.id.btn_start);
		btn.setOnClickListener(this);
		mViews.add(guide1);
		
		mViewPager.setAdapter(new PagerAdapter());
		// The indicator is sized to the four pages, and the first dot is drawn as current because
		// the pager starts at page 0.
		vIndicator.init(mViews.size(), R.drawable.tendencypoit1,
				R.drawable.tendencypoit3);
		vIndicator.generatePageControl(0);
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		getTitleBar().setVisibility(View.VISIBLE);
		// Drops the page views held by this fragment so they are not kept past the view's
		// lifetime.
		mViews.clear();
		mViews = null;
		mViewPager.removeAllViews();
		mViewPager = null;
		
		super.onDestroyView();
	}

	/**
	 * Back on the guide asks the activity to exit instead of returning to a previous fragment;
	 * returning true marks the press as handled.
	 */
	@Override
	public boolean onBackPress() {
		((MainActivity) getActivity()).tryExit();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start:
			// Sets the global flag that other screens, such as the remind settings, check to skip
			// server requests.
			ParamsConfig.IS_TEST_DATA = true;
			toFragment(FirstFragment1.newInstance(), false);
			break;

		default:
			break;
		}
		
	}

	private class PagerAdapter extends PrivanoPageAdapter {


		@Override
		public View getView(int position) {
			
			return mViews.get(position);
		}

		@Override
		public int getCount() {
			
			return mViews.size();
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Moves the highlighted dot to the newly selected page.
		vIndicator.generatePageControl(position);
		
	}

}
