/*
 * Shows a list of recorded readings for one measurement, loaded from a local database over a
 * chosen time span, with each value colored by whether it lies within its allowed range. The
 * caller sets the model and its items, calls init() to inflate the layout and attach the adapter,
 * and then calls updateData(). updateData() rebuilds listItems from getInfos() results, using the
 * model label to choose how rows are built. TendencyListAdapter reads listItems and the same label
 * to draw each row.
 */
package com.privano.gxy.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privano.FinalDb;
import com.privano.gxy.R;
import com.privano.gxy.model.TendencyInputModel;
import com.privano.gxy.model.TendencyInputModelItem;
import com.privano.gxy.model.TendencyPointInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.chenai.util.TimeUtil;

public class TendencyListView extends RelativeLayout {

	/**
	 * Its label picks the title background in init, the branch in updateData and the row layout in
	 * getView, so it must be set before init.
	 */
	private TendencyInputModel mInfo;
	/**
	 * Holds the range, unit, code and name for each series. The "血压" branch reads entries 0 and 1,
	 * the fallback branch reads entry 0, and the "血糖" branch reads every entry.
	 */
	private ArrayList<TendencyInputModelItem> items;
	private View tvTendencyTitle;

	private TendencyListAdapter mAdapter;
	private ListView listView;
	/**
	 * Rows shown by the adapter; every updateData call clears and refills it.
	 */
	private ArrayList<TendencyItem> listItems = new ArrayList<TendencyListView.TendencyItem>();

	public TendencyListView(Context context) {
		super(context);
	}

