/*
 * Downloads the member's trend readings, stores them locally and shows one of three pages (blood
 * sugar, blood pressure or BMI) as a chart above a three-month list. onCreateView reads two values
 * from the arguments: the start page and whether the record button is wanted. It draws that page
 * from what is already stored, then requests the list and asks the HTTP layer to try its cache
 * first. onSuccess replaces the stored TendencyPointInfo rows with the response and redraws the
 * current page, while tab clicks call showPage directly. mPage is the state shared by the tabs,
 * the response handler and the redraw.
 */
package com.privano.gxy.tendency;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privano.FinalDb;
import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.TendencyInputModelItem;
import com.privano.gxy.model.TendencyPointInfo;
import com.privano.gxy.view.TendencyListView;
import com.privano.gxy.widget.NoTouchGraphicalView;
import com.privano.tool.TendencyInputMrg;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 健康趋势：the member's readings from TENDENCY_POINT_LIST, kept as TendencyPointInfo rows, shown per page
 * (0 = 血糖, 1 = 血压, 2 = BMI) as a chart and as a list of the last three months.
 */
public class TendencyMainFragment extends BaseFragment implements View.OnClickListener, OnHttpListener {

	/**
	 * The page index selects the label. The label names the input model in TendencyInputMrg and
	 * the list's data set, and it is the chart series name on pages 0 and 2.
	 */
	static final String[] LABELS = { "血糖", "血压", "BMI" };
	/**
	 * Tab view ids in page order, so a tab's position in this array is the page it opens; onClick
	 * relies on that order.
	 */
	private static final int[] TABS = { R.id.layout_xuetang, R.id.layout_xueya, R.id.layout_bmi };
	/** 时间范围：3个月（TendencyListView.getInfos） */
	private static final int TYPE = 3;

	private boolean fromRecord;
	private int mPage;
	TendencyListView mListView;
	TendencyChart mChart;

	public static TendencyMainFragment newInstance() {
		return newInstance(false);
	}

	/** @param fromRecord opened from the record screens; otherwise the title bar offers "记录" */
	public static TendencyMainFragment newInstance(boolean fromRecord) {
		return newInstance(fromRecord, 0);
	}

