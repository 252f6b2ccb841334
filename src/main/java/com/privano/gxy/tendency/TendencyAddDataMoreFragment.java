/*
 * Shows the data items from the TendencyInputMrg singleton in two grids, recommended items and
 * more items, and puts a check mark on each item that is also in its display list. Tapping an item
 * in either grid adds it to the display list, or removes it if it is already there. Removal is
 * refused while exactly four items are chosen. After each change both grids are redrawn, and
 * onDetach calls commit on the same manager after the edits.
 */
package com.privano.gxy.tendency;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.model.TendencyInputModel;
import com.privano.tool.TendencyInputMrg;

import java.util.ArrayList;

/**
 * 数据项管理
 */
public class TendencyAddDataMoreFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private Handler mHandler = new Handler();
	private MoreAdapter mAdapter0;
	private MoreAdapter mAdapter1;
	/**
	 * These empty lists are only placeholders, because init replaces all three with the manager's
	 * lists before any adapter reads them.
	 */
	private ArrayList<TendencyInputModel> listItems0 = new ArrayList<TendencyInputModel>();
	private ArrayList<TendencyInputModel> listItems1 = new ArrayList<TendencyInputModel>();
	/**
	 * The items chosen for display. Both adapters test each row against this list with contains,
	 * so a check mark depends on TendencyInputModel's equals.
	 */
	private ArrayList<TendencyInputModel> listItemsChoice = new ArrayList<TendencyInputModel>();
	private ViewPager vPager;

	public static TendencyAddDataMoreFragment newInstance() {
		return new TendencyAddDataMoreFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_tendency_add_data_more, container, false);
		init();
		return mRoot;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Runs only after the fragment leaves its activity, so every toggle made while it was
		// shown is edited before commit is called.
		TendencyInputMrg.getInstance(getApplicationContext()).commit();
	}

	private void init() {
		listItems0 = TendencyInputMrg.getInstance(getApplicationContext()).getArrayRecommend();
		listItems1 = TendencyInputMrg.getInstance(getApplicationContext()).getArrayMore();
		listItemsChoice = TendencyInputMrg.getInstance(getApplicationContext()).getArrayDisplay();
		mAdapter0 = new MoreAdapter(listItems0);
		mAdapter1 = new MoreAdapter(listItems1);

		GridView grid0 = (GridView) findViewById(R.id.grid_0);
		GridView grid1 = (GridView) findViewById(R.id.grid_1);
		grid0.setAdapter(mAdapter0);
		grid1.setAdapter(mAdapter1);
		// The tags 0 and 1 are the only way onItemClick tells the two grids apart, because both
		// share this fragment as their listener.
		grid0.setTag(0);
		grid1.setTag(1);
		grid0.setOnItemClickListener(this);
		grid1.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

	}

	class MoreAdapter extends BaseAdapter {

		private ArrayList<TendencyInputModel> listItems;

		public MoreAdapter(ArrayList<TendencyInputModel> listItems) {
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.item_tendency_more, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tag = (ImageView) convertView.findViewById(R.id.img_tag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 设置数据
			TendencyInputModel info = listItems.get(position);
			holder.name.setText(info.label);
			// Resource 0 clears the image, so a recycled row that had a check mark loses it when
			// its new item is not chosen.
			holder.tag.setImageResource(listItemsChoice.contains(info) ? R.drawable.icon_ok : 0);
			return convertView;
		}

		class ViewHolder {
			TextView name;
			ImageView tag;
		}

	}

	public void saveData() {
		showToast("保存数据");
	}

	/**
	 * 检测点击的项目并处理
	 * @param listItems
	 * @param model
	 */
	private void checkModel(ArrayList<TendencyInputModel> listItems, TendencyInputModel model) {
		if (listItemsChoice.contains(model)) {
			// For example, with five items chosen, a tap removes one and leaves four. Any later
			// tap on a chosen item shows the toast and changes nothing.
			if (listItemsChoice.size() == 4) {
				showToast("请至少保留4个记录项目！");
				return;
			} else {
				listItemsChoice.remove(model);
				// Both grids are refreshed, because the check marks in either grid are read from
				// the one shared choice list.
				mAdapter0.notifyDataSetChanged();
				mAdapter1.notifyDataSetChanged();
			}

		} else {
			// Adding has no upper limit.
			listItemsChoice.add(model);
			mAdapter0.notifyDataSetChanged();
			mAdapter1.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The tag is unboxed from the Integer set in init. Any value other than 0 is treated as
		// the "more" grid.
		if (((Integer) parent.getTag()) == 0) {
			// 推荐
			TendencyInputModel model = listItems0.get(position);
			checkModel(listItems0, model);
		} else {
			// 其他
			TendencyInputModel model = listItems1.get(position);
			checkModel(listItems1, model);
		}
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

}