	public TendencyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TendencyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflated from a layout, the model is not set yet: the caller sets it, then calls init().
		if (mInfo != null) {
			init();
		}
	}

	public final void setTendencyTitle(String str) {
	}

	public void setTendencyInputModel(TendencyInputModel mInfo) {
		this.mInfo = mInfo;
	}

	public void setTendencyInputModelItem(
			ArrayList<TendencyInputModelItem> items) {
		this.items = items;
	}

	/**
	 * Needs mInfo to be set, and must run before updateData, which calls mAdapter. Calling it
	 * again inflates the layout a second time into this view.
	 */
	public void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.fragment_tendency_list, this, true);
		tvTendencyTitle = findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setPadding(0, 0, 0, 0);
		listView.setDivider(null);
		mAdapter = new TendencyListAdapter();
		listView.setAdapter(mAdapter);
		// Each of the three labels gets its own title background; any other label keeps the
		// background that the layout gives tv_title.
		if ("血糖".equalsIgnoreCase(mInfo.label)) {
			tvTendencyTitle
					.setBackgroundResource(R.drawable.tendency_add_title);
		} else if ("血压".equalsIgnoreCase(mInfo.label)) {
			tvTendencyTitle
					.setBackgroundResource(R.drawable.tendency_add_title_center);
		} else if ("BMI".equalsIgnoreCase(mInfo.label)) {
			tvTendencyTitle
					.setBackgroundResource(R.drawable.tendency_add_title_right);
		}

	}

	/**
	 * name is not read; type is the span code passed on to getInfos.
	 */
	public void updateData(String name, int type) {
		listItems.clear();
		if (mInfo.label.equalsIgnoreCase("BMI")) {
			List<TendencyPointInfo> infosList = getInfos(type, "bmi");
			// The range is inclusive: 24 and 18.5 are in range, while 24.1 and 18.4 are not.
			float max = 24;
			float min = 18.5f;
			for (int i = 0; i < infosList.size(); i++) {
				TendencyPointInfo info = infosList.get(i);
				TendencyItem item = new TendencyItem();
				item.value = String.valueOf(info.value);
				item.inRange = info.value >= min && info.value <= max;
				item.time = info.time;
				item.type = info.type;
				listItems.add(item);
			}

		} else if (mInfo.label.equalsIgnoreCase("血压")) {

			// The two series are paired by index, so infosList2 must hold at least as many rows as
			// infosList1 or get throws. A row is in range only when both of its values are.
			List<TendencyPointInfo> infosList1 = getInfos(type,
					items.get(0).code);
			List<TendencyPointInfo> infosList2 = getInfos(type,
					items.get(1).code);
			float max1 = items.get(0).maxValue;
			float min1 = items.get(0).minValue;
			float max2 = items.get(1).maxValue;
			float min2 = items.get(1).minValue;
			// Only the first item's unit is used, and it is appended once, after both values.
			String strUnit = items.get(0).strUnit;
			for (int i = 0; i < infosList1.size(); i++) {
				TendencyPointInfo info1 = infosList1.get(i);
				TendencyPointInfo info2 = infosList2.get(i);
				TendencyItem item = new TendencyItem();
				item.value = info1.value + "/" + info2.value + strUnit;
				item.inRange = info1.value >= min1 && info1.value <= max1
						&& info2.value >= min2 && info2.value <= max2;
				item.time = info1.time;
				item.type = info1.type;
				listItems.add(item);
			}

		} else if (mInfo.label.equalsIgnoreCase("血糖")) {
			// Rows are appended in items order and are newest first within each item, so rows that
			// share a codeName sit together. getView relies on this to show each name once per
			// group.
			for (TendencyInputModelItem info : items) {
				float max = info.maxValue;
				float min = info.minValue;
				String strUnit = info.strUnit;
				List<TendencyPointInfo> infosList = getInfos(type, info.code);
				for (int i = 0; i < infosList.size(); i++) {
					TendencyPointInfo tendencyPointInfo = infosList.get(i);
					TendencyItem item = new TendencyItem();
					item.value = new StringBuilder()
							.append(tendencyPointInfo.value).append(strUnit)
							.toString();
					item.inRange = tendencyPointInfo.value >= min
							&& tendencyPointInfo.value <= max;
					item.time = tendencyPointInfo.time;
					item.type = tendencyPointInfo.type;
					item.codeName = info.name;
					listItems.add(item);
				}
			}
		} else {
			// With a null code the query has no code filter, so every row in the span is listed
			// and judged against the first item's range and unit.
			List<TendencyPointInfo> infosList = getInfos(type, null);
			float max = items.get(0).maxValue;
			float min = items.get(0).minValue;
			String strUnit = items.get(0).strUnit;
			for (int i = 0; i < infosList.size(); i++) {
				TendencyPointInfo info = infosList.get(i);
				TendencyItem item = new TendencyItem();
				item.value = info.value + strUnit;
				item.inRange = info.value >= min && info.value <= max;
				item.time = info.time;
				item.type = info.type;
				listItems.add(item);
			}

		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * @param type
	 *            类型：0：当日，1：1周；2：1个月；3：3个月
	 * @param code
	 *            代码
	 */
	public List<TendencyPointInfo> getInfos(int type, String code) {
		FinalDb db = FinalDb.create(getContext(), "tnb_remind.db");
		List<TendencyPointInfo> infos;
		String timeStr = null;
		if (type == 0) {
			timeStr = "date(time)=date('now')";
		} else if (type == 1) {
			// The cutoff is compared by day and the test is strict. With type 1 on the 20th, the
			// cutoff day is the 13th, so rows from the 14th through today match, which is seven
			// calendar days. Types 2 and 3 work the same way with 31 and 91 days.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, -7);
			String time = TimeUtil.fomateTime(calendar.getTimeInMillis(),
					"yyyy-MM-dd HH:mm:ss");
			timeStr = String.format("date(time)>date('%s')", time);
		} else if (type == 2) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, -31);
			String time = TimeUtil.fomateTime(calendar.getTimeInMillis(),
					"yyyy-MM-dd HH:mm:ss");
			timeStr = String.format("date(time)>date('%s')", time);
		} else if (type == 3) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, -91);
			String time = TimeUtil.fomateTime(calendar.getTimeInMillis(),
					"yyyy-MM-dd HH:mm:ss");
			timeStr = String.format("date(time)>date('%s')", time);
		}
		String where;
		// Both forms end with a descending time order, so the newest reading comes first.
		if (code == null) {
			where = String.format("%s order by time desc", timeStr);
		} else {
			// escape quotes so the code cannot break out of the SQL literal
			where = String.format("code='%s' and %s order by time desc",
					code.replace("'", "''"), timeStr);
		}
		
		infos = db.findAllByWhere(TendencyPointInfo.class, where);
		return infos;
	}

	/**
	 * One display row. codeName is set only by the "血糖" branch, and a type of 1 gives the row the
	 * sign icon.
	 */
	class TendencyItem {
		String time;
		int type;
		String value;
		String codeName;
		boolean inRange;
	}

	class TendencyListAdapter extends BaseAdapter {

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
			// A recycled row keeps the visibility, text, color and icon of its last use, so the
			// code below sets each of them again on every call.
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.item_ask, null);
			}
			View ivHead = convertView.findViewById(R.id.img_photo);
			ivHead.setVisibility(View.GONE);
			ImageView ivSign = (ImageView) convertView
					.findViewById(R.id.img_sgin);
			TextView tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			TextView tvTime = (TextView) convertView.findViewById(R.id.tv_value);
			TextView tvCode = (TextView) convertView.findViewById(R.id.tv_code);
			TendencyItem info = listItems.get(position);
			if (mInfo.label.equalsIgnoreCase("bmi")) {
				tvCode.setVisibility(View.GONE);
				// BMI values are stored as String.valueOf text, so they are parsed back here to
				// show one decimal; for example, 22.857 shows as 22.9.
				tvContent.setText(String.format("%.1f", Float.valueOf(info.value)));
			} else if (mInfo.label.equalsIgnoreCase("血糖")) {
				tvContent.setText(info.value);
				// The name shows only on the first row of a run. codeName must be non-null, since
				// equals is called on it.
				if (position != 0 && listItems.get(position - 1).codeName.equals(info.codeName)) {
					tvCode.setVisibility(View.GONE);
				} else {
					tvCode.setVisibility(View.VISIBLE);
					tvCode.setText(info.codeName);
				}
			} else {
				tvCode.setVisibility(View.GONE);
				tvContent.setText(info.value);
			}
			tvTime.setText(info.time);
			tvContent.getPaint().setFakeBoldText(true);
			// Out-of-range values are shown in red and all others in green_default.
			if (!info.inRange) {
				tvContent.setTextColor(Color.RED);
			} else {
				tvContent.setTextColor(getContext().getResources().getColor(
						R.color.green_default));
			}
			if (info.type == 1) {
				ivSign.setImageResource(R.drawable.tendency_doc_sgin);
			} else {
				// Clearing the image keeps a recycled row from still showing a sign for an item
				// whose type is not 1.
				ivSign.setImageBitmap(null);
			}
			return convertView;
		}
	}
}
