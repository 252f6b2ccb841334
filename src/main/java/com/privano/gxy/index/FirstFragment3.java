/*
 * Starts an assessment for a family member. The member first picks who is being assessed, which
 * stores a relation code and swaps to a yes, no or unknown question. The answer stores isTnb and
 * opens the next screen with the same MemberInfo. The visibility of the two layouts is the only
 * step state, and onBackPress uses it to go back one step or leave.
 */
package com.privano.gxy.index;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.model.MemberInfo;
import com.slidingmenu.lib.SlidingMenu;

/**
 * 为家人评估：先选与本人的关系，再选是否患有高血压，然后进入基础信息
 */
@SuppressLint("ValidFragment")
public class FirstFragment3 extends BaseFragment implements View.OnClickListener {
	/** btn_relative0..13 对应的关系编码（CBYBRGX001 为本人） */
	private static final int[] BUTTONS = {R.id.btn_relative0, R.id.btn_relative1, R.id.btn_relative2,
			R.id.btn_relative3, R.id.btn_relative4, R.id.btn_relative5, R.id.btn_relative6, R.id.btn_relative7,
			R.id.btn_relative8, R.id.btn_relative9, R.id.btn_relative10, R.id.btn_relative11, R.id.btn_relative12,
			R.id.btn_relative13};
	private MemberInfo mInfo;
	private View layoutRelative, layoutTnb;
	private TextView tvTitle;

	public FirstFragment3() {
	}

	public FirstFragment3(MemberInfo mInfo) {
		this.mInfo = mInfo;
	}

	public static FirstFragment3 newInstance(MemberInfo mInfo) {
		return new FirstFragment3(mInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		getTitleBar().setVisibility(View.GONE);
		mRoot = inflater.inflate(R.layout.fragment_first3, container, false);
		layoutRelative = findViewById(R.id.layout_relative);
		layoutTnb = findViewById(R.id.layout_tnb);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		// All relation buttons share onClick; the default branch maps the tapped id back to its
		// index.
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.btn_yes).setOnClickListener(this);
		findViewById(R.id.btn_no).setOnClickListener(this);
		findViewById(R.id.btn_unkown).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		showRelative();
		return mRoot;
	}

	private void showRelative() {
		tvTitle.setText("你要为谁评估？");
		layoutRelative.setVisibility(View.VISIBLE);
		layoutTnb.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getTitleBar().setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_yes:
			// Yes leads to the basic-info steps in FirstFragment2, while no and unknown share one
			// value and go to FirstFragment4.
			mInfo.isTnb = "RADIO_VALUE_IS";
			toFragment(FirstFragment2.newInstance(mInfo), true, true);
			break;
		case R.id.btn_no:
		case R.id.btn_unkown:
			mInfo.isTnb = "RADIO_VALUE_ISNOT";
			toFragment(FirstFragment4.newInstance(mInfo), true, true);
			break;
		case R.id.btn_back:
			onBackPress();
			break;
		default:
			for (int i = 0; i < BUTTONS.length; i++) {
				if (BUTTONS[i] == id) {
					// Codes start at 002: index 0 gives 'CBYBRGX002' and index 13 gives
					// 'CBYBRGX015'; an id not in BUTTONS changes nothing.
					mInfo.relative = String.format("CBYBRGX%03d", i + 2);
					// The title uses the name looked up from the code just set, so relative must
					// be assigned first.
					tvTitle.setText("你的" + mInfo.getRelativeChinese() + "是否患有高血压？");
					layoutRelative.setVisibility(View.GONE);
					layoutTnb.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	@Override
	public boolean onBackPress() {
		// Back from the question returns to the relation list, and true is always returned.
		if (layoutTnb.getVisibility() == View.VISIBLE) {
			showRelative();
		} else {
			FragmentMrg.toBack(this);
		}
		return true;
	}
}
