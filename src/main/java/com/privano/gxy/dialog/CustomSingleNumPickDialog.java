/*
 * Offers one number in two linked views: the text field "num" and the SeekBar "rule". Dragging
 * maps progress to min + progress / scale and writes that into the field; typing does not move the
 * ruler, and "确定" reads only the field. NumPick holds what this dialog shares with the
 * multi-number and date-time dialogs: a titleless dialog whose btn_cancel cancels it, rounding for
 * display, and range-checked reading.
 */
package com.privano.gxy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privano.gxy.R;

/**
 * 单个数值选择框：the number is typed in "num" or moved along the ruler "rule" within the limits; "确定"
 * hands it to the listener, a number outside the limits is refused.
 */
public class CustomSingleNumPickDialog {

	public interface OnChangeNumListener {
		void onChange(Dialog dialog, float num);
	}

	public static class Builder {
		private final Context context;
		private float defNum;
		private boolean isFloat;
		private String unit = "";
		/**
		 * Without setLimit the range is 0-300.
		 */
		private int min = 0, max = 300;
		private OnChangeNumListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setDefaultNum(float num) {
			defNum = num;
			return this;
		}

		public Builder setFloat(boolean isFloat) {
			this.isFloat = isFloat;
			return this;
		}

		public Builder setUnit(String unit) {
			this.unit = unit == null ? "" : unit;
			return this;
		}

		public Builder setLimit(int min, int max) {
			this.min = min;
			this.max = max;
			return this;
		}

		public Builder setOnChangeNumListener(OnChangeNumListener l) {
			listener = l;
			return this;
		}

		public Dialog create() {
			final Dialog dialog = NumPick.dialog(context, R.layout.dialog_single_num_pick);
			((TextView) dialog.findViewById(R.id.tv_title)).setText(String.format("请选择数值（%d-%d%s）", min, max, unit));
			final EditText edt = (EditText) dialog.findViewById(R.id.num);
			// Decimal input is allowed only in float mode.
			edt.setInputType(InputType.TYPE_CLASS_NUMBER | (isFloat ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
			edt.setText(NumPick.format(defNum, isFloat));
			// Float mode works in tenths: with scale 10, one ruler step is 0.1.
			final int scale = isFloat ? 10 : 1;
			SeekBar rule = (SeekBar) dialog.findViewById(R.id.rule);
			// For example, min 30 and max 250 in float mode give a maximum progress of 2200.
			rule.setMax((max - min) * scale);
			// The default is clamped into range only for the ruler, so an out-of-range default
			// puts the ruler at one end while the field still shows the raw default. For example,
			// default 36.5 with min 30 in float mode gives progress 65.
			rule.setProgress(Math.round((Math.min(Math.max(defNum, min), max) - min) * scale));
			rule.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags write to the field, so the initial setProgress above leaves
					// the typed default as it is.
					if (fromUser) {
						edt.setText(NumPick.format(min + progress / (float) scale, isFloat));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The typed value is not snapped to ruler steps; in float mode, extra decimals
					// are passed on as typed.
					Float num = NumPick.read(context, edt, min, max);
					if (num != null) {
						dialog.dismiss();
						if (listener != null) {
							listener.onChange(dialog, num);
						}
					}
				}
			});
			return dialog;
		}
	}

	/** Shared by the number and time dialogs: the dialog with its "取消", and a number shown and read within its limits. */
	static class NumPick {
		static Dialog dialog(Context context, int layout) {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
			dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses cancel rather than dismiss, so a cancel listener on the dialog fires.
					dialog.cancel();
				}
			});
			return dialog;
		}

		static String format(float num, boolean isFloat) {
			// Float mode rounds to one decimal, so 36.47 becomes 364.7, then 365, then "36.5".
			// Integer mode truncates toward zero, so 36.9 becomes "36".
			return isFloat ? String.valueOf(Math.round(num * 10) / 10f) : String.valueOf((int) num);
		}

		/** The number typed, or null (with the error shown) when it is missing or outside min-max. */
		static Float read(Context context, TextView tv, int min, int max) {
			String text = tv.getText().toString().trim();
			float num;
			try {
				// Empty and unparsable text both become NaN, so all bad input takes the same path
				// below.
				num = TextUtils.isEmpty(text) ? Float.NaN : Float.parseFloat(text);
			} catch (NumberFormatException e) {
				num = Float.NaN;
			}
			// Bounds are inclusive. NaN has to be tested by name because every comparison with NaN
			// is false.
			if (Float.isNaN(num) || num < min || num > max) {
				Toast.makeText(context, String.format("请输入%d-%d之间的数值", min, max), Toast.LENGTH_SHORT).show();
				return null;
			}
			return num;
		}
	}
}
