/*
 * Lists the tasks one can take from the server, optionally filtered by type, and leads through
 * IntroduceFragment to taking one. The outer fragment loads once on view creation and fills a
 * JsonListAdapter, and a tapped row's jobId is handed to IntroduceFragment. IntroduceFragment
 * loads that task's description as request 1 and takes the task as request 2 when the apply button
 * is pressed. After a successful apply, the cached home and reminder-list replies are cleared and
 * the member's task screen opens.
 */
package com.privano.gxy.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.remind.MyTaskCenterFragment;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务中心: the tasks one can take, of one kind when setType was given. A row opens the task's
 * introduction, where it is taken.
 */
public class TaskCenterFragment extends BaseFragment implements OnHttpListener, AdapterView.OnItemClickListener {

	/**
	 * Read only when the list is requested in onCreateView, so setType must be called before the
	 * view is created.
	 */
	private String type;
	private ListView listView;
	private TextView tvNoData;
	private JsonListAdapter mAdapter;

	public static TaskCenterFragment newInstance() {
		return new TaskCenterFragment();
	}

	/** The kind of task shown (jobCenterType); null or empty shows all. */
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_task_center, container, false);
		setTitle("任务中心");
		listView = (ListView) findViewById(R.id.list_view);
		tvNoData = (TextView) findViewById(R.id.tv_no_data);
		mAdapter = new JsonListAdapter(getApplicationContext(), R.layout.item_task_center) {
			@Override
			protected void bind(View view, int position, JSONObject obj) {
				((TextView) view.findViewById(R.id.task_name)).setText(obj.optString("jobName"));
				((TextView) view.findViewById(R.id.task_detail)).setText(obj.optString("caption"));
				((TextView) view.findViewById(R.id.task_use)).setText(String.format("%d天  已有%d人参加", obj.optInt("days"), obj.optInt("useNum")));
				// An isGet of 1 shows the task_new marker; any other value hides it, which also
				// clears the marker on a recycled row.
				view.findViewById(R.id.task_new).setVisibility(obj.optInt("isGet") == 1 ? View.VISIBLE : View.GONE);
			}
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		requestJobList();
		return mRoot;
	}

	private void requestJobList() {
		showProDialog("请稍等...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_CENTER);
		// Without a type, the request carries no type key at all rather than an empty one.
		if (!TextUtils.isEmpty(type)) {
			http.setPostValueForKey("type", type);
		}
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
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
			mAdapter.setRows(packet.getJSONObject("body").getJSONArray("rows"));
			// The empty-list message shows only after a successful reply that has no rows.
			tvNoData.setVisibility(mAdapter.list.isEmpty() ? View.VISIBLE : View.GONE);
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This list has no header, so the click position is the adapter index as it stands.
		toFragment(IntroduceFragment.newInstance(mAdapter.list.get(position).optString("jobId")), true, true);
	}

	/**
	 * 任务介绍: what a task asks day by day; "参加任务" takes it.
	 */
	public static class IntroduceFragment extends BaseFragment implements OnHttpListener, View.OnClickListener {

		/**
		 * Set only through newInstance; it keys both the load request and the apply request.
		 */
		private String jobId;
		private View btnApply;

		public static IntroduceFragment newInstance(String jobId) {
			IntroduceFragment frag = new IntroduceFragment();
			frag.jobId = jobId;
			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mRoot = inflater.inflate(R.layout.fragment_task_introduce, container, false);
			setTitle("任务介绍");
			btnApply = findViewById(R.id.btn_apply);
			btnApply.setOnClickListener(this);
			// Hidden until the description arrives, so the task cannot be applied for before the
			// reply says whether it is already taken.
			btnApply.setVisibility(View.GONE);
			showProDialog("请稍等...");
			PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_INTRODUCE);
			http.setPostValueForKey("jobId", jobId);
			http.setOnHttpListener(1, this);
			http.startAsynchronous();
			return mRoot;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_apply) {
				showProDialog("请稍等...");
				PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_APPLY);
				http.setPostValueForKey("jobId", jobId);
				http.setOnHttpListener(2, this);
				http.startAsynchronous();
			}
		}

		@Override
		public void onSuccess(int what, byte[] b, boolean isFromCache) {
			cancelProDialog();
			try {
				PrivanoPacket packet = PrivanoPacket.fromJsonString(b);
				// On an error reply the page and the button stay as they were.
				if (packet.getResultCode() != 0) {
					PrivanoHttpErrorControl.parseError(getActivity(), packet);
					return;
				}
				if (what == 1) {
					JSONObject body = packet.getJSONObject("body");
					((TextView) findViewById(R.id.tv_name)).setText(body.optString("jobName"));
					((TextView) findViewById(R.id.tv_decs)).setText(body.optString("caption"));
					((TextView) findViewById(R.id.tv_apply_count)).setText(String.format("为期%d天，已有%d人参加", body.optInt("days"), body.optInt("useNum")));
					((TextView) findViewById(R.id.tv_suggest)).setText(body.optString("suggest"));
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_content);
					// Cleared before adding, so a repeated load does not stack the items.
					layout.removeAllViews();
					JSONArray items = body.getJSONArray("list");
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						TextView tv = new TextView(getActivity());
						tv.setTextColor(0xff333333);
						tv.setPadding(0, 8, 0, 8);
						// Each line reads jobTime, two spaces, title, a full-width colon and then
						// caption.
						tv.setText(String.format("%s  %s：%s", item.optString("jobTime"), item.optString("title"), item.optString("caption")));
						layout.addView(tv);
					}
					// An isGet of 1 hides the button; any other value shows it.
					btnApply.setVisibility(body.optInt("isGet") == 1 ? View.GONE : View.VISIBLE);
				} else {
					showToast(packet.getResultMsg());
					// The home and the task list show the new task at once.
					PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.INDEX));
					PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.REMIND_LIST));
					// Opens the member's own task list in place of this introduction.
					toFragment(MyTaskCenterFragment.newInstance(), true, true);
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
	}
}
