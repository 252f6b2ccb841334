/*
 * Lets the user type up to three numbers in one dialog. The number of slots comes from titles,
 * capped at the three fixed slots; each unused slot has its title's parent row hidden. Each used
 * slot shows its title with its range and unit and starts at its default, or at min. On "确定" every
 * field is read through NumPick.read, and the dialog stays open at the first bad value.
 */
package com.privano.gxy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privano.gxy.R;

/**
 * 多个数值选择框（最多三列, title_i over wheel_num_i）: "确定" hands the numbers in item order to the
 * listener when every one is within its limits.
 */
public class CustomMultiNumPickDialog {

	public interface OnChangeMultiNumListener {
		void onChange(Dialog dialog, float[] num);
	}

	/**
	 * Parallel arrays: slot i uses TITLES[i] for its title and NUMS[i] for its field.
	 */
	private static final int[] TITLES = { R.id.title_0, R.id.title_1, R.id.title_2 };
	private static final int[] NUMS = { R.id.wheel_num0, R.id.wheel_num1, R.id.wheel_num2 };

	public static class Builder {
		private final Context context;
		private float[] defNums = new float[0];
		private String[] titles = new String[0];
		private String[] units = new String[0];
		/**
		 * min and max are indexed for every used slot without a length check, so each needs at
		 * least as many entries as the titles in use.
		 */
		private int[] min = new int[0], max = new int[0];
		private OnChangeMultiNumListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMultiDefaultNum(float[] nums) {
			defNums = nums;
			return this;
		}

		public Builder setMultiTitles(String[] titles) {
			this.titles = titles;
			return this;
		}

		public Builder setMultiLimit(int[] min, int[] max) {
			this.min = min;
			this.max = max;
			return this;
		}

		public Builder setMultiUnits(String[] units) {
			this.units = units;
			return this;
		}

		public Builder setOnChangeMultiNumListener(OnChangeMultiNumListener l) {
			listener = l;
			return this;
		}

		public Dialog create() {
			final Dialog dialog = CustomSingleNumPickDialog.NumPick.dialog(context, R.layout.dialog_multi_num_pick);
			// With four titles, n is 3 and the fourth title is ignored; with no titles set, n is 0
			// and every row is hidden.
			final int n = Math.min(titles.length, TITLES.length);
			final EditText[] edts = new EditText[n];
			for (int i = 0; i < TITLES.length; i++) {
				View title = dialog.findViewById(TITLES[i]);
				View num = dialog.findViewById(NUMS[i]);
				if (i >= n) {
					((View) title.getParent()).setVisibility(View.GONE);
					continue;
				}
				// A missing or null unit shows as nothing. For example, title "收缩压", min 60, max
				// 250 and unit "mmHg" produce "收缩压（60-250mmHg）".
				String unit = i < units.length && units[i] != null ? units[i] : "";
				((TextView) title).setText(String.format("%s（%d-%d%s）", titles[i], min[i], max[i], unit));
				edts[i] = (EditText) num;
				// Input is integer only, and defaults are shown truncated to whole numbers.
				edts[i].setInputType(InputType.TYPE_CLASS_NUMBER);
				// A missing default falls back to min.
				edts[i].setText(CustomSingleNumPickDialog.NumPick.format(i < defNums.length ? defNums[i] : min[i], false));
			}
			dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					float[] nums = new float[n];
					for (int i = 0; i < n; i++) {
						Float num = CustomSingleNumPickDialog.NumPick.read(context, edts[i], min[i], max[i]);
						// Stops at the first field that fails. read has already shown its toast,
						// and later fields are not checked.
						if (num == null) {
							return;
						}
						nums[i] = num;
					}
					dialog.dismiss();
					if (listener != null) {
						listener.onChange(dialog, nums);
					}
				}
			});
			return dialog;
		}
	}
}
