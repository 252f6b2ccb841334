/*
 * Lists every daily health record the server returns, either all items per day or the single item
 * chosen by type. Rows are JSON objects kept in the adapter's list. valueOf reads one item's value
 * out of a row, both for this table and for RecordCalendarFragment. For a single item, the header
 * counts the days at each value and shows their share of the listed days.
 */
package com.privano.gxy.record;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.task.JsonListAdapter;
import com.privano.tool.UrlMrg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * 健康日志表格: the daily records, newest first. Type 0 shows every item of each day; types 1-6
 * show one item, headed by how often it was short, on target and over.
 */
public class RecordTableFragment1 extends BaseFragment implements OnHttpListener {

	/** Names of the record items by code; 0 is the whole table. */
	static final String[] NAMES = { "全部数据", "饮食", "运动", "睡眠", "体重", "服药", "情绪" };
	/** What an item's value (0-2) means. */
	static final String[] VALUES = { "不足", "达标", "超量" };

	/**
	 * 0 means the whole table; 1-6 is an item code. The value also indexes NAMES for the title, so
	 * 3 gives "睡眠日志".
	 */
	private int type;
	private ListView listView;
	private View headView;
	private JsonListAdapter mAdapter;
	/**
	 * Indexed by item code; tv_value0 holds the date column.
	 */
	private static final int[] VALUE_IDS = { R.id.tv_value0, R.id.tv_value1, R.id.tv_value2, R.id.tv_value3, R.id.tv_value4, R.id.tv_value5,
			R.id.tv_value6 };

	public static RecordTableFragment1 newInstance(int type) {
		RecordTableFragment1 frag = new RecordTableFragment1();
		frag.type = type;
		return frag;
	}

	/** The value of item code in a record row, or -1 when that day has none. */
	static int valueOf(JSONObject row, int code) {
		// A row without a "list" array gives -1; when several items share a code, the first one
		// wins.
		JSONArray list = row.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if (item.optInt("code") == code) {
				return item.optInt("value");
			}
		}
		return -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_record_table1, container, false);
		setTitle(type == 0 ? NAMES[0] : NAMES[type] + "日志");
		listView = (ListView) findViewById(R.id.list_view);
		headView = inflater.inflate(type == 0 ? R.layout.item_record_table_head : R.layout.item_record_table_head1, listView, false);
		// The header is added as not selectable, so it takes no taps.
		listView.addHeaderView(headView, null, false);
		mAdapter = new JsonListAdapter(getApplicationContext(), type == 0 ? R.layout.item_record_table0 : R.layout.item_record_table1) {
			@Override
			protected void bind(View view, int position, JSONObject row) {
				((TextView) view.findViewById(R.id.tv_value0)).setText(row.optString("recordDate"));
				if (type == 0) {
					for (int code = 1; code < NAMES.length; code++) {
						int value = valueOf(row, code);
						((TextView) view.findViewById(VALUE_IDS[code])).setText(value < 0 ? "-" : VALUES[value]);
					}
				} else {
					((TextView) view.findViewById(R.id.tv_value1)).setText(VALUES[valueOf(row, type)]);
				}
			}
		};
		listView.setAdapter(mAdapter);
		showProDialog("请稍等...");
		// No date range is posted, unlike the single-day load in RecordCalendarFragment.
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.RECORD_DATA);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
		return mRoot;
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
			JSONArray rows = packet.getJSONObject("body").getJSONArray("rows");
			mAdapter.list.clear();
			int[] counts = new int[3];
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				// Type 0 keeps every row and counts each under 0; the counts are shown only for
				// the other types.
				int value = type == 0 ? 0 : valueOf(row, type);
				if (value >= 0) {
					mAdapter.list.add(row);
					counts[value]++;
				}
			}
			if (type != 0) {
				// Kept at least 1 so an empty list shows 0% instead of dividing by zero.
				int total = Math.max(1, mAdapter.list.size());
				setCount(R.id.tv_max_count, R.id.tv_max_percent, counts[2], total);
				setCount(R.id.tv_normol_count, R.id.tv_normol_percent, counts[1], total);
				setCount(R.id.tv_min_count, R.id.tv_min_percent, counts[0], total);
			}
			findViewById(R.id.layout_calendar_nodata).setVisibility(mAdapter.list.isEmpty() ? View.VISIBLE : View.GONE);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setCount(int countId, int percentId, int count, int total) {
		((TextView) headView.findViewById(countId)).setText(count + "天");
		((TextView) headView.findViewById(percentId)).setText(String.format(Locale.CHINA, "%d%%", count * 100 / total));
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}
}
