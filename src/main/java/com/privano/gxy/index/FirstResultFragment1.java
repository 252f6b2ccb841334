/*
 * Shows the member's plan page from the diabetes_plan URL in a WebView with a loading spinner,
 * plus a Next button that opens FirstTargetFragment with the same MemberInfo and isLauncher flag.
 */
package com.privano.gxy.index;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.model.MemberInfo;
import com.slidingmenu.lib.SlidingMenu;

/**
 * 评估结果之后：显示为成员制定的管理计划（diabetes_plan 页面），下一步设定目标
 */
@SuppressLint("ValidFragment")
public class FirstResultFragment1 extends BaseFragment implements View.OnClickListener {
	private MemberInfo mInfo;
	/**
	 * Not read here; it is only handed on to FirstTargetFragment.
	 */
	private boolean isLauncher;

	public FirstResultFragment1() {
	}

	public FirstResultFragment1(MemberInfo mInfo, boolean isLauncher) {
		this.mInfo = mInfo;
		this.isLauncher = isLauncher;
	}

	public static FirstResultFragment1 newInstance(MemberInfo mInfo, boolean isLauncher) {
		return new FirstResultFragment1(mInfo, isLauncher);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mRoot = inflater.inflate(R.layout.fragment_web, container, false);
		// Unlike the assessment steps, this screen shows the title bar, while the sliding menu
		// stays locked.
		getTitleBar().setVisibility(View.VISIBLE);
		setTitle("我的计划");
		final View pro = findViewById(R.id.pro_loading);
		WebView web = (WebView) findViewById(R.id.web);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				pro.setVisibility(View.GONE);
			}
		});
		// With no plan URL nothing loads and onPageFinished never fires, so the spinner is hidden
		// here instead.
		if (!TextUtils.isEmpty(mInfo.diabetes_plan)) {
			web.loadUrl(mInfo.diabetes_plan);
		} else {
			pro.setVisibility(View.GONE);
		}
		Button btnNext = (Button) findViewById(R.id.btn_next);
		// The shared fragment_web layout is reused, so the Next button is made visible and
		// labelled here.
		btnNext.setVisibility(View.VISIBLE);
		btnNext.setText("设定目标");
		btnNext.setOnClickListener(this);
		return mRoot;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_next) {
			toFragment(FirstTargetFragment.newInstance(mInfo, isLauncher), true, true);
		}
	}
}
