/*
 * Sets the title and hands a question fragment to the base class's toFragment as the activity's
 * first content, passing false as ServerCenterActivity passes canBack; its click and back-stack
 * callbacks do nothing.
 */
package com.privano.gxy.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.privano.gxy.ask.AskQuestionFragment;

/**
 * 健康咨询
 * 
 */
public class AskActivity extends BaseFragmentActivity implements
		View.OnClickListener, FragmentManager.OnBackStackChangedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		setTitle("健康咨询");
		AskQuestionFragment frag = AskQuestionFragment.newInstance();
		
		toFragment(frag , false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public void onBackStackChanged() {
	}

	public void toAskListFragment(){
	}
}
