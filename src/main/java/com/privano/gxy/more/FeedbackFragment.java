/*
 * Collects a suggestion and posts it together with the contact saved through FeedbackAgent. The
 * contact is read once to label the entry and again at submit. An empty suggestion is rejected on
 * the field. A success reply thanks the user, hides the keyboard and leaves the screen, while
 * failures go to PrivanoHttpErrorControl.
 */
package com.privano.gxy.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.tool.UITool;
import com.privano.tool.UrlMrg;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

/**
 * 意见反馈：建议发送到服务器，联系方式在 FeedbackContactFragment 中填写
 */
public class FeedbackFragment extends BaseFragment implements View.OnClickListener, OnHttpListener {

	private EditText edtSuggest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_suggest, container, false);
		setTitle("意见反馈");
		edtSuggest = (EditText) findViewById(R.id.edt_suggest);
		TextView tvContact = (TextView) findViewById(R.id.umeng_fb_conversation_contact_entry);
		tvContact.setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		// Read when the view is built, so the label shows whatever contact had been saved by then.
		String contact = getContact();
		tvContact.setText(TextUtils.isEmpty(contact) ? "留下联系方式，方便我们回复您" : "联系方式：" + contact);
		return mRoot;
	}

	/** 在 FeedbackContactFragment 中保存的联系方式 */
	private String getContact() {
		UserInfo info = new FeedbackAgent(getActivity()).getUserInfo();
		// No saved user info and no contact map both give null, which the label shows as the
		// prompt text.
		if (info == null || info.getContact() == null) {
			return null;
		}
		return info.getContact().get("plain");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.umeng_fb_conversation_contact_entry:
			toFragment(new FeedbackContactFragment(), true, true);
			break;
		case R.id.btn_submit:
			// Trimmed first, so input of only spaces counts as empty and sends nothing.
			String content = edtSuggest.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				UITool.showEditError(edtSuggest, "不能为空！");
				return;
			}
			showProDialog("正在提交...");
			PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.SUGGEST);
			http.setPostValueForKey("content", content);
			// May be null when no contact was saved; the suggestion is sent anyway.
			http.setPostValueForKey("contact", getContact());
			// 1 is the only request code here, so onSuccess does not check what.
			http.setOnHttpListener(1, this);
			http.startAsynchronous();
			break;
		}
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				showToast("提交成功，感谢您的反馈！");
				closeInputMethodManager(edtSuggest.getWindowToken());
				FragmentMrg.toBack(this);
			} else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			}
		} catch (Exception e) {
			// An unparsable reply is only logged; the dialog is already closed and the screen
			// stays open.
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

	@Override
	public boolean onBackPress() {
		return false;
	}
}
