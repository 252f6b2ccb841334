package com.privano.gxy.tool;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privano.gxy.R;
import com.privano.gxy.model.HeatInfo;
import com.privano.tool.UrlMrg;

/**
 * 食物热量查询：点击一种食物看它的热量与营养成分
 */
public class HeatFragment extends FoodSearchFragment {

	public static HeatFragment newInstance() {
		return new HeatFragment();
	}

	@Override
	protected String getTitle() {
		return "热量查询";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_heat;
	}

	@Override
	protected int getListId() {
		return R.id.lv_heat;
	}

	@Override
	protected String getUrl() {
		return UrlMrg.HEAT;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		toFragment(HeatDetailFragment.newInstance(listItems.get(position)), true, true);
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return listItems.size();
			}

			@Override
			public HeatInfo getItem(int position) {
				return listItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getApplicationContext(), R.layout.item_bsugar, null);
				}
				HeatInfo info = getItem(position);
				((TextView) convertView.findViewById(R.id.tv_food)).setText(info.name);
				((TextView) convertView.findViewById(R.id.tv_attri)).setText(info.cate);
				return convertView;
			}
		};
	}
}
