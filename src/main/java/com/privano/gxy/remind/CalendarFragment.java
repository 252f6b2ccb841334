/*
 * Draws a six-week month grid. Each day cell shows its date number, a mark looked up by
 * yyyy-MM-dd, and a background for the chosen day or today. update rebuilds the whole grid from
 * mMonth, mSelected and mMarks. The arrow buttons move mMonth and a day tap moves mSelected; each
 * then redraws and informs the listener. Hosts supply marks through setMarks, while type 0 reloads
 * them from the local reminder database on every redraw.
 */
package com.privano.gxy.remind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privano.FinalDb;
import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.model.AlarmInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A month grid. Each day cell is tagged with its date "yyyy-MM-dd"; a tap reports the day, the
 * arrows change the month. Type 0 marks the days that have reminders (AlarmInfo rows); other types
 * show the marks their host hands in with setMarks.
 */
public class CalendarFragment extends BaseFragment implements View.OnClickListener {

	public interface OnChoiceCalendarListener {
		void onItemChoice(CalendarFragment frag, int viewPosition, Calendar calendar);

		void onMonthChange(CalendarFragment frag, Calendar calendar);
	}

	/**
	 * One format builds the cell tags, the mark keys and the selected and today strings, so all of
	 * them compare equal for the same day.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	private int type;
	private OnChoiceCalendarListener mListener;
	/**
	 * onCreateView moves this to day 1, so month steps always land on day 1. For example, one step
	 * back from January's first gives the first of December of the year before.
	 */
	private Calendar mMonth = Calendar.getInstance();
	private Calendar mSelected = Calendar.getInstance();
	/**
	 * The caller's map is kept as given.
	 */
	private Map<String, String> mMarks = new HashMap<String, String>();
	private LinearLayout mGrid;
	private TextView tvMonth;

	public static CalendarFragment newInstance(int type) {
		CalendarFragment frag = new CalendarFragment();
		frag.type = type;
		return frag;
	}

	public void setOnChoiceCalendarListener(OnChoiceCalendarListener l) {
		mListener = l;
	}

	/** The month shown, as its first day. */
	public Calendar getMonth() {
		return (Calendar) mMonth.clone();
	}

	/** Text shown under each day, by "yyyy-MM-dd". */
	public void setMarks(Map<String, String> marks) {
		// For type 0, the next update replaces these marks with its own reminder counts.
		mMarks = marks;
		update();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.layout_calendar, container, false);
		mGrid = (LinearLayout) findViewById(R.id.view_filpper);
		tvMonth = (TextView) findViewById(R.id.tv_date);
		findViewById(R.id.btn_calendar_left).setOnClickListener(this);
		findViewById(R.id.btn_calendar_right).setOnClickListener(this);
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		update();
		return mRoot;
	}

	/** Redraws the month, re-reading the reminder days for type 0. */
	public void update() {
		// Does nothing before the view exists or while the fragment is detached; onCreateView
		// calls update itself once the grid is found.
		if (mGrid == null || getActivity() == null) {
			return;
		}
		if (type == 0) {
			mMarks = loadAlarmMarks();
		}
		tvMonth.setText(String.format(Locale.CHINA, "%d年%d月", mMonth.get(Calendar.YEAR), mMonth.get(Calendar.MONTH) + 1));
		mGrid.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		Calendar day = (Calendar) mMonth.clone();
		// DAY_OF_WEEK counts Sunday as 1, so this steps back to the Sunday that opens the first
		// week. If day 1 is a Wednesday (4), it moves back 3 days.
		day.add(Calendar.DAY_OF_MONTH, 1 - day.get(Calendar.DAY_OF_WEEK));
		String today = DAY.format(Calendar.getInstance().getTime());
		String selected = DAY.format(mSelected.getTime());
		int position = 0;
		// The grid always has 42 cells; days before and after the month are greyed.
		for (int row = 0; row < 6; row++) {
			LinearLayout line = new LinearLayout(getActivity());
			for (int col = 0; col < 7; col++, position++) {
				View cell = inflater.inflate(R.layout.list_item_calendar, line, false);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				String date = DAY.format(day.getTime());
				boolean inMonth = day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
				TextView tvDay = (TextView) cell.findViewById(R.id.list_item_textview);
				tvDay.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
				tvDay.setTextColor(inMonth ? 0xff333333 : 0xffcccccc);
				String mark = mMarks.get(date);
				((TextView) cell.findViewById(R.id.list_item_task)).setText(mark == null ? "" : mark);
				// When the chosen day is also today, the chosen-day background wins.
				if (date.equals(selected)) {
					cell.setBackgroundResource(R.drawable.bg_calendar_item_selected);
				} else if (date.equals(today)) {
					cell.setBackgroundResource(R.drawable.bg_calendar_item_today);
				} else {
					cell.setBackgroundResource(R.drawable.bg_calendar_item);
				}
				cell.setTag(date);
				// Cell ids run from 0 to 41 and reach the listener as viewPosition.
				cell.setId(position);
				cell.setOnClickListener(this);
				line.addView(cell, lp);
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
			mGrid.addView(line);
		}
	}

	private Map<String, String> loadAlarmMarks() {
		Map<String, String> marks = new HashMap<String, String>();
		try {
			List<AlarmInfo> list = FinalDb.create(getApplicationContext(), "tnb_remind.db").findAll(AlarmInfo.class);
			for (AlarmInfo info : list) {
				// Counts reminders per day using the first 10 characters of each time. An existing
				// count is parsed and raised by one, so three reminders on one day show "3".
				String date = info.getTime().substring(0, 10);
				String old = marks.get(date);
				marks.put(date, String.valueOf(old == null ? 1 : Integer.parseInt(old) + 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return marks;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_calendar_left:
		case R.id.btn_calendar_right:
			// The grid is redrawn before the listener hears of the change, and the listener gets a
			// copy of the month.
			mMonth.add(Calendar.MONTH, v.getId() == R.id.btn_calendar_left ? -1 : 1);
			update();
			if (mListener != null) {
				mListener.onMonthChange(this, getMonth());
			}
			break;
		default:
			// Only day cells carry a String tag, so other views with unmatched ids do nothing.
			if (v.getTag() instanceof String) {
				try {
					mSelected.setTime(DAY.parse((String) v.getTag()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				update();
				if (mListener != null) {
					// The listener gets a copy, so changing it leaves mSelected untouched.
					mListener.onItemChoice(this, v.getId(), (Calendar) mSelected.clone());
				}
			}
			break;
		}
	}
}
