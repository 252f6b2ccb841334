/*
 * Builds the input panel for one measurement model and its item list. It lets the user pick values
 * and a past time through picker dialogs, then colours each value against the item's limits. The
 * caller sets the model and the items before init() runs; init inflates the layout, builds the
 * rows according to typeDisplay, sets the time and replays any stored values. Row clicks open a
 * single-number or multi-number dialog, whose callbacks turn the numbers into strings and pass
 * them to onChangeValues(String...). That method writes realValue into the shared items, redraws
 * rows and arrows, and then rechecks the submit button. The chosen time is written back into the
 * model's defDate.
 */
package com.privano.gxy.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privano.gxy.R;
import com.privano.gxy.dialog.CustomDateTimePickDialog;
import com.privano.gxy.dialog.CustomMultiNumPickDialog;
import com.privano.gxy.dialog.CustomSingleNumPickDialog;
import com.privano.gxy.model.TendencyInputModel;
import com.privano.gxy.model.TendencyInputModelItem;
import com.privano.gxy.tendency.TendencyAddDataFragment;
import com.privano.tool.UserMrg;

import java.util.ArrayList;
import java.util.Calendar;

import org.chenai.util.TimeUtil;

/**
 * Implements the dialog listener interfaces itself, so every picker result and every cancel comes
 * back to this view.
 */
