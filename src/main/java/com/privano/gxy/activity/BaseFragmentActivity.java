/*
 * Hosts pages in the R.id.content frame under a title bar and routes navigation and the back key
 * through FragmentMrg. The title bar's back button calls onBackPressed, so it acts like the
 * hardware key: the current page or the back stack handles it first, and only otherwise does the
 * activity close.
 */
package com.privano.gxy.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.common.CommonActivity;
import com.privano.gxy.widget.TitleBarView;

/**
 * 带标题栏和页面容器（R.id.content）的 Activity
 */
public class BaseFragmentActivity extends FragmentActivity implements CommonActivity {

	private TitleBarView mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fragment_frame);
		mTitleBar = (TitleBarView) findViewById(R.id.layout_top);
		// 左侧返回按钮，与 MainActivity 的标题栏返回相同
		mTitleBar.setLeftButton(0, R.drawable.top_menu_back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public TitleBarView getTitleBar() {
		return mTitleBar;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// mTitleBar is null until onCreate has set the layout, so earlier calls only set the
		// window title.
		if (mTitleBar != null) {
			mTitleBar.setTitle(title == null ? null : title.toString());
		}
	}

	@Override
	public void toFragment(Fragment fragment, boolean canBack) {
		// Defaults to switching without animation.
		toFragment(fragment, canBack, false);
	}

	@Override
	public void toFragment(Fragment fragment, boolean canBack, boolean anim) {
		FragmentMrg.toFragment(this, fragment, canBack, anim);
	}

	@Override
	public void onBackPressed() {
		if (!FragmentMrg.onKeyBack(this)) {
			super.onBackPressed();
		}
	}
}
