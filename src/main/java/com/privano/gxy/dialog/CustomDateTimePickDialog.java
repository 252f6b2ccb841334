/*
 * Builds a date-time dialog from three NumberPickers. create() turns the limits into a run of
 * calendar days. The first day is the lower-limit day, or one year before the default. The last
 * day is the upper-limit day, or the default day. Each date-wheel index is a day offset from the
 * first day. "确定" rebuilds the time as the first day plus the offset, with the chosen hour and
 * minute, and hands it on. Nothing here checks the result against the limits.
 */
package com.privano.gxy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.privano.gxy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择框：day (within the limit time), hour and minute wheels; "确定" hands the chosen time to the
 * listener, which decides whether it is allowed.
 */
public class CustomDateTimePickDialog {

	public interface OnTimeChangeListener {
		void onChange(Dialog dialog, Calendar cal);
	}

	public static class Builder {
		private final Context context;
		private Calendar defTime = Calendar.getInstance();
		/**
		 * -1 means no limit; any negative value is treated the same way.
		 */
		private long minTime = -1, maxTime = -1;
		private OnTimeChangeListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setDefaultTime(Calendar cal) {
			// Cloned so that later changes to the caller's Calendar do not move the default.
			defTime = (Calendar) cal.clone();
			return this;
		}

		public Builder setOnTimeChangeListener(OnTimeChangeListener l) {
			listener = l;
			return this;
		}

		public Builder setLimitTime(long min, long max) {
			minTime = min;
			maxTime = max;
			return this;
		}

		public Dialog create() {
			final Dialog dialog = CustomSingleNumPickDialog.NumPick.dialog(context, R.layout.dialog_date_time_pick);
			// The first day of the wheel: the day of the lower limit, or a year before the default time.
			final Calendar first = Calendar.getInstance();
			// A lower limit of 0 counts as set, because only negative values mean no limit.
			if (minTime >= 0) {
				first.setTimeInMillis(minTime);
			} else {
				first.setTimeInMillis(defTime.getTimeInMillis());
				first.add(Calendar.YEAR, -1);
			}
			first.set(Calendar.HOUR_OF_DAY, 0);
			first.set(Calendar.MINUTE, 0);
			first.set(Calendar.SECOND, 0);
			first.set(Calendar.MILLISECOND, 0);
			Calendar last = Calendar.getInstance();
			last.setTimeInMillis(maxTime >= 0 ? maxTime : defTime.getTimeInMillis());
			int days = 0;
			Calendar c = (Calendar) first.clone();
			// Counts whole days by stepping one day at a time. For example, a first day on
			// day-of-year 364 of a 365-day year and a last day on day 2 of the next year steps
			// through 365, 1 and 2, so days is 3 and the wheel has four entries.
			while (c.get(Calendar.YEAR) < last.get(Calendar.YEAR) || c.get(Calendar.DAY_OF_YEAR) < last.get(Calendar.DAY_OF_YEAR)) {
				c.add(Calendar.DAY_OF_MONTH, 1);
				days++;
			}
			String[] names = new String[days + 1];
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			c = (Calendar) first.clone();
			// If the default day is not in the range, the wheel starts on the last day.
			int def = days;
			for (int i = 0; i <= days; i++) {
				names[i] = f.format(c.getTime());
				// Matches on year and day of year only; the time of day is ignored.
				if (c.get(Calendar.YEAR) == defTime.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == defTime.get(Calendar.DAY_OF_YEAR)) {
					def = i;
				}
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			final NumberPicker date = (NumberPicker) dialog.findViewById(R.id.wheel_date);
			date.setMinValue(0);
			date.setMaxValue(days);
			date.setDisplayedValues(names);
			date.setValue(def);
			final NumberPicker hour = (NumberPicker) dialog.findViewById(R.id.wheel_hour);
			hour.setMinValue(0);
			hour.setMaxValue(23);
			hour.setValue(defTime.get(Calendar.HOUR_OF_DAY));
			final NumberPicker minute = (NumberPicker) dialog.findViewById(R.id.wheel_minute);
			minute.setMinValue(0);
			minute.setMaxValue(59);
			minute.setValue(defTime.get(Calendar.MINUTE));
			dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts from the first day at midnight so the offset lands on the chosen day;
					// seconds and milliseconds stay 0.
					Calendar cal = (Calendar) first.clone();
					cal.add(Calendar.DAY_OF_MONTH, date.getValue());
					cal.set(Calendar.HOUR_OF_DAY, hour.getValue());
					cal.set(Calendar.MINUTE, minute.getValue());
					// The dialog is dismissed before the listener runs, so the listener always
					// receives a dialog that is already dismissed.
					dialog.dismiss();
					if (listener != null) {
						listener.onChange(dialog, cal);
					}
				}
			});
			return dialog;
		}
	}
}
