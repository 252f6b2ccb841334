/*
 * One question of the member profile form. It keeps its answer as JSON text in mInputModel.value
 * and shows it either in an EditText or as a pair of check buttons. setInputModel picks the widget
 * by type and loads the saved or default value through setValue, which redraws the text and works
 * out checkIndex. Typing writes back through the TextWatcher for text types, and the check
 * buttons, option window and date picker write through select or setValue. The host calls
 * checkOnClick when the row is tapped, and the two listeners hear every selection.
 */
package com.privano.gxy.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privano.gxy.R;
import com.privano.gxy.model.InputModel;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 成员档案表单的一行（布局 item_input）。tag 为题目名称，值为JSON文本，存放在 mInputModel.value：
 * 类型2(数字)、6(日期)、7(文字)在 "value" 里放文字，其它类型（1单选，3两项勾选，4、5多选）在 "code" 里放选项的值；
 * 4、5 为逗号连起的多个对象 {a},{b}。
 */
public class InputItemView extends LinearLayout implements View.OnClickListener {

	public interface OnCheckListener {
		void onCheck(InputItemView item, int index);
	}

	/**
	 * Every change of answer is written to value here, and getValue returns it as is.
	 */
	public InputModel mInputModel;
	private final TextView tvLabel;
	private final TextView tvSign;
	private final EditText edtValue;
	private final View layoutCheck;
	private final CompoundButton checkOk;
	private final CompoundButton checkNo;
	/**
	 * Index into items and itemValues of the first option in value that matched, or -1 if none
	 * did.
	 */
	private int checkIndex = -1;
	private boolean inputSign;
	/**
	 * True while setValue calls setText, so the TextWatcher does not turn the shown labels back
	 * into a JSON value.
	 */
	private boolean settingValue;
	private OnCheckListener mCheckListener;
	private DialogInterface.OnClickListener mRadioListener;

