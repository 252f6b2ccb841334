/*
 * Rebuilds the reminder schedule from scratch on each call. It first cancels the existing alarms
 * by rebuilding each stored row's PendingIntent. It then walks every remindable task day by day
 * from its start date to its end date, keeps a row for each day that remindsOn accepts and sets an
 * exact wake-up alarm for the days still ahead. pendingIntent must build the same intent data for
 * a row at set time and at cancel time, because that match is how the cancel finds the alarm.
 */
package com.privano.gxy.remind;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.privano.FinalDb;
import com.privano.gxy.model.AlarmInfo;
import com.privano.gxy.model.RecommondInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Turns the task table (RecommondInfo) into reminders: one AlarmInfo row for each day a task
 * reminds on, and an AlarmManager alarm for each of those still to come. A fired alarm opens
 * RemindDialogActivity with the task as its message.
 * <p>
 * rateType: 1 every day; 2 the week days listed in rateValue ("1,3,5", 1 = Monday); 3 every
 * rateValue days from the start; any other value once, on the start day.
 */
public class RemindMrg {

	private static RemindMrg instance;
	private Context mContext;

	private RemindMrg(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized RemindMrg getInstance(Context context) {
		if (instance == null) {
			instance = new RemindMrg(context);
		}
		// Refreshed on every call, so the singleton always holds the application context and never
		// an activity.
		instance.mContext = context.getApplicationContext();
		return instance;
	}

	/**
	 * Cancels the alarms of the old AlarmInfo rows, derives new rows from the task table and sets
	 * their alarms.
	 */
	public synchronized void startRemindInfoAlarm() {
		FinalDb db = FinalDb.create(mContext, "tnb_remind.db");
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		for (AlarmInfo old : db.findAll(AlarmInfo.class)) {
			am.cancel(pendingIntent(old));
		}
		db.deleteByWhere(AlarmInfo.class, "");

		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		long now = System.currentTimeMillis();
		List<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
		for (RecommondInfo task : db.findAll(RecommondInfo.class)) {
			// Completed tasks no longer remind.
			if (!task.isRemind || task.status == 3 || task.remindTime == null || task.remindTime.length() < 5) {
				continue;
			}
			try {
				// startDt and endDt must begin with a yyyy-MM-dd day. Parsing them gives local
				// midnights, so day, start and end compare and step in whole days. A parse or
				// length failure ends this task's loop in the catch below, but rows already added
				// for the task are still saved.
				Calendar day = Calendar.getInstance();
				day.setTime(dayFormat.parse(task.startDt.substring(0, 10)));
				Calendar start = (Calendar) day.clone();
				Calendar end = Calendar.getInstance();
				end.setTime(dayFormat.parse(task.endDt.substring(0, 10)));
				// The first five characters are taken as HH:mm, e.g. 08:30:00 gives 08:30.
				String hm = task.remindTime.substring(0, 5);
				// The end day is included, so equal start and end days give exactly one pass.
				while (!day.after(end)) {
					if (remindsOn(task, start, day)) {
						AlarmInfo info = new AlarmInfo();
						info.setTime(dayFormat.format(day.getTime()) + " " + hm);
						info.setMsg(task.taskDesc);
						info.setTaskId(task.id);
						// The row id joins the task id, '@' and the day-and-time string, so each
						// reminding day of a task gets its own id.
						info.setId(task.id + "@" + info.getTime());
						alarms.add(info);
						long at = timeFormat.parse(info.getTime()).getTime();
						// Past times still get a stored row but no alarm.
						if (at > now) {
							am.set(AlarmManager.RTC_WAKEUP, at, pendingIntent(info));
						}
					}
					day.add(Calendar.DAY_OF_MONTH, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.saveList(alarms);
	}

	private boolean remindsOn(RecommondInfo task, Calendar start, Calendar day) {
		switch (task.rateType) {
		case 1:
			return true;
		// Worked example: Monday has DAY_OF_WEEK 2, and (2 + 5) % 7 + 1 = 1. Sunday has 1, and (1
		// + 5) % 7 + 1 = 7. A rateValue of "1,3,5" then matches Monday, Wednesday and Friday.
		case 2:
			// Calendar counts Sunday as 1; the rate counts Monday as 1.
			int weekDay = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			for (String d : String.valueOf(task.rateValue).split(",")) {
				if (d.trim().equals(String.valueOf(weekDay))) {
					return true;
				}
			}
			return false;
		case 3:
			try {
				int every = Integer.parseInt(task.rateValue.trim());
				// Adding one hour before the floor division keeps a 23-hour daylight-saving day
				// from losing a whole day. With every = 3, the start plus 3 days gives days = 3
				// and reminds; the start plus 4 gives 4 and does not.
				long days = (day.getTimeInMillis() - start.getTimeInMillis() + 3600000L) / 86400000L;
				return every > 0 && days % every == 0;
			} catch (Exception e) {
				// A missing or non-numeric rateValue means this rate never reminds.
				return false;
			}
		default:
			// Both calendars hold local midnight from the same parse, so equality is a same-day
			// test.
			return day.equals(start);
		}
	}

	private PendingIntent pendingIntent(AlarmInfo info) {
		Intent intent = new Intent(mContext, RemindDialogActivity.class);
		// The data makes each reminder's intent distinct, so each has its own alarm.
		intent.setData(Uri.parse("remind://alarm/" + Uri.encode(info.getTaskId() + "@" + info.getTime())));
		intent.putExtra("title", "任务提醒");
		intent.putExtra("msg", info.getMsg());
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 is shared by every reminder. FLAG_UPDATE_CURRENT refreshes the msg extra
		// of an existing match, and FLAG_IMMUTABLE stops the sender from altering the intent.
		return PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
