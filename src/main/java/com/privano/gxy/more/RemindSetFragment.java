/*
 * Shows two checkboxes for message and task reminder settings and keeps them in step with the
 * server. Their behaviour depends on the global test-data flag. When the flag is off, the stored
 * settings are loaded on creation and every later change posts both values back. When it is on,
 * nothing is requested, toggles are undone and clicks lead to the login screen. Requests and
 * replies are matched by the tag passed to setOnHttpListener: 1 for loading and 2 for submitting.
 */
package com.privano.gxy.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.user.LoginFragment;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;

import org.json.JSONObject;

public class RemindSetFragment extends BaseFragment implements
		OnCheckedChangeListener, OnClickListener, OnHttpListener {

	private CheckBox checkMsg, checkRemind;

	public static RemindSetFragment newInstance() {
		RemindSetFragment fragment = new RemindSetFragment();
		return fragment;
	}

	/**
	 * Consumes the back press by opening the left menu view instead of leaving the screen.
	 */
	@Override
	public boolean onBackPress() {
		((MainActivity) getActivity()).showLeftView();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.act_remind_set,
				container, false);
		setTitle("提醒设置");
		init();
		getTitleBar().setLeftButton(R.drawable.btn_bottom_left, 0, this);
		// With test data no load request is made, so the boxes keep their layout defaults.
		if (!ParamsConfig.IS_TEST_DATA)
			requestLoadSet();
		return mRoot;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hideLeftButton();
		hideRightButton();
	}

	private void init() {
		checkMsg = (CheckBox) findViewById(R.id.check0);
		checkRemind = (CheckBox) findViewById(R.id.check1);
		// Listeners are attached here only in test mode. Otherwise the change listener is attached
		// after the load reply has set the boxes.
		if (ParamsConfig.IS_TEST_DATA) {
			checkRemind.setOnClickListener(this);
			checkMsg.setOnClickListener(this);
			checkMsg.setOnCheckedChangeListener(this);
			checkRemind.setOnCheckedChangeListener(this);
		}

	}

	private void requestLoadSet() {
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
				UrlMrg.MORE_LOAD_REMIND_SET);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
		// The dialog is closed again in onSuccess or onFailure.
		showProDialog("正在加载，请稍后....");
	}

	private void requestSetSubmit() {
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
				UrlMrg.MORE_MODIFY_REMIND_SET);
		// Both settings are always sent together as 1 or 0. For example, message checked and task
		// unchecked posts msgSet=1 and taskSet=0.
		http.setPostValueForKey("msgSet", String.valueOf(checkMsg.isChecked() ? 1
				: 0));
		http.setPostValueForKey("taskSet", String.valueOf(checkRemind
				.isChecked() ? 1 : 0));
		http.setOnHttpListener(2, this);
		http.startAsynchronous();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check0:
		case R.id.check1:
			// Reached only in test mode, since click listeners on the boxes are attached only
			// then; it opens the login screen.
			toFragment(LoginFragment.newInstance(), true, true);
			break;

		case R.id.btn_top_left:
			((MainActivity) getActivity()).toggle();
			break;
		case R.id.btn_top_right:
			if (!ParamsConfig.IS_TEST_DATA) {
				requestSetSubmit();
			} else {
				toFragment(LoginFragment.newInstance(), true, true);
			}
			break;
		}
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			// Only tag 1 is acted on; the reply to a submit closes the dialog and is otherwise
			// left alone.
			switch (what) {
			case 1:
				if (packet.getResultCode() == 0) {
					JSONObject obj = packet.getJSONObject("body");
					// The boxes are set before the change listener is attached, so filling them
					// from the server does not trigger a submit.
					checkMsg.setChecked(obj.optInt("msgSet") == 1);
					checkRemind.setChecked(obj.optInt("taskSet") == 1);
					checkMsg.setOnCheckedChangeListener(this);
					checkRemind.setOnCheckedChangeListener(this);
				} else {
					PrivanoHttpErrorControl.parseError(getActivity(), packet);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!ParamsConfig.IS_TEST_DATA) {
			requestSetSubmit();
		} else {
			// In test mode the change is undone, putting the box back to its prior state.
			buttonView.setChecked(!isChecked);
		}
	}

}
