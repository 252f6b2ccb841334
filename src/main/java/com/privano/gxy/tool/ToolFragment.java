/*
 * Menu of the two health tools, a fixed two-row list built from parallel name and icon arrays.
 * Tapping row 0 opens the GI lookup and any other row opens the calorie lookup, both pushed with
 * toFragment.
 */
package com.privano.gxy.tool;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;

/**
 * 健康工具：血糖生成指数（GI）查询、食物热量查询
 */
public class ToolFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Parallel to TOOL_ICONS: the adapter reads both at the same position and takes its count from
	 * this array, so both must have the same length.
	 */
	private static final String[] TOOL_NAMES = { "血糖生成指数（GI）查询", "食物热量查询" };
	private static final int[] TOOL_ICONS = { R.drawable.mytool_1, R.drawable.mytool_2 };

	public static ToolFragment newInstance() {
		ToolFragment fragment = new ToolFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragemnt_tool, container, false);
		setTitle("健康工具");
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(new ToolAdapter());
		listView.setOnItemClickListener(this);
		return mRoot;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every position other than 0 opens the calorie tool, so a third entry added to the arrays
		// would also open HeatFragment.
		if (position == 0) {
			toFragment(BloodSugarFragment.newInstance(), true, true);
		} else {
			toFragment(HeatFragment.newInstance(), true, true);
		}
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

	class ToolAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return TOOL_NAMES.length;
		}

		@Override
		public String getItem(int position) {
			return TOOL_NAMES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and both icon and text are set every time.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.item_tool, null);
			}
			((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(TOOL_ICONS[position]);
			((TextView) convertView.findViewById(R.id.tv_text)).setText(TOOL_NAMES[position]);
			return convertView;
		}
	}
}