	/**
	 * page must be 0, 1 or 2, because showPage indexes LABELS with it.
	 */
	public static TendencyMainFragment newInstance(boolean fromRecord, int page) {
		TendencyMainFragment fragment = new TendencyMainFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromRecord", fromRecord);
		bundle.putInt("page", page);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragemnt_tendency_main, container, false);
		// Both values come from the arguments bundle, so the fragment has to be built through
		// newInstance.
		fromRecord = getArguments().getBoolean("fromRecord");
		mPage = getArguments().getInt("page");
		setTitle("健康趋势");
		if (!fromRecord) {
			setRightButton("记录", this);
		}
		for (int id : TABS) {
			findViewById(id).setOnClickListener(this);
		}
		// Draws from rows stored by an earlier download before this request returns; onSuccess
		// draws again with the new rows.
		showPage(mPage);
		requestPoints();
		return mRoot;
	}

	@Override
	public void onDestroyView() {
		// Mirrors onCreateView: the right button was only added when the fragment was not opened
		// from the record screens.
		if (!fromRecord) {
			hideRightButton();
		}
		super.onDestroyView();
	}

	private void requestPoints() {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TENDENCY_POINT_LIST);
		http.setOnHttpListener(1, this);
		// The same key is used when onSuccess stores the reply, so a cached reply found here is
		// one that an earlier call saved.
		http.setNeedGetCache(true, UserMrg.getCacheKey(UrlMrg.TENDENCY_POINT_LIST));
		http.startAsynchronous();
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				// Each entry of body.list becomes one row; optString, optDouble and optInt give
				// defaults for missing keys instead of throwing.
				JSONArray list = packet.getJSONObject("body").getJSONArray("list");
				ArrayList<TendencyPointInfo> rows = new ArrayList<TendencyPointInfo>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					TendencyPointInfo info = new TendencyPointInfo();
					info.code = obj.optString("code");
					info.time = obj.optString("time");
					info.value = (float) obj.optDouble("value");
					info.type = obj.optInt("type");
					rows.add(info);
				}
				FinalDb db = FinalDb.create(getApplicationContext(), "tnb_remind.db");
				// Clears the stored rows before saving the new list, so a redraw shows this
				// response and not one merged with older rows.
				db.deleteByWhere(TendencyPointInfo.class, "");
				db.saveList(rows);
				// Only a network reply is written to the cache, under the key used in
				// requestPoints; a reply read from the cache is not stored again.
				if (!fromCache) {
					PrivanoHttp.setCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.TENDENCY_POINT_LIST), 600000L, data);
				}
				// The reply can arrive after the view is gone, and the redraw is skipped then.
				if (getView() != null) {
					showPage(mPage);
				}
			} else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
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

	/** Shows the stored rows of a page: its tab marked, the chart and the list. */
	private void showPage(int page) {
		// Stored first so that a later network reply redraws the page the user is on, not the
		// start page.
		mPage = page;
		for (int i = 0; i < TABS.length; i++) {
			TextView tab = (TextView) findViewById(TABS[i]);
			tab.setTextColor(i == page ? Color.WHITE : getResources().getColor(R.color.text_defualt));
			tab.setBackgroundColor(i == page ? getResources().getColor(R.color.green_default) : Color.TRANSPARENT);
		}
		String label = LABELS[page];
		TendencyInputMrg mrg = TendencyInputMrg.getInstance(getApplicationContext());
		ArrayList<TendencyInputModelItem> items = mrg.getInputModelItems(label);
		// A new list view is built on every call and replaces the old one in layout_content, so
		// nothing carries over between pages.
		mListView = new TendencyListView(getActivity());
		mListView.setTendencyInputModel(mrg.getTendencyInputModel(label));
		mListView.setTendencyInputModelItem(items);
		mListView.init();
		// TYPE is also passed to getInfos below, so the chart and the list cover the same span.
		mListView.updateData(label, TYPE);
		FrameLayout list = (FrameLayout) findViewById(R.id.layout_content);
		list.removeAllViews();
		list.addView(mListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Page 0 puts the points of every blood-sugar input item into one series. For example, two
		// items with 5 and 7 points give a single 12-point line.
		if (page == 0) {
			mChart = new TendencyChart(3.9f, 7.0f);
			ArrayList<TendencyPointInfo> points = new ArrayList<TendencyPointInfo>();
			for (TendencyInputModelItem item : items) {
				points.addAll(mListView.getInfos(TYPE, item.code));
			}
			mChart.addSeries(label, 0xff1a9293, points);
		} else if (page == 1) {
			// Page 1 needs the 血压 model to have at least two items, taken in order as 收缩压 and 舒张压,
			// and a 心率 model with at least one item.
			mChart = new TendencyChart(0, 0);
			mChart.addSeries("收缩压", Color.RED, mListView.getInfos(TYPE, items.get(0).code));
			mChart.addSeries("舒张压", Color.BLUE, mListView.getInfos(TYPE, items.get(1).code));
			String heart = mrg.getInputModelItems("心率").get(0).code;
			mChart.addSeries("心率", 0xff1a9293, mListView.getInfos(TYPE, heart));
		} else {
			mChart = new TendencyChart(18.5f, 24f);
			// BMI points are read by the fixed code "bmi", not through the model items.
			mChart.addSeries(label, 0xff1a9293, mListView.getInfos(TYPE, "bmi"));
		}
		FrameLayout chart = (FrameLayout) findViewById(R.id.tendency);
		chart.removeAllViews();
		// The chart view is also replaced on every page switch.
		chart.addView(new NoTouchGraphicalView(getActivity(), mChart), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Tab ids are checked first and return early, so only a non-tab click reaches the
		// title-bar check.
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i] == id) {
				showPage(i);
				return;
			}
		}
		// The right button exists only when fromRecord is false, so this branch runs only in that
		// case.
		if (id == R.id.btn_top_right) {
			toFragment(TendencyAddFragment.newInstance(), true, true);
		}
	}

	/**
	 * Returns false: this fragment does not consume back presses.
	 */
	@Override
	public boolean onBackPress() {
		return false;
	}
}
