/*
 * Moves the account to a new mobile number in two requests. btn_next asks the server to send a
 * verification code to the number typed in edtPhone, and btn_change submits that number with the
 * code. Both go through request(), which shows a progress dialog and tags the call with what 1 or
 * 2 so onSuccess can tell them apart. When the change succeeds, the locally stored login name is
 * replaced and the screen closes.
 */
package com.privano.gxy.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.widget.TitleBarView;
import com.privano.tool.UITool;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

/**
 * 修改手机号：向新号码发送验证码，凭验证码把账号的手机号改为新号码
 */
public class ChangeTelActivity extends Activity implements View.OnClickListener, OnHttpListener {

	private TextView tvPhone;
	private EditText edtPhone;
	private EditText edtCode;
	private ProgressDialog mProDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_change_tel);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.layout_top);
		titleBar.setTitle("修改手机号");
		titleBar.setLeftButton(0, R.drawable.top_menu_back, this);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		edtPhone = (EditText) findViewById(R.id.edt_phone);
		edtCode = (EditText) findViewById(R.id.edt_sms_code);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_change).setOnClickListener(this);
		tvPhone.setText("当前手机号：" + UserMrg.getLoginName(this));
	}

	@Override
	public void onClick(View v) {
		// Read on every click, the back button included, since both request branches need it.
		String phone = edtPhone.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_top_left:
			finish();
			break;
		case R.id.btn_next:
			// Only the length is checked here.
			if (phone.length() != 11) {
				UITool.showEditError(edtPhone, "请输入11位手机号");
				return;
			}
			request(UrlMrg.SEND_SMS, 1, phone, null);
			break;
		case R.id.btn_change:
			String code = edtCode.getText().toString().trim();
			if (phone.length() != 11) {
				UITool.showEditError(edtPhone, "请输入11位手机号");
			} else if (code.length() == 0) {
				UITool.showEditError(edtCode, "请输入验证码");
			} else {
				request(UrlMrg.HOST + "/user/modifyPhone", 2, phone, code);
			}
			break;
		}
	}

	/**
	 * A null code marks the send-code call, which posts type 1 instead of msgCode. The dialog kept
	 * in mProDialog is dismissed by whichever callback fires.
	 */
	private void request(String url, int what, String phone, String code) {
		mProDialog = ProgressDialog.show(this, null, "请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), url);
		http.setPostValueForKey("user_no", phone);
		if (code == null) {
			http.setPostValueForKey("type", "1");
		} else {
			http.setPostValueForKey("msgCode", code);
		}
		http.setOnHttpListener(what, this);
		http.startAsynchronous();
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		mProDialog.dismiss();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() != 0) {
				PrivanoHttpErrorControl.parseError(this, packet);
			} else if (what == 1) {
				Toast.makeText(this, packet.getResultMsg(), Toast.LENGTH_SHORT).show();
			} else {
				// what 2 is the change request; the stored login name is the number currently in
				// edtPhone.
				String phone = edtPhone.getText().toString().trim();
				UserMrg.setLoginName(getApplicationContext(), phone);
				Toast.makeText(this, "手机号已修改", Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e) {
			// A response that cannot be parsed is only logged.
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		mProDialog.dismiss();
		PrivanoHttpErrorControl.parseError(this, errorCode);
	}
}
