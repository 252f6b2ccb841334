/*
 * Lists the member's tasks; a row opens the task's detail, and its button cancels the task after a
 * confirming dialog. Request code 1 loads the list into the adapter and code 2 removes one task.
 * Both answers arrive in onSuccess, where a removal drops the cached home and reminder lists and
 * then reloads this list.
 */
package com.privano.gxy.remind;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.task.JsonListAdapter;
import com.privano.gxy.task.TaskCenterFragment;
import com.privano.gxy.task.TaskDetailFragment;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import org.json.JSONObject;

/**
 * 我的任务: the tasks the member has taken. A row opens its detail, its "取消" button cancels it,
 * the title button opens the task centre.
 */
public class MyTaskCenterFragment extends BaseFragment implements OnHttpListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView listView;
	private TextView tvNoData;
	private JsonListAdapter mAdapter;

	public static MyTaskCenterFragment newInstance() {
		return new MyTaskCenterFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_task_center, container, false);
		setTitle("我的任务");
		setRightButton("任务中心", this);
		listView = (ListView) findViewById(R.id.list_view);
		tvNoData = (TextView) findViewById(R.id.tv_no_data);
		tvNoData.setText(R.string.no_task);
		mAdapter = new JsonListAdapter(getApplicationContext(), R.layout.item_task) {
			@Override
			protected void bind(View view, int position, JSONObject obj) {
				// Status 3 shows as done and 4 as expired; any other status shows as in progress
				// with its percent, so 40 gives "进行中 40%".
				int status = obj.optInt("status");
				((TextView) view.findViewById(R.id.tv_name)).setText(obj.optString("jobName"));
				((TextView) view.findViewById(R.id.tv_value)).setText(String.format("%s 至 %s", day(obj.optString("startDt")), day(obj.optString("endDt"))));
				((TextView) view.findViewById(R.id.tv_stauts)).setText(status == 3 ? "已完成" : status == 4 ? "已过期" : String.format("进行中 %d%%", obj.optInt("percent")));
				View btnDel = view.findViewById(R.id.btn_del);
				// The row position is stored on the button because row views are reused; onClick
				// reads it back to find the task.
				btnDel.setTag(position);
				btnDel.setOnClickListener(MyTaskCenterFragment.this);
			}
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		requestList();
		return mRoot;
	}

	@Override
	public void onDestroyView() {
		// Hides the title-bar button set in onCreateView as this view goes away.
		hideRightButton();
		super.onDestroyView();
	}

	private void requestList() {
		showProDialog("请稍等...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_MINE);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
	}

	private void toCancel(final JSONObject task) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Both dialog buttons share this listener, and only R.id.btn_ok sends the request.
				if (which == R.id.btn_ok) {
					showProDialog("请稍等...");
					PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_REMOVE);
					// The task is cancelled by its memberJobId; code 2 routes the answer to the
					// removal branch of onSuccess.
					http.setPostValueForKey("memberJobId", task.optString("memberJobId"));
					http.setOnHttpListener(2, MyTaskCenterFragment.this);
					http.startAsynchronous();
				}
			}
		};
		new CustomDialog.Builder(getActivity()).setTitle("提示").setMessage("您确定取消任务“" + task.optString("jobName") + "”吗？")
				.setPositiveButton("确定", listener).setNegativeButton("取消", listener).create().show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_top_right) {
			toFragment(TaskCenterFragment.newInstance(), true, true);
		} else if (v.getId() == R.id.btn_del) {
			toCancel(mAdapter.getItem((Integer) v.getTag()));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TaskDetailFragment frag = TaskDetailFragment.newInstance();
		// The list has no header, so the position is the adapter index directly.
		frag.setTaskId(mAdapter.getItem(position).optString("memberJobId"));
		toFragment(frag, true, true);
	}

	@Override
	public void onSuccess(int what, byte[] b, boolean isFromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(b);
			if (packet.getResultCode() != 0) {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				return;
			}
			// Code 1 is the list load; any other code is treated as a finished removal.
			if (what == 1) {
				mAdapter.setRows(packet.getJSONObject("body").getJSONArray("rows"));
				tvNoData.setVisibility(mAdapter.list.isEmpty() ? View.VISIBLE : View.GONE);
			} else {
				showToast(packet.getResultMsg());
				// Clears the cached home and reminder-list responses so their next load goes to
				// the server again.
				PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.INDEX));
				PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.REMIND_LIST));
				// The list is fetched again instead of being edited locally, with a new progress
				// dialog.
				requestList();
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

	/**
	 * Cuts a date-time string to its first 10 characters; null or shorter text is returned
	 * unchanged. RemindDetailFragment uses it too.
	 */
	static String day(String dt) {
		return dt != null && dt.length() >= 10 ? dt.substring(0, 10) : dt;
	}
}
