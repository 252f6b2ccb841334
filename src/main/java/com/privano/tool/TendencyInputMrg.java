/*
 * Holds the fixed measurement models and their input items, built once in the constructor, plus
 * the models the user shows as tabs. Models and items are keyed by label in insertion order. The
 * recommend and more lists are fixed. The display list starts from the saved comma-joined labels,
 * or from the recommend list when nothing is saved. The getters return the shared lists
 * themselves, so callers see each other's changes; commit() is what persists the display list.
 */
package com.privano.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.privano.gxy.model.TendencyInputModel;
import com.privano.gxy.model.TendencyInputModelItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 指标录入模型：the measurement models (血糖, 血压, 心率, BMI) with their items, codes, units and ranges.
 * One shared instance per label, so defDate and the values a screen fills stay with the model. Which
 * models show as tabs (getArrayDisplay) is kept by commit() under the table name of TendencyInputModel.
 */
public class TendencyInputMrg {
	/**
	 * Rebuilt whenever a caller's application context differs from the stored one. That drops
	 * display changes not yet committed.
	 */
	private static TendencyInputMrg mInstance;

	private final Context mContext;
	private final LinkedHashMap<String, TendencyInputModel> mModels = new LinkedHashMap<String, TendencyInputModel>();
	private final LinkedHashMap<String, ArrayList<TendencyInputModelItem>> mItems = new LinkedHashMap<String, ArrayList<TendencyInputModelItem>>();
	private final ArrayList<TendencyInputModel> mRecommend = new ArrayList<TendencyInputModel>();
	private final ArrayList<TendencyInputModel> mMore = new ArrayList<TendencyInputModel>();
	private final ArrayList<TendencyInputModel> mDisplay = new ArrayList<TendencyInputModel>();

	public static synchronized TendencyInputMrg getInstance(Context cxt) {
		// one instance for the application (a new application is a new process)
		if (mInstance == null || mInstance.mContext != cxt.getApplicationContext()) {
			mInstance = new TendencyInputMrg(cxt.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Item lists are fixed in code. Only the display list depends on stored state.
	 */
	private TendencyInputMrg(Context cxt) {
		mContext = cxt;
		// 血糖：早餐前（空腹）、早餐后、中餐前（空腹）、中餐后、晚餐前（空腹）、晚餐后、睡觉前，与录入界面的时间段 00:00 08:00 10:00 12:00 14:00 18:00 20:00 对应
		ArrayList<TendencyInputModelItem> items = new ArrayList<TendencyInputModelItem>();
		items.add(new TendencyInputModelItem("早餐前空腹血糖", "beforeBreakfast", "mmol/L", 3.62f, 6.99f, 1, 33, 5.5f));
		items.add(new TendencyInputModelItem("早餐后血糖", "afterBreakfast", "mmol/L", 4.41f, 11.09f, 1, 33, 7.0f));
		items.add(new TendencyInputModelItem("午餐前空腹血糖", "beforeLunch", "mmol/L", 3.62f, 6.99f, 1, 33, 5.5f));
		items.add(new TendencyInputModelItem("午餐后血糖", "afterLunch", "mmol/L", 4.41f, 11.09f, 1, 33, 7.0f));
		items.add(new TendencyInputModelItem("晚餐前空腹血糖", "beforeDinner", "mmol/L", 3.62f, 6.99f, 1, 33, 5.5f));
		items.add(new TendencyInputModelItem("晚餐后血糖", "afterDinner", "mmol/L", 4.41f, 11.09f, 1, 33, 7.0f));
		items.add(new TendencyInputModelItem("睡前血糖", "beforeSleep", "mmol/L", 4.41f, 11.09f, 1, 33, 7.0f));
		// isFloat is set true only for 血糖, the one model whose unit is mmol/L with decimal
		// readings.
		add("血糖", 3, true, items);
		// 血压：the item names are the two periods, items[0] holds the systolic range and items[1] the diastolic one
		items = new ArrayList<TendencyInputModelItem>();
		// The codes SBP and DBP are the suffixes PrivanoDialogMrg matches. The 90..140 and 60..90
		// ranges here match its colouring.
		items.add(new TendencyInputModelItem("起床后1小时血压", "SBP", "mmHg", 90, 140, 50, 250, 120));
		items.add(new TendencyInputModelItem("睡前血压", "DBP", "mmHg", 60, 90, 30, 150, 80));
		add("血压", 1, false, items);
		items = new ArrayList<TendencyInputModelItem>();
		items.add(new TendencyInputModelItem("心率", "HeartRate", "次/分钟", 60, 100, 30, 200, 75));
		add("心率", 0, false, items);
		// BMI：身高（cm）、体重（kg），BMI = 10000·体重/身高²
		items = new ArrayList<TendencyInputModelItem>();
		items.add(new TendencyInputModelItem("身高", "height", "cm", 0, 0, 50, 250, 165));
		items.add(new TendencyInputModelItem("体重", "weight", "kg", 0, 0, 10, 200, 60));
		add("BMI", 2, false, items);

		// The recommend order is also the default tab order: 血糖, 血压, BMI. 心率 starts in the more
		// list only.
		mRecommend.add(mModels.get("血糖"));
		mRecommend.add(mModels.get("血压"));
		mRecommend.add(mModels.get("BMI"));
		mMore.add(mModels.get("心率"));
		// Null only if commit() has never run. An empty saved string splits to no labels, so a
		// committed empty tab list stays empty instead of falling back to the defaults.
		String saved = prefs().getString(TendencyInputModel.LABEL, null);
		if (saved == null) {
			mDisplay.addAll(mRecommend);
		} else {
			for (String label : TextUtils.split(saved, ",")) {
				// Saved labels that are not among the four model labels are skipped. The saved
				// order becomes the tab order.
				if (mModels.containsKey(label)) {
					mDisplay.add(mModels.get(label));
				}
			}
		}
	}

	private void add(String label, int typeDisplay, boolean isFloat, ArrayList<TendencyInputModelItem> items) {
		TendencyInputModel model = new TendencyInputModel();
		model.label = label;
		model.typeDisplay = typeDisplay;
		model.isFloat = isFloat;
		// Labels are the map keys, so adding a label twice would replace the earlier model and
		// items.
		mModels.put(label, model);
		mItems.put(label, items);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(TendencyInputModel.TABLE_NAME, Context.MODE_PRIVATE);
	}

	public TendencyInputModel getTendencyInputModel(String label) {
		return mModels.get(label);
	}

	public ArrayList<TendencyInputModelItem> getInputModelItems(String label) {
		ArrayList<TendencyInputModelItem> items = mItems.get(label);
		// An unknown label gets a new empty list each time, so changes to it are not kept. A known
		// label gets the shared list itself.
		return items == null ? new ArrayList<TendencyInputModelItem>() : items;
	}

	public ArrayList<TendencyInputModel> getArrayRecommend() {
		return mRecommend;
	}

	public ArrayList<TendencyInputModel> getArrayMore() {
		return mMore;
	}

	/** The live list of models shown as tabs; callers add and remove in it, commit() keeps it. */
	public ArrayList<TendencyInputModel> getArrayDisplay() {
		return mDisplay;
	}

	public void commit() {
		ArrayList<String> labels = new ArrayList<String>();
		for (TendencyInputModel m : mDisplay) {
			labels.add(m.label);
		}
		// Stores the labels joined by commas, e.g. "血糖,血压,BMI", under TendencyInputModel.LABEL.
		// The constructor reads this key back.
		prefs().edit().putString(TendencyInputModel.LABEL, TextUtils.join(",", labels)).commit();
	}
}
