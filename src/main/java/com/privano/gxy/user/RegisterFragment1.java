/*
 * Sign-up or password reset in three steps, all in one fragment. Step 1 sends an SMS code to the
 * phone, step 2 checks the code and step 3 posts the password; each success moves on to the next
 * step. mStep decides both which layout showStep inflates into the fixed FrameLayout and what
 * onClick does, and loadFinished advances it according to the request's what code. Back steps down
 * until step 1. After the final submit the fragment pops itself and hands the phone and password
 * to the LoginFragment below.
 */
package com.privano.gxy.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.http.KWHttpRequest;
import com.privano.tool.UITool;
import com.privano.tool.UrlMrg;

import org.chenai.util.MD5Util;
import org.chenai.util.StringUtil;
import org.chenai.util.Util;

/**
 * 注册 / 找回密码：1.输入手机号（发送短信验证码） 2.输入验证码 3.设置密码。
 * 完成后回到登录页并填好手机号和密码。
 */
public class RegisterFragment1 extends BaseFragment implements View.OnClickListener,
		KWHttpRequest.KwHttpRequestListener {
	/**
	 * Request ids passed to setListener and echoed to loadFinished, which uses them to pick the
	 * next step.
	 */
	private static final int WHAT_SEND_SMS = 1;
	private static final int WHAT_CHECK_SMS = 2;
	private static final int WHAT_SUBMIT = 3;

	private String strPhone;
	private boolean isResetPwd;
	private String strSmsCode;
	private String strPwd;
	/**
	 * 0 until the first draw. Because it is a field, a rebuilt view returns to the same step.
	 */
	private int mStep;
	private FrameLayout mContent;

	public static RegisterFragment1 newInstance(String phone, boolean isResetPwd) {
		RegisterFragment1 fragment = new RegisterFragment1();
		fragment.strPhone = phone;
		fragment.isResetPwd = isResetPwd;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This container stays in place, and each step's layout is swapped inside it.
		mContent = new FrameLayout(getActivity());
		setTitle(isResetPwd ? "找回密码" : getString(R.string.regist));
		// A new fragment starts at step 1, and a rebuilt view keeps its current step.
		showStep(mStep == 0 ? 1 : mStep);
		return mContent;
	}

	private void showStep(int step) {
		mStep = step;
		mContent.removeAllViews();
		int layout = step == 1 ? R.layout.fragment_regest_1
				: step == 2 ? R.layout.fragment_regest_2 : R.layout.fragment_regest_3;
		mRoot = LayoutInflater.from(getActivity()).inflate(layout, mContent, false);
		mContent.addView(mRoot);
		// The step labels come from the layout; only the third label differs for a reset.
		if (isResetPwd) {
			((TextView) findViewById(R.id.tv_regest_step3)).setText("3.重置密码");
		}
		switch (step) {
		case 1:
			((EditText) findViewById(R.id.edt_phone)).setText(strPhone);
			findViewById(R.id.btn_next).setOnClickListener(this);
			break;
		case 2:
			((TextView) findViewById(R.id.tv_phone)).setText("验证码已通过短信发送至 " + strPhone);
			findViewById(R.id.btn_next).setOnClickListener(this);
			break;
		default:
			findViewById(R.id.btn_submit).setOnClickListener(this);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (mStep) {
		case 1:
			EditText edtPhone = (EditText) findViewById(R.id.edt_phone);
			if (!UITool.checkNotEmpty(edtPhone)) {
				break;
			}
			if (!StringUtil.isPhoneNum(edtPhone.getText().toString())) {
				UITool.showEditError(edtPhone, "请输入正确的手机号");
				break;
			}
			strPhone = edtPhone.getText().toString();
			showProDialog("正在发送验证码...");
			PrivanoHttp send = new PrivanoHttp(getApplicationContext(), UrlMrg.SEND_SMS);
			send.setPostValueForKey("user_no", strPhone);
			// "2" for a reset and "1" for a sign-up, so the code is requested for the right flow.
			send.setPostValueForKey("type", isResetPwd ? "2" : "1");
			send.setListener(WHAT_SEND_SMS, this);
			send.startAsynchronous();
			break;
		case 2:
			EditText edtCode = (EditText) findViewById(R.id.edt_sms_code);
			if (!UITool.checkNotEmpty(edtCode)) {
				break;
			}
			// Kept trimmed so that it can be sent again with the step-3 submit.
			strSmsCode = edtCode.getText().toString().trim();
			showProDialog("正在验证...");
			PrivanoHttp check = new PrivanoHttp(getApplicationContext(), UrlMrg.CHECK_SMS);
			check.setPostValueForKey("user_no", strPhone);
			check.setPostValueForKey("msgCode", strSmsCode);
			check.setListener(WHAT_CHECK_SMS, this);
			check.startAsynchronous();
			break;
		default:
			EditText edtPwd = (EditText) findViewById(R.id.edt_pwd);
			EditText edtRepeat = (EditText) findViewById(R.id.edt_pwd_repeat);
			if (!UITool.checkNotEmpty(edtPwd, edtRepeat)) {
				break;
			}
			if (!edtPwd.getText().toString().equals(edtRepeat.getText().toString())) {
				UITool.showEditError(edtRepeat, "两次输入的密码不一致");
				break;
			}
			strPwd = edtPwd.getText().toString();
			showProDialog("正在提交...");
			PrivanoHttp submit = new PrivanoHttp(getApplicationContext(),
					isResetPwd ? UrlMrg.RESET_PWD : UrlMrg.REGISTER);
			// loadFrom is the UMENG_CHANNEL meta-data value read through Util.getMetaData.
			submit.setPostValueForKey("loadFrom", Util.getMetaData(getApplicationContext(), "UMENG_CHANNEL", null));
			submit.setPostValueForKey("user_no", strPhone);
			submit.setPostValueForKey("msgCode", strSmsCode);
			// Only the MD5 hash of the password is posted; strPwd keeps the plain text for the
			// login page.
			submit.setPostValueForKey("user_pwd", MD5Util.getMD5String(strPwd));
			submit.setPostValueForKey("user_type", "2");
			submit.setListener(WHAT_SUBMIT, this);
			submit.startAsynchronous();
			break;
		}
	}

	@Override
	public void loadFinished(int what, byte[] data) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			// A non-zero result shows the server message and leaves the step unchanged, so the
			// user can correct the input and retry.
			if (packet.getResultCode() != 0) {
				showToast(packet.getResultMsg());
				return;
			}
			switch (what) {
			case WHAT_SEND_SMS:
				showStep(2);
				break;
			case WHAT_CHECK_SMS:
				showStep(3);
				break;
			case WHAT_SUBMIT:
				showToast(packet.getResultMsg());
				// The message is shown first, because toLogin pops this fragment.
				toLogin();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 回到登录页，填好手机号和密码 */
	private void toLogin() {
		FragmentManager fm = getFragmentManager();
		// popBackStackImmediate runs the pop now, so findFragmentById below already sees the
		// fragment that was under this one.
		fm.popBackStackImmediate();
		Fragment f = fm.findFragmentById(R.id.frame_center);
		// The fields are filled only if that fragment is a LoginFragment with a view; otherwise
		// nothing is passed on.
		if (f instanceof LoginFragment && f.getView() != null) {
			((LoginFragment) f).setValue(strPhone, strPwd);
		}
	}

	@Override
	public void loadFailed(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

	@Override
	public boolean onBackPress() {
		// Back from step 2 or 3 redraws the previous step and consumes the press; from step 1 it
		// returns false and leaves the press to the caller.
		if (mStep > 1) {
			showStep(mStep - 1);
			return true;
		}
		return false;
	}
}
