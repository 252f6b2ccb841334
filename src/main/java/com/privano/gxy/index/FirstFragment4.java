/*
 * Shows a screen inside MainActivity that stops swipes from opening the sliding menu and hides the
 * shared title bar while its view exists, showing the bar again in onDestroyView. One button goes
 * back; the other opens FirstFragment2 with the same MemberInfo. Both HTTP callbacks dismiss the
 * progress dialog, and for request 1 a nonzero result code is passed to the error handler.
 */
package com.privano.gxy.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.MemberInfo;
import com.slidingmenu.lib.SlidingMenu;

@SuppressLint("ValidFragment")
public class FirstFragment4 extends BaseFragment implements View.OnClickListener, OnHttpListener {
	private MemberInfo mInfo;

	public FirstFragment4() {
	}
	/**
	 * Only this constructor sets mInfo; the no-argument one leaves it null, and that null would
	 * then be handed to FirstFragment2.
	 */
	public FirstFragment4(MemberInfo mInfo) {
		this.mInfo = mInfo;
	}
	public static FirstFragment4 newInstance(MemberInfo mInfo) {
		return new FirstFragment4(mInfo);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// sliding menu cannot be opened by swiping
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mRoot =  inflater.inflate(R.layout.fragment_first4, container,false);
		// init runs after mRoot is assigned because it looks up the buttons in the inflated
		// layout.
		init();
		return mRoot;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void init() {
		getTitleBar().setVisibility(View.GONE);
		findViewById(R.id.btn_pre).setOnClickListener(this);
		findViewById(R.id.btn_assess).setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the hiding done in init.
		getTitleBar().setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_pre:
			FragmentMrg.toBack(this);
			break;
		case R.id.btn_assess:
			BaseFragment fragment = FirstFragment2.newInstance(mInfo);
			toFragment(fragment, true, true);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		switch (what) {
		case 1:
			try {
				PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
				// A result code of 0 needs no action; any other code is reported, and parse
				// exceptions are only printed.
				if (packet.getResultCode() != 0) {
					PrivanoHttpErrorControl.parseError(getActivity(), packet);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}
}
