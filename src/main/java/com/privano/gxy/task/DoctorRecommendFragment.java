/*
 * Fetches the doctor-suggested tasks once, when the view is created, and shows them through a
 * JsonListAdapter. The list sits under a non-selectable header whose text states how many tasks
 * there are. Tapping a row opens that task's introduction. ListView positions include the header,
 * so the click handler maps them back to adapter indexes.
 */
package com.privano.gxy.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.tool.UrlMrg;

import org.json.JSONObject;

/**
 * 医生建议: the tasks suggested for the member; a row opens the task's introduction, where it is
 * taken.
 */
public class DoctorRecommendFragment extends BaseFragment implements OnHttpListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private TextView tvHeader;
	private JsonListAdapter mAdapter;

	public static DoctorRecommendFragment newInstance() {
		return new DoctorRecommendFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragemnt_doctor_recommend, container, false);
		setTitle("医生建议");
		listView = (ListView) findViewById(R.id.lv_doctor_recommend);
		View header = inflater.inflate(R.layout.item_doctor_recommend_header, listView, false);
		tvHeader = (TextView) header.findViewById(R.id.tv_content);
		// Passing false makes the header unselectable, so taps on it never reach onItemClick and
		// the shifted position there never goes negative.
		listView.addHeaderView(header, null, false);
		// bind sets all three text views on every call, which a recycled row needs in order to
		// drop its previous task's values.
		mAdapter = new JsonListAdapter(getApplicationContext(), R.layout.item_doctor_recommend) {
			@Override
			protected void bind(View view, int position, JSONObject obj) {
				((TextView) view.findViewById(R.id.tv_name)).setText(obj.optString("jobName"));
				((TextView) view.findViewById(R.id.tv_decs)).setText(obj.optString("suggest"));
				((TextView) view.findViewById(R.id.tv_doc_name)).setText(obj.optString("doctor"));
			}
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		showProDialog("请稍等...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.RECOMMEND_TASK_LIST);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
		return mRoot;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header counts as position 0.
		JSONObject obj = mAdapter.getItem(position - listView.getHeaderViewsCount());
		// Only jobId is passed to the introduction; the row's other fields are not.
		toFragment(TaskCenterFragment.IntroduceFragment.newInstance(obj.optString("jobId")), true, true);
	}

	@Override
	public void onSuccess(int what, byte[] b, boolean isFromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(b);
			// An error reply leaves the previous rows and header text in place.
			if (packet.getResultCode() != 0) {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				return;
			}
			mAdapter.setRows(packet.getJSONObject("body").getJSONArray("rows"));
			// With 3 rows the header reads 根据您的情况，医生建议您参加以下3项任务：; with no rows it shows the
			// keep-going message.
			int n = mAdapter.getCount();
			tvHeader.setText(n == 0 ? "暂时没有新的建议，请坚持完成您的任务。" : String.format("根据您的情况，医生建议您参加以下%d项任务：", n));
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
