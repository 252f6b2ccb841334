/*
 * Home screen fragment with three entry buttons, a hidden reset gesture and a test-only login
 * shortcut. onCreateView disables touch on the sliding menu's above view, inflates the layout and
 * calls init, which hides the title bar, wires the clicks and creates the MemberInfo that the
 * buttons fill and pass to the next fragment; onDestroyView shows the title bar again. As an HTTP
 * listener it dismisses the progress dialog on every response and sends error result codes and
 * failure codes to PrivanoHttpErrorControl.
 */
package com.privano.gxy.index;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privano.FinalDb;
import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.AlarmInfo;
import com.privano.gxy.model.MemberInfo;
import com.privano.gxy.model.RecommondInfo;
import com.privano.gxy.model.TendencyPointInfo;
import com.privano.gxy.user.LoginFragment;
import com.privano.gxy.widget.TouchedAnimation;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.slidingmenu.lib.SlidingMenu;

public class FirstFragment1 extends BaseFragment implements View.OnClickListener, OnHttpListener {
	private MemberInfo mInfo;
	/**
	 * Tap counter for tv_mine; it is reset to zero only once the reset runs.
	 */
	private int mCount;

	public static FirstFragment1 newInstance() {
		return new FirstFragment1();
	}

	public FirstFragment1() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mRoot = inflater.inflate(R.layout.fragment_first1, container, false);
		init();
		return mRoot;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void init() {
		getTitleBar().setVisibility(View.GONE);
		findViewById(R.id.tv_mine).setOnClickListener(this);
		View bt_1 = findViewById(R.id.btn_1);
		bt_1.setOnTouchListener(TouchedAnimation.TouchLight);
		bt_1.setOnClickListener(this);
		View bt_2 = findViewById(R.id.btn_2);
		bt_2.setOnTouchListener(TouchedAnimation.TouchLight);
		bt_2.setOnClickListener(this);

		View bt_3 = findViewById(R.id.btn_3);
		bt_3.setOnTouchListener(TouchedAnimation.TouchLight);
		bt_3.setOnClickListener(this);
		if (ParamsConfig.IS_TEST_DATA) {
			findViewById(R.id.btn_tologin).setOnClickListener(this);
		} else {
			findViewById(R.id.btn_tologin).setVisibility(View.GONE);
		}
		 // A new mInfo is made each time the view is built, and every button passes this same
		 // object on.
		 mInfo = new MemberInfo();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reverses the GONE set in init so that later screens get their title bar back.
		getTitleBar().setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_mine:// 连续点击超过10次：切换地址并清除本地数据
			mCount++;
			// The check is strictly greater than 10, so the reset runs on the eleventh tap, when
			// mCount reaches 11.
			if (mCount > 10) {
				UrlMrg.showChangeAddrDialog(getActivity());
				mCount = 0;
				// Clears the HTTP cache and stored user data, then calls deleteByWhere on three
				// model tables in tnb_remind.db before opening the login fragment.
				PrivanoHttp.clearAllCache(getApplicationContext());
				UserMrg.clear(getApplicationContext());
				FinalDb db = FinalDb.create(getApplicationContext(), "tnb_remind.db");
				db.deleteByWhere(AlarmInfo.class, "");
				db.deleteByWhere(RecommondInfo.class, "");
				db.deleteByWhere(TendencyPointInfo.class, "");
				((MainActivity) getActivity()).toLoginFragment(false);
			}
			break;
		case R.id.btn_1:
			mInfo.relative = "CBYBRGX001";
		    mInfo.isTnb = "RADIO_VALUE_ISNOT";
			toFragment(FirstFragment4.newInstance(mInfo), true, true);
			break;
		case R.id.btn_2:
			mInfo.relative = "CBYBRGX001";
			mInfo.isTnb = "RADIO_VALUE_IS";
			toFragment(FirstFragment2.newInstance(mInfo), true, true);
			break;
		case R.id.btn_3:
			// btn_3 sets no fields, so mInfo still carries whatever btn_1 or btn_2 last wrote;
			// after btn_2 it holds "RADIO_VALUE_IS".
			toFragment(FirstFragment3.newInstance(mInfo), true, true);
			break;
		case R.id.btn_tologin:
			toFragment(LoginFragment.newInstance(), true, true);

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onBackPress() {
		// In test builds, back goes to tryExit and true is returned; otherwise false is returned.
		if (ParamsConfig.IS_TEST_DATA) {
			((MainActivity) getActivity()).tryExit();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		// The dialog is closed before parsing, so it is dismissed even when parsing fails or the
		// result code is an error.
		cancelProDialog();
		switch (what) {
		case 1:
			try {
				PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
				if (packet.getResultCode() != 0) {
					PrivanoHttpErrorControl.parseError(getActivity(), packet);
					return;
				}
				
			} catch (Exception e) {
				// A parse exception is only printed and nothing is shown to the user.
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