public class TendencyAddDataContentView extends LinearLayout implements DialogInterface.OnCancelListener, View.OnClickListener,
		CustomMultiNumPickDialog.OnChangeMultiNumListener, CustomSingleNumPickDialog.OnChangeNumListener,
		CustomDateTimePickDialog.OnTimeChangeListener {

	/**
	 * Supplies label, typeDisplay, isFloat and defDate; init reads it straight away, so it must be
	 * set before init runs.
	 */
	private TendencyInputModel mModel;
	/**
	 * Holds the input rows in the order they were added; child i is row i, which setInputValue and
	 * checkValueLimitBy3 rely on.
	 */
	private LinearLayout layoutInput;
	private TextView tvError;
	private TextView tvTime;
	private View btnSubmit;
	/**
	 * List handed in by the caller; each entry's realValue is overwritten here as the user picks
	 * values.
	 */
	private ArrayList<TendencyInputModelItem> items;
	/**
	 * HTML templates filled by String.format and rendered through Html.fromHtml; red marks
	 * out-of-range values and the second colour marks in-range ones.
	 */
	private String mFormatRed = "<font color='#ff0000'>%s</font>";
	private String mFormatGreen = "<font color='#1a9293'>%s</font>";
	private TendencyAddDataFragment main;
	/**
	 * Index of the item the single-number dialog edits; showSetSingleValueDialog sets it and
	 * onChangeValues reads it for types 0 and 3.
	 */
	private int mPosition;

	public void setFragment(TendencyAddDataFragment main) {
		this.main = main;
	}

	public TendencyAddDataContentView(Context context) {
		super(context);
	}

	public TendencyAddDataContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TendencyAddDataContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Each call inflates another copy of the layout into this view, so it is meant to run once,
	 * after both setters.
	 */
	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.fragment_tendency_add_data_content, this, true);
		this.btnSubmit = findViewById(R.id.btn_submit);
		btnSubmit.setBackgroundResource(R.drawable.btn_defualt);
		btnSubmit.setOnClickListener(this);
		// Starts disabled; only checkSubmitButton turns it back on.
		btnSubmit.setEnabled(false);

		View tvTitle = findViewById(R.id.tv_title);
		View btnTime = findViewById(R.id.btn_settime);
		layoutInput = (LinearLayout) findViewById(R.id.layout_input);
		tvTime = (TextView) findViewById(R.id.tv_settime);
		tvError = (TextView) findViewById(R.id.tv_error);
		tvError.setTextColor(Color.RED);
		// The title background is picked by the exact label text, ignoring case; any other label
		// keeps the layout's default.
		if ("血糖".equalsIgnoreCase(mModel.label)) {
			tvTitle.setBackgroundResource(R.drawable.tendency_add_title);
		} else if ("血压".equalsIgnoreCase(mModel.label)) {
			tvTitle.setBackgroundResource(R.drawable.tendency_add_title_center);
		} else if ("BMI".equalsIgnoreCase(mModel.label)) {
			tvTitle.setBackgroundResource(R.drawable.tendency_add_title_right);
		}

		btnTime.setOnClickListener(this);

		initInputsView();

		// A preset defDate is shown as it is; otherwise the current time is formatted and also
		// stored into defDate.
		if (!TextUtils.isEmpty(mModel.defDate)) {
			tvTime.setText(mModel.defDate);
		} else {
			onChangeTime(Calendar.getInstance());
		}

		// Fills the rows from stored realValue. Empty and literal "null" values before a stored
		// value stay as "", so value i keeps to item i; type 3 stores values[0] on mPosition, item 0
		// here. A parse failure is only logged, and rows already drawn stay as they are.
		try {//自动
			mPosition = 0;
			ArrayList<String> values = new ArrayList<String>();
			for (int i = 0; i < items.size(); i++) {
				if (!TextUtils.isEmpty(items.get(i).realValue) && !"null".equalsIgnoreCase(items.get(i).realValue)) {
					while (values.size() < i) {
						values.add("");
					}
					values.add(items.get(i).realValue);
				}
			}
			String[] mValues = new String[values.size()];
			onChangeValues(values.toArray(mValues));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For typeDisplay 3 there is one row per item: the first row gets the top background, the last
	 * the bottom one and the others the centre one, and a single item gets the top one. Every
	 * other type shows one row titled with the model label, so all of that type's values are drawn
	 * in row 0.
	 */
	private void initInputsView() {

		LinearLayout root = layoutInput;
		System.out.println("mModel.typeDisplay:" + mModel.typeDisplay);
		if (mModel.typeDisplay == 3) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				View view = this.createItemView(root, i);
				if (i == 0) {
					view.setBackgroundResource(R.drawable.button_white_up);
				} else if (i == size - 1) {
					view.setBackgroundResource(R.drawable.button_white_buttom);
				} else {
					view.setBackgroundResource(R.drawable.button_white_center);
				}
			}
		} else {
			View item = View.inflate(getContext(), R.layout.item_input_tendency, null);
			View view = item.findViewById(R.id.btn_label);
			TextView tvLabel = (TextView) item.findViewById(R.id.tv_label);
			tvLabel.setText(mModel.label);
			view.setOnClickListener(this);
			view.setBackgroundResource(R.drawable.button_border);
			root.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			TextView tvDesc = (TextView) item.findViewById(R.id.tv_decs);
			// Only the "bmi" and "血压" labels get a fixed range text here; other labels leave the
			// description as the layout sets it.
			if ("bmi".equalsIgnoreCase(mModel.label)) {
				tvDesc.setVisibility(View.VISIBLE);
				tvDesc.setText(Html.fromHtml(String.format("%s标准范围（%s）", "bmi", "18.5-24")));
			} else if ("血压".equals(mModel.label)) {
				tvDesc.setVisibility(View.VISIBLE);
				tvDesc.setText(Html.fromHtml("标准范围 收缩压/舒张压 （90-140）/（60-90）"));
			}
		}
	}

	/**
	 * 获取录入的值
	 * 
	 * @param index
	 * @return
	 */
	private String getInputValue(int index) {
		// Returns the stored text unparsed; checkSubmitButton counts only null or empty as
		// missing.
		return items.get(index).realValue;
	}

	/**
	 * 设置输入值
	 * 
	 * @param index 第几个item
	 * @param value
	 * @param isGreen 是否显示为绿色（正常）
	 */
	private void setInputValue(int index, String value, boolean isGreen) {
		// index is the child position in layoutInput. Types other than 3 have a single row, so
		// callers pass 0 for them. E.g. "22.5" with isGreen false renders as <font
		// color='#ff0000'>22.5</font>.
		LinearLayout root = layoutInput;
		View item = root.getChildAt(index);
		TextView tvValue = (TextView) item.findViewById(R.id.tv_value);
		if (isGreen) {
			tvValue.setText(Html.fromHtml(String.format(mFormatGreen, value)));
		} else {
			tvValue.setText(Html.fromHtml(String.format(mFormatRed, value)));
		}
	}

	/**
	 * 创建item
	 * 
	 * @param root
	 * @param i
	 */
	private View createItemView(ViewGroup root, int i) {
		// Adds one row to root and returns it. For type 3 the button's tag holds i, which
		// showSetValueDialog reads back to know which item was clicked.
		View item = View.inflate(getContext(), R.layout.item_input_tendency, null);
		View view = item.findViewById(R.id.btn_label);
		TextView tvDesc = (TextView) item.findViewById(R.id.tv_decs);
		TextView tvLabel = (TextView) item.findViewById(R.id.tv_label);
		tvLabel.setText(items.get(i).name);
		if (mModel.typeDisplay == 3) {
			view.setTag(i);
			// Rows whose name contains "空腹血糖" show a fixed range instead of the item's own limits:
			// 4.4-7.2 when the default member's callreason is 1, else 3.61-7.0.
			if (!items.get(i).name.contains("空腹血糖")) {
				setValueLimit(tvDesc, items.get(i));
			} else {
				tvDesc.setVisibility(View.VISIBLE);
				if (UserMrg.DEFAULT_MEMBER != null && UserMrg.DEFAULT_MEMBER.callreason == 1) {
					System.out.println("是糖尿病");
					tvDesc.setText(Html.fromHtml(String.format("标准范围（%s）", " 4.4-7.2")));
				} else {
					tvDesc.setText(Html.fromHtml(String.format("标准范围（%s）", 3.61 + "-" + 7.0)));
				}
			}

		} else if ("bmi".equalsIgnoreCase(mModel.label)) {
			tvDesc.setVisibility(View.VISIBLE);
			tvDesc.setText(Html.fromHtml(String.format("%s标准范围（%s）", "bmi", "18.5-24")));
		}
		view.setOnClickListener(this);
		// Every row except the last gets the centre background on its button; the last row gets
		// the bottom one.
		if (items.size() - 1 > i) {
			view.setBackgroundResource(R.drawable.button_white_center);
		} else {
			view.setBackgroundResource(R.drawable.button_white_buttom);
		}
		root.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		return item;
	}

	public void setTendencyInputModel(TendencyInputModel model) {
		this.mModel = model;
	}

	public void setTendencyInputModelItem(ArrayList<TendencyInputModelItem> items) {
		this.items = items;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflated from a layout, the model is not set yet: the caller sets it, then calls init().
		if (mModel != null) {
			init();
		}
	}

	@Override
	public void onClick(View v) {
		// All rows share the id btn_label, so one case serves every row; the row is told apart
		// later by its tag.
		int id = v.getId();
		switch (id) {
		case R.id.btn_settime:
			showSetTimeDialog();
			break;
		case R.id.btn_label:
			showSetValueDialog(v);
			break;
		}
	}

	/**
	 * 时间框
	 */
	public void showSetTimeDialog() {
		// The picker allows times from one year before now up to now, with now as the default;
		// onChangeTime rejects later times as well.
		CustomDateTimePickDialog.Builder builder = new CustomDateTimePickDialog.Builder(getContext());
		builder.setDefaultTime(Calendar.getInstance());
		builder.setOnTimeChangeListener(this);
		Calendar startTime = Calendar.getInstance();
		Calendar mCalendar = Calendar.getInstance();
		builder.setDefaultTime(mCalendar);
		startTime.add(Calendar.YEAR, -1);
		long endTime = mCalendar.getTimeInMillis();
		long startTimes = startTime.getTimeInMillis();
		builder.setLimitTime(startTimes, endTime);
		builder.create().show();
	}

	/**
	 * 显示单个录入框
	 * 
	 * @param position 第几个item
	 */
	public void showSetSingleValueDialog(int position) {
		// Stored before the dialog opens, so that onChangeValues knows which item the returned
		// number belongs to.
		this.mPosition = position;
		TendencyInputModelItem item = items.get(position);
		float defNum;
		String dValue = item.realValue;
		// A non-empty realValue other than the literal "null" must parse as a float; otherwise
		// Float.valueOf throws NumberFormatException.
		if (!TextUtils.isEmpty(dValue) && !"null".equalsIgnoreCase(dValue)) {
			defNum = Float.valueOf(dValue);
		} else {
			// With no stored value, the dialog opens at the item's defValue.
			defNum = item.defValue;
		}
		
		Log.i("TendencyAddDataContentFragment", String.format("最大值：%d   最小值:%d", item.limitMin,item.limitMax));
		CustomSingleNumPickDialog.Builder builder = new CustomSingleNumPickDialog.Builder(getContext());
		builder.setDefaultNum(defNum);
		builder.setFloat(mModel.isFloat);
		builder.setUnit(item.strUnit);
		builder.setLimit(item.limitMin, item.limitMax);
		builder.setOnChangeNumListener(this);
		Dialog dialog = builder.create();
		// Cancelling changes no value; it only rechecks the submit button.
		dialog.setOnCancelListener(this);
		dialog.show();
	}

	/**
	 * 显示多个录入框
	 */
	public void showSetMultiValueDialog() {
		// Builds parallel arrays, where entry i describes item i, and opens one dialog for all
		// items; the result returns through onChange(Dialog, float[]).
		int len = items.size();
		int[] limitMax = new int[len];
		int[] limitMin = new int[len];
		float[] values = new float[len];
		String[] titles = new String[len];
		String[] units = new String[len];
		for (int i = 0; i < len; i++) {
			TendencyInputModelItem item = items.get(i);
			limitMax[i] = item.limitMax;
			limitMin[i] = item.limitMin;
			// An empty realValue falls back to defValue; any other text must parse as a float.
			values[i] = TextUtils.isEmpty(item.realValue) ? item.defValue : Float.valueOf(item.realValue);
			titles[i] = item.name;
			units[i] = item.strUnit;
		}

		CustomMultiNumPickDialog.Builder builder = new CustomMultiNumPickDialog.Builder(getContext());
		builder.setMultiDefaultNum(values);
		builder.setMultiTitles(titles);
		builder.setMultiLimit(limitMin, limitMax);
		builder.setMultiUnits(units);
		builder.setOnChangeMultiNumListener(this);
		Dialog dialog = builder.create();
		dialog.setOnCancelListener(this);
		dialog.show();
	}

	public void showSetValueDialog(View v) {
		// An empty item list shows a toast and opens nothing; a typeDisplay outside 0 to 3 also
		// opens nothing.
		if (items.isEmpty()) {
			showToast("数据库出错");
		} else {
			switch (mModel.typeDisplay) {
			case 0:
				showSetSingleValueDialog(0);
				break;
			case 1:
			case 2:
				showSetMultiValueDialog();
				break;
			case 3:
				// This cast needs the integer tag set in createItemView, which type 3 rows carry.
				int position = (Integer) v.getTag();
				showSetSingleValueDialog(position);
				break;
			}
		}
	}

	/**
	 * 手动修改时间
	 */
	@Override
	public void onChange(Dialog dialog, Calendar cal) {
		// Callback from the date-time picker.
		onChangeTime(cal);
	}

	/**
	 * 改变时间
	 * 
	 * @param cal
	 */
	private void onChangeTime(Calendar cal) {
		// A time later than now shows a toast and leaves both the label and defDate unchanged.
		// Otherwise the time is formatted to the minute and written to the label and to
		// mModel.defDate.
		if (Calendar.getInstance().getTimeInMillis() < cal.getTimeInMillis()) {//大于当前时间
			Toast.makeText(getContext(), "亲，此处要选择过去的时间哦！", Toast.LENGTH_SHORT).show();
		} else {
			String time = TimeUtil.fomateTime(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm");
			tvTime.setText(time);
			mModel.defDate = time;
		}
	}

	/**
	 * 设置多个录入项值
	 * 
	 * @param values
	 */
	private void onChangeValues(String... values) {
		// An empty array does nothing, not even the submit check. Otherwise the branch matching
		// typeDisplay stores the values and redraws, and checkSubmitButton runs at the end even if
		// no branch matched.
		int len = values.length;
		if (len != 0) {
			tvError.setText("");
			// Type 2 copies each non-empty value into the item with the same index; an empty value
			// keeps that item's previous value.
			if (mModel.typeDisplay == 2) {
				for (int i = 0; i < len; i++) {
					if (!TextUtils.isEmpty(values[i])) {
						items.get(i).realValue = values[i];
					}
				}
				// For a "bmi" label, item 0 is height and item 1 is weight, and 10000 * weight /
				// height² gives kg/m² when height is in centimetres. E.g. 170 and 65 give 650000 /
				// 28900 ≈ 22.49, shown in green as "22.5" with no arrow.
				if (mModel.label.equalsIgnoreCase("bmi")) {
					if (!TextUtils.isEmpty(items.get(0).realValue) && !TextUtils.isEmpty(items.get(1).realValue)) {
						float height = Float.valueOf(items.get(0).realValue);
						float weight = Float.valueOf(items.get(1).realValue);
						float bmi = 10000 * weight / (height * height);
						TextView tv = ((TextView) layoutInput.getChildAt(0).findViewById(R.id.tv_sign));
						// Bands: above 24, including 28 and up, is red with ↑; 18.5 to 24
						// inclusive is green with no arrow; below 18.5 is red with ↓. E.g. 26.0
						// shows ↑.
						if (bmi >= 28) {
							tv.setVisibility(View.VISIBLE);
							tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
							setInputValue(0, String.format("%.1f", bmi), false);
						} else if (bmi < 28 && bmi > 24) {
							tv.setVisibility(View.VISIBLE);
							tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
							setInputValue(0, String.format("%.1f", bmi), false);
						} else if (bmi <= 24 && bmi >= 18.5) {
							tv.setVisibility(View.GONE);
							setInputValue(0, String.format("%.1f", bmi), true);
						} else {
							tv.setVisibility(View.VISIBLE);
							tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
							setInputValue(0, String.format("%.1f", bmi), false);
						}
					}
				}
			} else if (mModel.typeDisplay == 3 || mModel.typeDisplay == 0) {
				// Types 3 and 0 store only the dialog's first value, at the mPosition set by
				// showSetSingleValueDialog (item 0 in type 0's single row). It then rechecks and
				// redraws every row that has a value; the literal "null" counts as empty, as in init.
				items.get(mPosition).realValue = values[0];
				int size = items.size();
				for (int i = 0; i < size; i++) {
					if (!TextUtils.isEmpty(items.get(i).realValue) && !"null".equalsIgnoreCase(items.get(i).realValue)) {
						// checkValueLimitBy3 sets the row's arrow and reports whether the value is
						// in range; the row then shows the value followed by the item's strUnit.
						boolean b = checkValueLimitBy3(i, items.get(i), Float.valueOf(items.get(i).realValue));
						setInputValue(i, items.get(i).realValue + items.get(i).strUnit, b);
					}
				}
			} else if (mModel.typeDisplay == 1 || "血压".equals(mModel.label)) {//血压
				// values[0] and values[1] are the two readings (for 血压 the two pressures), shown
				// together in row 0 as "a/b" plus the first item's unit. Fewer than two values throws here.
				String valueText = values[0] + "/" + values[1] + items.get(0).strUnit;
				float num0 = Float.valueOf(values[0]);
				float num1 = Float.valueOf(values[1]);
				items.get(0).realValue = values[0];
				items.get(1).realValue = values[1];
				TextView tv = ((TextView) layoutInput.getChildAt(0).findViewById(R.id.tv_sign));
				tv.setVisibility(View.GONE);
				// Checks run in order: reading 0 high, reading 1 high, reading 0 low, reading 1
				// low. Any hit shows the row in red, and the arrow appears only under the extra
				// condition. With limits 90-140 and 60-90, 150/80 shows ↑, while 150/50 is red
				// with no arrow.
				if (num0 > items.get(0).maxValue) {
					if (num1 > items.get(1).minValue) {
						tv.setVisibility(View.VISIBLE);
						tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
					}
					setInputValue(0, valueText, false);
				} else if (num1 > items.get(1).maxValue) {
					if (num0 > items.get(0).minValue) {
						tv.setVisibility(View.VISIBLE);
						tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
					}
					setInputValue(0, valueText, false);
				} else if (num0 < items.get(0).minValue) {
					if (num1 < items.get(1).maxValue) {
						tv.setVisibility(View.VISIBLE);
						tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
					}
					setInputValue(0, valueText, false);
				} else if (num1 < items.get(1).minValue) {
					if (num0 < items.get(0).maxValue) {
						tv.setVisibility(View.VISIBLE);
						tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
					}
					setInputValue(0, valueText, false);
				} else {
					// Both readings are inside their limits, inclusive: the row is green with no
					// arrow.
					tv.setVisibility(View.GONE);
					setInputValue(0, valueText, true);
				}

			}
			checkSubmitButton();
		}
	}

	/**
	 * 设置多个录入项值
	 * 
	 * @param values
	 */
	private void onChangeValues(float... values) {
		// Dialog numbers become text here. With isFloat, String.valueOf keeps the fraction (7.5
		// gives "7.5"); otherwise the int cast truncates toward zero (7.9 gives "7").
		String[] strings = new String[values.length];
		for (int i = 0; i < strings.length; i++) {
			if (mModel.isFloat) {
				strings[i] = String.valueOf(values[i]);
			} else {
				strings[i] = (int) values[i] + "";
			}
		}
		onChangeValues(strings);
	}

	private void appendError(String msg) {
		// Appends msg and a line break; called with "" it just ends the current line.
		tvError.append(msg + "\n");
	}

	/** 显示数值限制 */
	private void setValueLimit(TextView tv, TendencyInputModelItem item) {
		// Shows the item's min-max range; without isFloat both ends are cast to int, which drops
		// any fraction.
		tv.setVisibility(View.VISIBLE);
		String strLimit;
		if (mModel.isFloat) {
			strLimit = item.minValue + "-" + item.maxValue;
		} else {
			strLimit = (int) item.minValue + "-" + (int) item.maxValue;
		}
		tv.setText(Html.fromHtml(String.format("标准值范围（%s）", strLimit)));
	}

	/**
	 * 检查是否超标 （类型3时）
	 * 
	 * @param position
	 * @param item
	 * @param value
	 * @return
	 */
	private boolean checkValueLimitBy3(int position, TendencyInputModelItem item, float value) {
		// When both limits are 0 the item counts as unlimited: the arrow is left as it is and true
		// is returned. Otherwise the row at position shows ↑ above max, ↓ below min and no arrow
		// in between. The bounds are inclusive, so a value equal to max is in range.
		boolean inRange = true;
		if (item.maxValue != 0 || item.minValue != 0) {
			TextView tv = ((TextView) layoutInput.getChildAt(position).findViewById(R.id.tv_sign));
			if (value > item.maxValue) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
			} else if (value < item.minValue) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
			} else {
				tv.setVisibility(View.GONE);
			}
			if (value <= item.maxValue && value >= item.minValue) {
				inRange = true;
			} else {
				inRange = false;
			}
		}
		return inRange;
	}

	/**
	 * 检查是否超标
	 * 
	 * @param item
	 * @param value
	 * @return
	 */
	private boolean checkValueLimit(TendencyInputModelItem item, float value) {
		// Same range rule as checkValueLimitBy3, but instead of an arrow it appends a coloured
		// high, low or normal sentence with the range to tvError, then a line break. Limits of 0
		// and 0 skip the check and return true.
		boolean inRange = true;

		if (item.maxValue != 0 || item.minValue != 0) {
			String strLimit;
			if (mModel.isFloat) {
				strLimit = item.minValue + "-" + item.maxValue;
			} else {
				strLimit = (int) item.minValue + "-" + (int) item.maxValue;
			}

			if (value > item.maxValue) {
				tvError.append(Html.fromHtml(String.format(mFormatRed, String.format("您的%s偏高,标准值范围（%s）", item.name, strLimit))));
				appendError("");
			} else if (value < item.minValue) {
				tvError.append(Html.fromHtml(String.format(mFormatRed, String.format("您的%s偏低,标准值范围（%s）", item.name, strLimit))));
				appendError("");
			} else {
				tvError.append(Html.fromHtml(String.format(mFormatGreen, String.format("您的%s正常,标准值范围（%s）", item.name, strLimit))));
				appendError("");
			}

			if (value <= item.maxValue && value >= item.minValue) {
				inRange = true;
			} else {
				inRange = false;
			}
		}

		return inRange;
	}

	@Override
	public void onChange(Dialog dialog, float num) {
		// A single-dialog result goes through the float varargs overload as a one-element array.
		onChangeValues(num);
	}

	private void showToast(String toast) {
		Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 修改多个录入项
	 */
	@Override
	public void onChange(Dialog dialog, float[] nums) {
		// A multi-dialog result: nums[i] belongs to item i.
		onChangeValues(nums);
	}

	public void clearData() {
		// Clears each row's value text, hides its arrow and empties the error text. Only the views
		// change; the items keep their realValue, and defDate and the submit button stay as they
		// are.
		LinearLayout root = layoutInput;
		for (int i = 0; i < root.getChildCount(); i++) {
			View view = root.getChildAt(i);
			TextView tv = (TextView) view.findViewById(R.id.tv_value);
			View tvSign = view.findViewById(R.id.tv_sign);
			tv.setText(null);
			tvSign.setVisibility(View.GONE);
		}
		tvError.setText(null);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Whatever was stored before the cancel still decides whether submit is enabled.
		checkSubmitButton();
	}

	/**
	 * Type 3 enables submit as soon as any item has a value. Other types need every item to be
	 * non-empty, because once isSubmit is false the isSubmit && input branch cannot set it back;
	 * e.g. "120" and "" leave it false. The do-while reads item 0 before checking the size, so
	 * items must be non-empty. This method only enables the button and never disables it.
	 */
	private void checkSubmitButton() {
		boolean isSubmit = true;
		int i = 0;
		do {
			boolean input = !TextUtils.isEmpty(getInputValue(i));
			if (mModel.typeDisplay == 3 && input) {
				isSubmit = true;
				break;
			} else if (isSubmit && input) {
				isSubmit = true;
			} else {
				isSubmit = false;
			}
			i++;
		} while (i < items.size());
		if (isSubmit) {
			btnSubmit.setEnabled(true);
			btnSubmit.setBackgroundResource(R.drawable.button_green);
			btnSubmit.setVisibility(View.VISIBLE);
		}
	}
}
