/*
 * Password change. The submit button checks that all three boxes are filled and that the two new
 * entries match, then posts the old and new passwords as MD5 hashes to UrlMrg.MODIFY_PWD. On
 * success it saves the new plain password through UserMrg, shows the server message and goes back.
 */
package com.privano.gxy.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.tool.UITool;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import org.chenai.util.MD5Util;

/**
 * 修改密码
 */
public class ChangePwdFragment extends BaseFragment implements View.OnClickListener, OnHttpListener {
	private EditText edtOld;
	private EditText edtNew;
	private EditText edtRepeat;
	/**
	 * Kept from the click so that onSuccess saves the password that was sent, even if the box is
	 * edited while the request runs.
	 */
	private String strNewPwd;

	public static ChangePwdFragment newInstance() {
		ChangePwdFragment fragment = new ChangePwdFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_change_pwd, container, false);
		setTitle("修改密码");
		edtOld = (EditText) findViewById(R.id.edt_pwd_old);
		edtNew = (EditText) findViewById(R.id.edt_pwd_new);
		edtRepeat = (EditText) findViewById(R.id.edt_pwd_repeat);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		return mRoot;
	}

	@Override
	public void onClick(View v) {
		// Stops before any request when a box is empty.
		if (!UITool.checkNotEmpty(edtOld, edtNew, edtRepeat)) {
			return;
		}
		// Plain-text comparison before hashing; the error is shown on the repeat box.
		if (!edtNew.getText().toString().equals(edtRepeat.getText().toString())) {
			UITool.showEditError(edtRepeat, "两次输入的密码不一致");
			return;
		}
		strNewPwd = edtNew.getText().toString();
		showProDialog("正在提交...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.MODIFY_PWD);
		http.setPostValueForKey("oldPassword", MD5Util.getMD5String(edtOld.getText().toString()));
		http.setPostValueForKey("newPassword", MD5Util.getMD5String(strNewPwd));
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean isFromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				// 自动登录用保存的密码
				UserMrg.setLoginPwd(getApplicationContext(), strNewPwd);
				showToast(packet.getResultMsg());
				closeInputMethodManager(edtRepeat.getWindowToken());
				// Only a zero result code leaves the page; any other code keeps it open with the
				// error shown, so the user can retry.
				FragmentMrg.toBack(this);
			} else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			}
		} catch (Exception e) {
			// A malformed reply is only printed, and the page stays open once the dialog has
			// closed.
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}
}
