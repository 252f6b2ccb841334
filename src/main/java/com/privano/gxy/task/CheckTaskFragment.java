/*
 * Loads the check plan from the server and builds one editable row per entry in layout_content.
 * The title-bar save button posts every row's edited value back, and the list is then reloaded.
 * mList and mEdits are parallel lists filled in the same loop, so index i of one always belongs to
 * index i of the other, and the save loop depends on that. Request code 1 marks the load and 2 the
 * save, and onSuccess branches on that code. The introduce layout is reused here with its apply
 * button hidden.
 */
package com.privano.gxy.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.TaskCheckInfo;

import com.privano.tool.UrlMrg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 自我监测计划: how often each measurement or check is due; the values are edited in place and
 * saved with "保存".
 */
public class CheckTaskFragment extends BaseFragment implements OnHttpListener, View.OnClickListener {

	/**
	 * Filled together with mEdits and cleared together with it before each rebuild.
	 */
	private final List<TaskCheckInfo> mList = new ArrayList<TaskCheckInfo>();
	private final List<EditText> mEdits = new ArrayList<EditText>();
	private LinearLayout layoutContent;

	public static CheckTaskFragment newInstance() {
		return new CheckTaskFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_task_introduce, container, false);
		setTitle("自我监测计划");
		setRightButton("保存", this);
		layoutContent = (LinearLayout) findViewById(R.id.layout_content);
		findViewById(R.id.btn_apply).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_name)).setText("检查安排");
		((TextView) findViewById(R.id.tv_decs)).setText("按计划定期测量和复查，有助于掌握病情");
		requestLoad();
		return mRoot;
	}

	@Override
	public void onDestroyView() {
		// Removes the save button that onCreateView added to the shared title bar, so other
		// screens do not show it.
		hideRightButton();
		super.onDestroyView();
	}

	private void requestLoad() {
		showProDialog("请稍等...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_CHECK_LOAD);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.btn_top_right) {
			return;
		}
		try {
			// Each entry becomes an object with cfgId and the trimmed box text as time; an empty
			// box sends an empty string. The whole array goes out as one JSON string under
			// paramStr.
			JSONArray array = new JSONArray();
			for (int i = 0; i < mList.size(); i++) {
				JSONObject obj = new JSONObject();
				obj.put("cfgId", mList.get(i).cfgId);
				obj.put("time", mEdits.get(i).getText().toString().trim());
				array.put(obj);
			}
			showProDialog("请稍等...");
			PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_CHECK_MODIFY);
			http.setPostValueForKey("paramStr", array.toString());
			http.setOnHttpListener(2, this);
			http.startAsynchronous();
		} catch (Exception e) {
			// A JSON failure lands here before the dialog or the request, so nothing is sent.
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(int what, byte[] b, boolean isFromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(b);
			// An error reply leaves the current rows and edits as they were.
			if (packet.getResultCode() != 0) {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				return;
			}
			// After a save the list is read again, so the rows show what the server kept.
			if (what == 2) {
				showToast(packet.getResultMsg());
				requestLoad();
				return;
			}
			JSONArray list = packet.getJSONObject("body").getJSONArray("list");
			// All three are cleared before the loop, so a reload neither duplicates rows nor
			// shifts the pairing between mList and mEdits.
			mList.clear();
			mEdits.clear();
			layoutContent.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				// The opt calls read missing keys as empty strings or 0, so a sparse entry still
				// gets a row.
				TaskCheckInfo info = new TaskCheckInfo();
				info.title = obj.optString("title");
				info.code = obj.optString("code");
				info.cfgId = obj.optString("cfgId");
				info.time = obj.optString("time");
				info.type = obj.optInt("type");
				info.rateType = obj.optInt("rateType");
				info.rateMemo = obj.optString("rateMemo");
				info.memo = obj.optString("memo");
				mList.add(info);
				View row = inflater.inflate(R.layout.item_layout, layoutContent, false);
				((TextView) row.findViewById(R.id.tv_name)).setText(info.title);
				EditText edt = (EditText) row.findViewById(R.id.edt_value);
				edt.setText(info.time);
				edt.setTag(info.code);
				mEdits.add(edt);
				// Type 1 counts in days between two checks, type 2 in times.
				((TextView) row.findViewById(R.id.tv_decs)).setText(info.rateType == 1 ? info.memo : "");
				((TextView) row.findViewById(R.id.tv_content)).setText(info.rateMemo);
				layoutContent.addView(row);
			}
		} catch (Exception e) {
			// A malformed body stops the loop, and the rows built before it stay shown, still
			// paired.
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}
}