	public InputItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.item_input, this);
		tvLabel = (TextView) findViewById(R.id.btn_label);
		tvSign = (TextView) findViewById(R.id.tv_sign);
		edtValue = (EditText) findViewById(R.id.edt_value);
		layoutCheck = findViewById(R.id.btn_check);
		checkOk = (CompoundButton) findViewById(R.id.check_ok);
		checkNo = (CompoundButton) findViewById(R.id.check_no);
		checkOk.setOnClickListener(this);
		checkNo.setOnClickListener(this);
		edtValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!settingValue && isTextType()) {
					// Text types store {"value": text, "code": tag}, plus pcode when set;
					// whitespace-only input clears the answer to "".
					mInputModel.value = TextUtils.isEmpty(s.toString().trim()) ? "" : toJson(s.toString().trim(), mInputModel.tag);
				}
			}
		});
	}

	public void setInputModel(InputModel model) {
		mInputModel = model;
		// The view tag is the trimmed name, the same text as the label.
		setTag(model.name.trim());
		tvLabel.setText(model.name.trim());
		// Type 3 needs items to have at least two entries, shown on the two check buttons.
		if (model.type == 3) {
			edtValue.setVisibility(View.GONE);
			layoutCheck.setVisibility(View.VISIBLE);
			checkOk.setText(model.items[0]);
			checkNo.setText(model.items[1]);
		} else {
			layoutCheck.setVisibility(View.GONE);
			edtValue.setVisibility(View.VISIBLE);
			if (model.type == 7 || model.type == 2) {
				edtValue.setHint(TextUtils.isEmpty(model.extra) ? "请输入" : "请输入(" + model.extra + ")");
				if (model.type == 2) {
					edtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
			} else {
				// Choice and date types cannot be typed into; their value is set through
				// checkOnClick.
				edtValue.setHint("请选择");
				edtValue.setFocusable(false);
				edtValue.setClickable(false);
				edtValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}
		}
		// A saved value wins over the default; with neither, the row stays empty and checkIndex
		// keeps its value.
		if (!TextUtils.isEmpty(model.value)) {
			setValue(model.value);
		} else if (!TextUtils.isEmpty(model.defValue)) {
			setValue(model.defValue);
		}
	}

	public InputModel getInputModel() {
		return mInputModel;
	}

	private boolean isTextType() {
		return mInputModel.type == 2 || mInputModel.type == 6 || mInputModel.type == 7;
	}

	/**
	 * code is the tag for typed values and the option's itemValues entry for choices, and pcode is
	 * added only when tagGroup is set. Returns "" if building the JSON fails.
	 */
	private String toJson(String value, String code) {
		try {
			JSONObject json = new JSONObject();
			json.put("value", value);
			json.put("code", code);
			if (!TextUtils.isEmpty(mInputModel.tagGroup)) {
				json.put("pcode", mInputModel.tagGroup);
			}
			return json.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** 设置值（JSON文本，多选为 {a},{b}），同时更新显示与选中序号 */
	public void setValue(String json) {
		mInputModel.value = json == null ? "" : json;
		settingValue = true;
		try {
			checkIndex = -1;
			if (TextUtils.isEmpty(mInputModel.value)) {
				edtValue.setText("");
			} else {
				// Wrapping in brackets lets one JSONArray parse both a single object and the
				// comma-joined multi-choice form; for example, {"code":"a"},{"code":"b"} becomes a
				// two-element array.
				JSONArray array = new JSONArray("[" + mInputModel.value + "]");
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					String code = obj.optString("code");
					String value = obj.optString("value");
					// For choices the shown text is the option label found by code, and an
					// unmatched code keeps its stored value text. checkIndex takes the first
					// match: for codes [x, b] with b at index 1, it ends as 1.
					if (!isTextType()) {
						int index = indexOf(code);
						if (checkIndex == -1) {
							checkIndex = index;
						}
						if (index != -1) {
							value = mInputModel.items[index];
						}
					}
					if (text.length() > 0) {
						text.append(",");
					}
					text.append(value);
				}
				// Labels are joined with commas, so two choices show as "A,B".
				edtValue.setText(text.toString());
			}
		} catch (Exception e) {
			// On a parse error value already holds the new string, while the text may still show
			// the old answer.
			e.printStackTrace();
		} finally {
			// Reset in finally so that a parse error cannot leave typing cut off from the model.
			settingValue = false;
		}
		// The check buttons follow checkIndex for every type, though they are only visible for
		// type 3.
		showCheck();
	}

	public String getValue() {
		return mInputModel.value;
	}

	private int indexOf(String code) {
		if (mInputModel.itemValues != null) {
			for (int i = 0; i < mInputModel.itemValues.length; i++) {
				// Codes are compared exactly with equals; with null itemValues no option is ever
				// found.
				if (mInputModel.itemValues[i].equals(code)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** 选中的序号，-1为未选 */
	public int getCheckIndex() {
		return checkIndex;
	}

	/** 是否选中第一项（如性别的"男"） */
	public boolean isCheck() {
		return checkIndex == 0;
	}

	/** 选中第一项(true)或第二项(false)，并触发选择事件 */
	public void setCheck(boolean check) {
		select(check ? 0 : 1);
	}

	private void select(int index) {
		// Out-of-range indices and rows without options are ignored; itemValues must be at least
		// as long as items.
		if (mInputModel.items == null || index < 0 || index >= mInputModel.items.length) {
			return;
		}
		// The model changes first and the listeners run after, so they read the new value;
		// mRadioListener gets a null dialog.
		setValue(toJson(mInputModel.items[index], mInputModel.itemValues[index]));
		if (mCheckListener != null) {
			mCheckListener.onCheck(this, index);
		}
		if (mRadioListener != null) {
			mRadioListener.onClick(null, index);
		}
	}

	private void showCheck() {
		checkOk.setChecked(checkIndex == 0);
		checkNo.setChecked(checkIndex == 1);
	}

	public void setCheckListener(OnCheckListener listener) {
		mCheckListener = listener;
	}

	public void setOnRadioClickListener(DialogInterface.OnClickListener listener) {
		mRadioListener = listener;
	}

	public void setInputSign(boolean sign) {
		inputSign = sign;
		// INVISIBLE rather than GONE, so the label keeps its position.
		tvSign.setVisibility(sign ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean hasInputSign() {
		return inputSign;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabling the row disables the inner widgets too, and checkOnClick also checks
		// isEnabled.
		edtValue.setEnabled(enabled);
		checkOk.setEnabled(enabled);
		checkNo.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		if (v == checkOk) {
			select(0);
		} else if (v == checkNo) {
			select(1);
		}
	}

	/** 点击本行：单选弹出选项，日期弹出日期选择，文字输入获得焦点 */
	public void checkOnClick() {
		if (!isEnabled()) {
			return;
		}
		switch (mInputModel.type) {
		case 2:
		case 7:
			edtValue.requestFocus();
			break;
		case 3:
			// Type 3 toggles: from the first option to the second, and from the second or from no
			// choice to the first.
			select(checkIndex == 0 ? 1 : 0);
			break;
		case 6:
			Calendar c = Calendar.getInstance();
			try {
				// Starts the picker at the stored "yyyy-MM-dd" date. Calendar months are 0-based,
				// so a stored month 03 is set as 2.
				String[] ymd = new JSONObject(mInputModel.value).optString("value").split("-");
				c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
			} catch (Exception e) {
				// 尚无日期时从今天开始
			}
			new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// The picker gives a 0-based month, hence month + 1, and the date is stored
					// zero-padded as a typed value, with the tag as code.
					setValue(toJson(String.format("%04d-%02d-%02d", year, month + 1, day), mInputModel.tag));
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			break;
		default:
			// Without options there is nothing to show.
			if (mInputModel.items == null) {
				return;
			}
			// Other types open a window over items with the current choice marked, and a pick goes
			// through select like the check buttons.
			SingleInputItemWindow window = new SingleInputItemWindow(getContext(), mInputModel.items,
					mInputModel.name.trim(), checkIndex, 0, 0);
			window.setOnItemClick(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					select(which);
				}
			});
			window.setOutTouchCancel(true);
			window.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
			break;
		}
	}
}
