/*
 * Shows a month calendar marked with each recorded day's score, and below it one row of three
 * value buttons per record item for the chosen day. onCreateView builds the rows, embeds a type-1
 * CalendarFragment and asks for both the month's scores and today's record. After that,
 * CalendarFragment callbacks drive the screen: choosing a day clears mValues and loads that day,
 * and changing the month reloads the scores. mValues and mButtons are shared by the button rows,
 * the day load and submit; every response returns through onSuccess and is told apart by its
 * request code.
 */
package com.privano.gxy.record;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.remind.CalendarFragment;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 健康日志日历: the month with each recorded day's score; a tapped day shows its record, which is
 * edited and saved here. The title button opens the tables.
 */
public class RecordCalendarFragment extends BaseFragment implements OnHttpListener, View.OnClickListener,
		CalendarFragment.OnChoiceCalendarListener {

	/**
	 * Request codes passed to setOnHttpListener and checked again in onSuccess.
	 */
	private static final int LOAD_SCORE = 1, LOAD_DAY = 2, SAVE = 3;

	private CalendarFragment fragCalendar;
	private LinearLayout layoutList;
	private TextView tvDay;
	private String mDay;
	/** The chosen value (0-2, -1 none) of each item row, by code. */
	private final int[] mValues = new int[RecordTableFragment1.NAMES.length];
	/**
	 * Holds three buttons per item row, indexed by code. The entry stays null for code 0 and for
	 * the item initItems skips, which is why setValue checks it.
	 */
	private final View[][] mButtons = new View[RecordTableFragment1.NAMES.length][];

	public static RecordCalendarFragment newInstance() {
		return new RecordCalendarFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_record, container, false);
		setTitle("健康日志");
		setRightButton("表格", this);
		layoutList = (LinearLayout) findViewById(R.id.layout_calendar_list);
		tvDay = (TextView) findViewById(R.id.tv_time);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		initItems(inflater);

		// Type 1 makes the calendar show only the marks handed to it through setMarks.
		fragCalendar = CalendarFragment.newInstance(1);
		fragCalendar.setOnChoiceCalendarListener(this);
		FragmentTransaction tran = getFragmentManager().beginTransaction();
		tran.replace(R.id.layout_calendar_content, fragCalendar);
		tran.commit();

		Calendar today = Calendar.getInstance();
		// Both requests run at the same time: the scores fill the calendar and the day load fills
		// today's rows.
		requestScores(today);
		chooseDay(today);
		return mRoot;
	}

	@Override
	public void onDestroyView() {
		// Hides the title-bar button set in onCreateView as this view goes away.
		hideRightButton();
		super.onDestroyView();
	}

	/** One row per record item; members with hypertension log 服药 instead of 体重, as RecordChooseFragment1 shows. */
	private void initItems(LayoutInflater inflater) {
		for (int code = 1; code < RecordTableFragment1.NAMES.length; code++) {
			// Skips code 4 when UserMrg.isTnb() is true and code 5 otherwise, so exactly one of
			// the six items gets no row.
			if (code == (UserMrg.isTnb() ? 4 : 5)) {
				continue;
			}
			View row = inflater.inflate(R.layout.item_daily, layoutList, false);
			((TextView) row.findViewById(R.id.tv_name)).setText(RecordTableFragment1.NAMES[code]);
			View[] buttons = { row.findViewById(R.id.btn_1), row.findViewById(R.id.btn_2), row.findViewById(R.id.btn_3) };
			for (int v = 0; v < buttons.length; v++) {
				((TextView) buttons[v]).setText(RecordTableFragment1.VALUES[v]);
				// The tag {code, value} tells onClick which item and value this button stands for.
				buttons[v].setTag(new int[] { code, v });
				buttons[v].setOnClickListener(this);
			}
			mButtons[code] = buttons;
			layoutList.addView(row);
		}
	}

	/**
	 * Marks only the matching button as selected; -1 matches none, so all three are cleared.
	 */
	private void setValue(int code, int value) {
		mValues[code] = value;
		if (mButtons[code] != null) {
			for (int v = 0; v < 3; v++) {
				mButtons[code][v].setSelected(v == value);
			}
		}
	}

	private void chooseDay(Calendar day) {
		mDay = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(day.getTime());
		tvDay.setText(mDay + " 的日志");
		// Values are reset to -1 before the request, so a day with no record shows empty rows
		// instead of the previous day's choices.
		for (int code = 1; code < mValues.length; code++) {
			setValue(code, -1);
		}
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.RECORD_DATA);
		// Start and end are the same day, so only that day's record is asked for.
		http.setPostValueForKey("startDate", mDay);
		http.setPostValueForKey("endDate", mDay);
		http.setOnHttpListener(LOAD_DAY, this);
		http.startAsynchronous();
	}

	private void requestScores(Calendar month) {
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.RECORD_DATA_TABLE);
		// Only year and month are sent, as yyyy-MM; the day within the month does not matter.
		http.setPostValueForKey("month", new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(month.getTime()));
		http.setOnHttpListener(LOAD_SCORE, this);
		http.startAsynchronous();
	}

	@Override
	public void onItemChoice(CalendarFragment frag, int viewPosition, Calendar calendar) {
		chooseDay(calendar);
	}

	@Override
	public void onMonthChange(CalendarFragment frag, Calendar calendar) {
		requestScores(calendar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_top_right:
			toFragment(RecordChooseFragment1.newInstance(true), true, true);
			break;
		case R.id.btn_submit:
			submit();
			break;
		default:
			int[] tag = (int[]) v.getTag();
			// Tapping the value already chosen clears it. With mValues[3] equal to 1, tag {3, 1}
			// sets -1, while tag {3, 2} sets 2.
			setValue(tag[0], mValues[tag[0]] == tag[1] ? -1 : tag[1]);
			break;
		}
	}

	private void submit() {
		try {
			JSONArray array = new JSONArray();
			// Only items with a value are sent, each as an object with "code" and "value"; code 0
			// is never included.
			for (int code = 1; code < mValues.length; code++) {
				if (mValues[code] >= 0) {
					array.put(new JSONObject().put("code", code).put("value", mValues[code]));
				}
			}
			// When nothing is chosen, nothing is sent and no progress dialog appears.
			if (array.length() == 0) {
				showToast("请先选择当天的情况");
				return;
			}
			showProDialog("正在保存...");
			PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.RECORD_ADD);
			http.setPostValueForKey("recordDate", mDay);
			http.setPostValueForKey("paramStr", array.toString());
			http.setOnHttpListener(SAVE, this);
			http.startAsynchronous();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(int what, byte[] b, boolean isFromCache) {
		// Runs for every request code, including the two loads that show no dialog.
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(b);
			if (packet.getResultCode() != 0) {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				return;
			}
			switch (what) {
			case LOAD_SCORE:
				JSONArray rows = packet.getJSONObject("body").getJSONArray("rows");
				Map<String, String> marks = new HashMap<String, String>();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					// Keys must match CalendarFragment's yyyy-MM-dd cell tags for a mark to
					// appear; a row with score 80 shows "80分".
					marks.put(row.optString("recordDate"), row.optInt("score") + "分");
				}
				fragCalendar.setMarks(marks);
				break;
			case LOAD_DAY:
				JSONArray days = packet.getJSONObject("body").getJSONArray("rows");
				// Only the first row is used; with no rows, the values keep the -1 that chooseDay
				// set.
				if (days.length() > 0) {
					for (int code = 1; code < mValues.length; code++) {
						setValue(code, RecordTableFragment1.valueOf(days.getJSONObject(0), code));
					}
				}
				break;
			case SAVE:
				showToast(packet.getResultMsg());
				// Reloads the month on screen so the saved day's score appears on the calendar.
				requestScores(fragCalendar.getMonth());
				break;
			}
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
