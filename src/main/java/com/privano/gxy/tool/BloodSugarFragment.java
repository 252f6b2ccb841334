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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
					convertView = View.inflate(getApplicationContext(), R.layout.item_blood_sugar, null);
				}
				HeatInfo info = getItem(position);
				((TextView) convertView.findViewById(R.id.tv_food)).setText(info.name);
				((TextView) convertView.findViewById(R.id.tv_gi)).setText("GI " + info.gi);
				((TextView) convertView.findViewById(R.id.tv_attri)).setText(info.attri);
				return convertView;
			}
		};
	}
}
