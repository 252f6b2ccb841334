/*
 * Shows the member's assessment history and a single report in the same layout, switching between
 * the list and layoutReport. With a report id set the report loads directly; otherwise the list is
 * requested. Both requests share onSuccess, split by WHAT_LIST and WHAT_REPORT. reportId also
 * marks how the report was reached: while it is set, the back key leaves the page instead of
 * returning to the list.
 */
package com.privano.gxy.assess;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.AssessInfo;
import com.privano.tool.UrlMrg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评估报告：当前成员的评估列表（布局 fragment_assess_report 的 lv_task），点一项显示该次报告（layout_report）。
 * setReportId 后打开时直接显示那一份报告。
 */
public class AssessListFragment extends BaseFragment implements View.OnClickListener, OnHttpListener,
		AdapterView.OnItemClickListener {
	/**
	 * Request tags given to setOnHttpListener and matched in onSuccess.
	 */
	private static final int WHAT_LIST = 1, WHAT_REPORT = 2;

	/**
	 * Replaced as a whole on each list response; the adapter reads this field on every call, so it
	 * sees the new list.
	 */
	private ArrayList<AssessInfo> listItems = new ArrayList<AssessInfo>();
	private ListView listView;
	private View layoutReport, proLoading;
	private TextView tvEmpty;
	/**
	 * Set before the view is created; cleared when btn_complete is tapped.
	 */
	private String reportId;

	public static AssessListFragment newInstance() {
		return new AssessListFragment();
	}

	/** 打开时显示的报告 */
	public void setReportId(String iid) {
		reportId = iid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_assess_report, container, false);
		setTitle("评估报告");
		listView = (ListView) findViewById(R.id.lv_task);
		layoutReport = findViewById(R.id.layout_report);
		proLoading = findViewById(R.id.pro_loading);
		tvEmpty = (TextView) findViewById(R.id.tv_msg);
		findViewById(R.id.btn_complete).setOnClickListener(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		if (TextUtils.isEmpty(reportId)) {
			requestList();
		} else {
			requestReport(reportId);
		}
		return mRoot;
	}

	/**
	 * Switches to list mode at once; the old rows stay until the response replaces them.
	 */
	private void requestList() {
		layoutReport.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		proLoading.setVisibility(View.VISIBLE);
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.ASSESS_LIST);
		http.setOnHttpListener(WHAT_LIST, this);
		http.startAsynchronous();
	}

	/**
	 * The current view stays until the response arrives; showReport then hides the list.
	 */
	private void requestReport(String iid) {
		proLoading.setVisibility(View.VISIBLE);
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.ASSESS_REPORT);
		http.setPostValueForKey("assessmentId", iid);
		http.setOnHttpListener(WHAT_REPORT, this);
		http.startAsynchronous();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_complete) {
			// 看完报告回到列表
			reportId = null;
			requestList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		requestReport(listItems.get(position).iid);
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		proLoading.setVisibility(View.GONE);
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() != 0) {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				return;
			}
			if (what == WHAT_LIST) {
				// A body without list throws and ends in the error toast below. Fields missing
				// from an item fall back to an empty string or 0.
				JSONArray array = packet.getJSONObject("body").getJSONArray("list");
				ArrayList<AssessInfo> list = new ArrayList<AssessInfo>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					AssessInfo info = new AssessInfo();
					info.iid = obj.optString("iid");
					info.date = obj.optString("date");
					info.time = obj.optString("time");
					info.type = obj.optInt("type");
					info.url = obj.optString("url");
					list.add(info);
				}
				listItems = list;
				mAdapter.notifyDataSetChanged();
				// The empty-state text shows only when a loaded list has no entries.
				tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			} else {
				showReport(packet.getJSONObject("body"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}
	}

	private void showReport(JSONObject body) {
		listView.setVisibility(View.GONE);
		tvEmpty.setVisibility(View.GONE);
		layoutReport.setVisibility(View.VISIBLE);
		((TextView) layoutReport.findViewById(R.id.tv_time)).setText(body.optString("date") + " " + body.optString("time"));
		((TextView) layoutReport.findViewById(R.id.tv_score)).setText(body.optInt("type") + "分");
		((TextView) layoutReport.findViewById(R.id.tv_title)).setText(body.optString("level"));
		((TextView) layoutReport.findViewById(R.id.tv_content)).setText(body.optString("content"));
	}

	@Override
	public void onFailure(int what, int errorCode) {
		proLoading.setVisibility(View.GONE);
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

	/**
	 * Back returns to the list only when a report is visible, a list was loaded before, and
	 * reportId is null. A report opened through setReportId keeps reportId set, so the key falls
	 * through to the normal back stack.
	 */
	@Override
	public boolean onBackPress() {
		// 从列表打开的报告，返回键回到列表
		if (layoutReport.getVisibility() == View.VISIBLE && !listItems.isEmpty() && reportId == null) {
			requestList();
			return true;
		}
		return false;
	}

	/**
	 * Holds no copy of its own; assigning listItems and calling notifyDataSetChanged is enough to
	 * refresh.
	 */
	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable key, so positions serve as ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; both texts are rewritten every time, so no old values
			// remain.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_report, null);
			}
			AssessInfo info = listItems.get(position);
			((TextView) convertView.findViewById(R.id.tv_time)).setText(info.date + " " + info.time);
			((TextView) convertView.findViewById(R.id.tv_score)).setText(info.type + "分");
			return convertView;
		}
	};
}
