/*
 * Checks whether the default member's profile is complete enough for a health assessment and shows
 * the profile values for confirmation. The root stays hidden while a request tagged 1 runs. A
 * success with flag true fills listItem, stores the questionnaire type and reveals the list. A
 * false flag or result code 200005 asks the user to complete the profile instead, and other
 * failures report the error and leave. The use button then opens AssessQuestionFragment with the
 * stored type, and the edit button opens the member editor.
 */
package com.privano.gxy.assess;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.member.MemberCreateFragment;
import com.privano.gxy.model.AssessCheckInfo;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.chenai.util.Util;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssessCheckFragment extends BaseFragment implements
		DialogInterface.OnCancelListener, OnHttpListener, View.OnClickListener {
	
	
	// 当前问卷类型
	private int questionType;
	private ListView listView;
	private ArrayList<AssessCheckInfo> listItem = new ArrayList<AssessCheckInfo>();
	/**
	 * Reads the listItem field on every call, so replacing that list in parseAssessCheck is picked
	 * up by the next notifyDataSetChanged.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.item_assess_check, null);
			}
			TextView tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			TextView tvItem = (TextView) convertView.findViewById(R.id.tv_item);
			TextView tvValue = (TextView) convertView
					.findViewById(R.id.tv_value);
			AssessCheckInfo info = listItem.get(position);
			// Names over 15 characters become their first 12 plus "...", so a 16-character name
			// shows as 15. The stored item is changed too, so later binds see the short form.
			if (info.name.length() > 15 ){
				info.name = info.name.substring(0, 12)+"...";
			}
			tvContent.setText(info.name);
			tvValue.setText(info.value);
			// An empty items string hides the line; otherwise each "|" separator becomes a line
			// break, so "a|b" shows on two lines.
			if (TextUtils.isEmpty(info.items)) {
				tvItem.setVisibility(View.GONE);
			} else {
				tvItem.setVisibility(View.VISIBLE);
				tvItem.setText(info.items.replace("|", "\n"));
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return listItem.get(position);
		}

		@Override
		public int getCount() {
			return listItem.size();
		}
	};

	public static AssessCheckFragment newInstance() {
		return new AssessCheckFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_assess_check, container,
				false);
		// Kept hidden until a successful response with flag true reveals it, so no blank form
		// shows during loading or before the dialog.
		mRoot.setVisibility(View.GONE);
		init();
		setTitle("健康评估");
		return mRoot;
	}

	
	private void init() {
		View btnUse = findViewById(R.id.btn_to_use);
		View btnEdit = findViewById(R.id.btn_to_edit);
		btnUse.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		TextView tvMsg = new TextView(getApplicationContext());
		tvMsg.setTextSize(15);
		tvMsg.setTextColor(getResources().getColor(R.color.text_defualt));
		// The header names the default member whose profile data is listed below.
		tvMsg.setText(String.format("以下是%s的档案信息，确定使用这些数据进行评估吗？",
				UserMrg.DEFAULT_MEMBER.name));
		// Padding is 10dp on three sides and 5dp at the bottom, converted to pixels for the
		// current screen.
		int padding = Util.dip2px(getApplicationContext(), 10);
		tvMsg.setPadding(padding, padding, padding, padding / 2);
		listView = (ListView) findViewById(R.id.list_view);
		// The header is passed as not selectable, and on older platform versions headers must be
		// added before setAdapter.
		listView.addHeaderView(tvMsg, null, false);
		listView.setAdapter(mAdapter);
		requestAssessCheck();
	}

	private void toEditMember() {
		MemberCreateFragment frag = MemberCreateFragment
				.newInstance(UserMrg.DEFAULT_MEMBER.mId);
		frag.setFromEdit(true);
		toFragment(frag, true, true);
	}

	// /////////////////////////////评估检查/////////////////////////////////////////
	private void requestAssessCheck() {
		// With test data switched on, no request is sent, so the root stays hidden and
		// questionType stays 0.
		if (!ParamsConfig.IS_TEST_DATA) {
			showProDialog("请稍候...");
			PrivanoHttp request = new PrivanoHttp(getApplicationContext(),
					UrlMrg.ASSESS_CHECK);
			request.setOnHttpListener(1, this);
			request.startAsynchronous();
		}
	}

	private void parseAssessCheck(byte[] data) {
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				JSONObject obj = packet.getJSONObject("body");
				if (obj.optBoolean("flag", false)) {
					// A new list replaces the old one, so a second response does not append to
					// earlier rows.
					listItem = new ArrayList<AssessCheckInfo>();
					JSONArray array = obj.getJSONArray("list");
					// optInt yields 0 when quesType is missing; the use button forwards whatever
					// value is stored here.
					questionType = obj.optInt("quesType");
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject item = array.getJSONObject(i);
						AssessCheckInfo info = new AssessCheckInfo();
						info.name = item.optString("name");
						info.items = item.optString("items");
						info.type = item.optInt("type");
						info.value = item.optString("value");
						listItem.add(info);
					}
					mAdapter.notifyDataSetChanged();
					mRoot.setVisibility(View.VISIBLE);
				} else {
					showToEditMemberDialog();
				}
			} else if (packet.getResultCode() == 200005) {
				showToEditMemberDialog();
			} else {
				// Any other result code shows the server error and returns to the previous page.
				PrivanoHttpErrorControl.parseError(getActivity(), packet, true);
				// 返回上一页
				FragmentMrg.toBack(this);
			}
		} catch (Exception e) {
			// A parse failure only toasts; the page stays hidden, and no dialog or back navigation
			// follows.
			showToast(R.string.error);
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		// Closes the dialog before parsing, so it also closes when parsing shows a dialog or
		// navigates back.
		cancelProDialog();
		switch (what) {
		case 1:
			parseAssessCheck(data);
			break;
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		try {
			// A network failure reports the error, closes the progress dialog and leaves the page;
			// an exception here is only printed.
			PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
			cancelProDialog();
			FragmentMrg.toBack(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_to_edit:
			toEditMember();
			// Logs a different analytics event depending on whether test (visitor) data is on.
			if (ParamsConfig.IS_TEST_DATA) {
				MobclickAgent.onEvent(getActivity(), "151-isVisitor");
			} else {
				MobclickAgent.onEvent(getActivity(), "151-isLogin");
			}
			break;
		case R.id.btn_to_use:
			AssessQuestionFragment frag = AssessQuestionFragment.newInstance();
			frag.setQuestionType(questionType);
			toFragment(frag, true, true);
			break;
		}
	}

	/**
	 * 当对话框取消时触发
	 * */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Dismissing the incomplete-profile dialog without choosing a button also leaves this
		// page.
		FragmentMrg.toBack(this);
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

	private void showToEditMemberDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// The which value is compared against the button view ids btn_ok and btn_no.
				case R.id.btn_ok:
					toEditMember();
					break;
				case R.id.btn_no:
					FragmentMrg.toBack(AssessCheckFragment.this);
					break;
				}
			}
		};
		String msg = String.format("%s的资料还不完整，无法进行健康评估，请先完善资料。",
				UserMrg.DEFAULT_MEMBER.name);
		// Positive opens the member editor and negative goes back; the fragment itself handles
		// cancellation.
		new CustomDialog.Builder(getActivity()).setMessage(msg).setTitle("提示")
				.setPositiveButton("立即填写", listener)
				.setNegativeButton("暂不填写", listener)
				.setOnCancelListener(this).create().show();
	}

}
