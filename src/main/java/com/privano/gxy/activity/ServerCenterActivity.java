/*
 * Membership center that swaps fragments in through the base class's toFragment. It opens on the
 * content fragment. The title bar's right slot holds one button at a time: an info icon routed
 * through onClick to the info fragment, or an "apply" text button that opens the apply fragment.
 * The show and hide methods let fragments change which button is present.
 */
package com.privano.gxy.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.privano.gxy.R;
import com.privano.gxy.server.ServerApplyFragment;
import com.privano.gxy.server.ServerContentFragment;
import com.privano.gxy.server.ServerInfoFragment;

/**
 * 会员中心
 * 
 */
public class ServerCenterActivity extends BaseFragmentActivity implements
		View.OnClickListener, FragmentManager.OnBackStackChangedListener {
	private ServerApplyFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		// The first fragment is shown with canBack false, unlike the apply button's path.
		toServerCenter(false);
		// Passing this as listener sends clicks to onClick, which matches the btn_top_right id.
		getTitleBar().setRightButton(R.drawable.top_menu_info, 0, this);
	}

	public void showInfoButton() {
		getTitleBar().setRightButton(R.drawable.top_menu_info, 0, this);
	}

	public void hideInfoButton() {
		getTitleBar().hideRightButton();
	}

	public void showApplyButton() {
		// This button carries its own listener, so its clicks go straight to toServerApply(true)
		// and bypass onClick.
		getTitleBar().setRightButton("申请服务", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toServerApply(true);
			}
		});
	}

	public void hideApplyButton() {
		getTitleBar().hideRightButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_top_right://右侧按钮
			toServerInfo();
			break;
		}
	}

	public void toServerInfo(){
		ServerInfoFragment frag = ServerInfoFragment.newInstance();
		
		toFragment(frag,true);
	}
	
	
	public void toServerApply(boolean canBack) {
		
		setTitle("会员申请");

		// The field keeps only the most recently created apply fragment.
		fragment = ServerApplyFragment.newInstance();
		
		toFragment(fragment,canBack);
	}

	public void toServerCenter(boolean canBack) {
		setTitle("会员中心");

		ServerContentFragment frag = ServerContentFragment.newInstance();
		toFragment(frag,canBack);
	}

	@Override
	public void onBackStackChanged() {

	}

}
