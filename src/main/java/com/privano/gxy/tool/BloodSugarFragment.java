/*
 * GI lookup page: a FoodSearchFragment that posts food names to UrlMrg.BLOOD_SUGAR and shows each
 * food's name, GI and attribute, with no action on row taps.
 */
package com.privano.gxy.tool;

import android.view.View;
import android.widget.TextView;

import com.privano.gxy.R;
import com.privano.gxy.model.HeatInfo;
import com.privano.tool.UrlMrg;

/**
 * 血糖生成指数（GI）查询
 */
public class BloodSugarFragment extends FoodSearchFragment {

	public static BloodSugarFragment newInstance() {
		return new BloodSugarFragment();
	}

	@Override
	protected String getTitle() {
		return "GI查询";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_blood_sugar;
	}

	@Override
	protected int getListId() {
		return R.id.list_view;
	}

	@Override
	protected String getUrl() {
		return UrlMrg.BLOOD_SUGAR;
	}

	@Override
	protected int getRowLayout() {
		return R.layout.item_blood_sugar;
	}

	/**
	 * Called for new and recycled rows alike, so every field is set each time; gi is stored as
	 * text and printed after "GI ".
	 */
	@Override
	protected void bindRow(View row, HeatInfo info) {
		((TextView) row.findViewById(R.id.tv_food)).setText(info.name);
		((TextView) row.findViewById(R.id.tv_gi)).setText("GI " + info.gi);
		((TextView) row.findViewById(R.id.tv_attri)).setText(info.attri);
	}
}
