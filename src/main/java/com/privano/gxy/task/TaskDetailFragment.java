/*
 * Shows one taken task and lets the member change its daily reminder or mark it done, each through
 * a server request keyed by taskId. Request 1 loads the detail, 2 completes the task and 3 changes
 * the reminder. Every success other than 1 clears the cached home and reminder-list replies and
 * reloads the detail, so the screen always ends on the server's state. showDetail stores jobId and
 * remindTime from the reply, and the complete and time-picker steps read them later.
 */
package com.privano.gxy.task;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.TaskItemInfo;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * One task the member has taken (setTaskId = memberJobId): its items, its progress, its daily
 * reminder, and "完成任务".
 */
public class TaskDetailFragment extends BaseFragment implements OnHttpListener, View.OnClickListener {

	private String taskId;
	/**
	 * Set from the last detail reply, and still null before one arrives.
	 */
	private String jobId;
	/**
	 * Used when the reply has no remindTime and as the picker's starting time. It must stay in
	 * HH:mm form, because the picker splits it at ':' and parses both parts.
	 */
	private String remindTime = "20:00";
	private CheckBox checkRemind;
	private TextView tvSetTime;
	private View btnComplete;

	public static TaskDetailFragment newInstance() {
		return new TaskDetailFragment();
	}

	public void setTaskId(String id) {
		taskId = id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_task_detail, container, false);
		setTitle("任务详情");
		checkRemind = (CheckBox) findViewById(R.id.check0);
		tvSetTime = (TextView) findViewById(R.id.tv_settime);
		btnComplete = findViewById(R.id.btn_complete);
		btnComplete.setOnClickListener(this);
		findViewById(R.id.btn_settime).setOnClickListener(this);
		checkRemind.setOnClickListener(this);
		requestDetail();
		return mRoot;
	}

	private void requestDetail() {
		showProDialog("请稍等...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_DETAIL);
		http.setPostValueForKey("memberJobId", taskId);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
	}

	private void requestRemind(boolean on, String time) {
		showProDialog("请稍等...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_MODIFY);
		http.setPostValueForKey("memberJobId", taskId);
		http.setPostValueForKey("isRemind", on ? "1" : "0");
		http.setPostValueForKey("remindTime", time);
		http.setOnHttpListener(3, this);
		http.startAsynchronous();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_complete:
			// The complete request is sent only from the dialog's listener, after the member
			// answers the prompt below.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (which == R.id.btn_ok) {
						showProDialog("请稍等...");
						PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_COMPLETE);
						// The task key goes out as memberTaskId here, while the detail and
						// reminder requests send it as memberJobId.
						http.setPostValueForKey("memberTaskId", taskId);
						http.setPostValueForKey("vhActionId", jobId);
						http.setOnHttpListener(2, TaskDetailFragment.this);
						http.startAsynchronous();
					}
				}
			};
			new CustomDialog.Builder(getActivity()).setTitle("提示").setMessage("您确定完成该任务吗？完成后将不再提醒。")
					.setPositiveButton("确定", listener).setNegativeButton("取消", listener).create().show();
			break;
		case R.id.btn_settime:
			// The picker opens in 24-hour mode at the stored time, e.g. 20:00 opens at hour 20,
			// minute 0.
			String[] hm = remindTime.split(":");
			new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Picking a time always turns the reminder on; hour 8 and minute 5 become
					// 08:05.
					requestRemind(true, String.format("%02d:%02d", hourOfDay, minute));
				}
			}, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]), true).show();
			break;
		case R.id.check0:
			// The click has already toggled the box, so isChecked is the state being asked for,
			// and it is sent with the current time.
			requestRemind(checkRemind.isChecked(), remindTime);
			break;
		}
	}

	@Override
	public void onSuccess(int what, byte[] b, boolean isFromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(b);
			if (packet.getResultCode() != 0) {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				// Flipping the box back undoes the toggle made by the click that sent this change.
				if (what == 3) {
					checkRemind.setChecked(!checkRemind.isChecked());
				}
				return;
			}
			if (what == 1) {
				showDetail(packet.getJSONObject("body"));
			} else {
				showToast(packet.getResultMsg());
				// The home and the task list re-read the task.
				PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.INDEX));
				PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.REMIND_LIST));
				requestDetail();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDetail(JSONObject body) throws Exception {
		jobId = body.optString("jobId");
		// Keeps the earlier value when the reply has no remindTime.
		remindTime = body.optString("remindTime", remindTime);
		// Status 3 reads as done, 4 as expired and any other value as in progress. Each date below
		// shows only the part before its first space.
		int status = body.optInt("status");
		((TextView) findViewById(R.id.tv_name)).setText(body.optString("jobName"));
		((TextView) findViewById(R.id.tv_decs)).setText(body.optString("caption"));
		((TextView) findViewById(R.id.tv_time)).setText(String.format("%s 至 %s", body.optString("startDt").split(" ")[0], body.optString("endDt").split(" ")[0]));
		((TextView) findViewById(R.id.tv_stauts)).setText(status == 3 ? "已完成" : status == 4 ? "已过期" : "进行中");
		((ProgressBar) findViewById(R.id.pro_percent)).setProgress(body.optInt("percent"));
		((TextView) findViewById(R.id.tv_percent)).setText(body.optInt("percent") + "%");
		checkRemind.setChecked(body.optInt("isRemind") == 1);
		tvSetTime.setText(body.optInt("isRemind") == 1 ? "每天 " + remindTime + " 提醒" : "不提醒");
		// A finished task hides its complete button.
		btnComplete.setVisibility(status == 3 ? View.GONE : View.VISIBLE);

		JSONArray list = body.getJSONArray("list");
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_content);
		// The rows are rebuilt on every load, so the old ones are removed first.
		layout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			TaskItemInfo item = new TaskItemInfo();
			item.title = obj.optString("title");
			item.detailInfo = obj.optString("datailInfo");
			item.jobTime = obj.optString("jobTime");
			item.remindTime = obj.optString("remindTime");
			View row = inflater.inflate(R.layout.item_task_detail, layout, false);
			((TextView) row.findViewById(R.id.tv_content)).setText(item.title);
			((TextView) row.findViewById(R.id.tv_value)).setText(item.jobTime + "  " + item.remindTime);
			((TextView) row.findViewById(R.id.tv_decs)).setText(item.detailInfo);
			layout.addView(row);
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}
}
