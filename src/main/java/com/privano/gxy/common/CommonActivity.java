/*
 * The contract for the activity that hosts the fragments: it exposes its title bar and title and
 * swaps the fragment shown, with optional back navigation and animation.
 */
package com.privano.gxy.common;

import android.support.v4.app.Fragment;

import com.privano.gxy.widget.TitleBarView;

/**
 * 承载 BaseFragment 的 Activity：标题栏与页面切换
 */
public interface CommonActivity {

	TitleBarView getTitleBar();

	void setTitle(CharSequence title);

	void toFragment(Fragment fragment, boolean canBack);

	void toFragment(Fragment fragment, boolean canBack, boolean anim);
}
