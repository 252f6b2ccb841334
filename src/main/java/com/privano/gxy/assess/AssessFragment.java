/*
 * Entry page of the health assessment with three actions. Self-assessment opens the profile check
 * page, the doctor option sends a request at once, and the report button opens the list of past
 * reports. While sample data is shown, every button leads to the login page instead. Pages are
 * pushed onto the back stack with animation, so back returns here.
 */
package com.privano.gxy.assess;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.user.LoginFragment;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;

/**
 * 健康评估首页：自我评估（先核对档案，AssessCheckFragment）、请医生评估、查看评估报告。
 */
public class AssessFragment extends BaseFragment implements View.OnClickListener, OnHttpListener {

	public static AssessFragment newInstance() {
		return new AssessFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_assess_about, container, false);
		setTitle("健康评估");
		((TextView) findViewById(R.id.tv_msg_0)).setText("健康评估根据您的档案和问卷回答，评估您的高血压风险或血压控制情况，并给出改善建议。");
		findViewById(R.id.btn_assess_self).setOnClickListener(this);
		findViewById(R.id.btn_assess_doc).setOnClickListener(this);
		findViewById(R.id.btn_assess_list).setOnClickListener(this);
		return mRoot;
	}

	@Override
	public void onClick(View v) {
		// 体验（范例数据）状态下先去登录
		if (ParamsConfig.IS_TEST_DATA) {
			toFragment(LoginFragment.newInstance(), true, true);
			return;
		}
		switch (v.getId()) {
		case R.id.btn_assess_self:
			toFragment(AssessCheckFragment.newInstance(), true, true);
			break;
		case R.id.btn_assess_doc:
			requestDoctorAssess();
			break;
		case R.id.btn_assess_list:
			toFragment(AssessListFragment.newInstance(), true, true);
			break;
		}
	}

	/** 请医生对最近一次评估做评估 */
	private void requestDoctorAssess() {
		// This dialog is closed in both onSuccess and onFailure.
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.ASSESS_APPLY_DOC);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			// Result code 0 shows the server's own message; any other code goes to the shared
			// error handler.
			if (packet.getResultCode() == 0) {
				showToast(packet.getResultMsg());
			} else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached when the response cannot be parsed.
			showToast(R.string.error);
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}
}
