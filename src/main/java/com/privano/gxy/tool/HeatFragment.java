/*
 * Calorie lookup: a FoodSearchFragment on UrlMrg.HEAT whose rows show name and category and whose
 * row taps open HeatDetailFragment for that food.
 */
package com.privano.gxy.tool;

import android.view.View;
import android.widget.AdapterView;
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
	protected int getRowLayout() {
		return R.layout.item_bsugar;
	}

	@Override
	protected void bindRow(View row, HeatInfo info) {
		((TextView) row.findViewById(R.id.tv_food)).setText(info.name);
		((TextView) row.findViewById(R.id.tv_attri)).setText(info.cate);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes listItems, the same list the adapter draws from.
		toFragment(HeatDetailFragment.newInstance(listItems.get(position)), true, true);
	}
}
