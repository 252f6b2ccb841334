/*
 * Covers the health log, the task reminder list and the reminder settings. Tests sign in a member
 * and often set up server state with post calls to the job and info endpoints before opening a
 * screen. Checks then read both the UI and the scheduled alarms held by ShadowAlarmManager.
 * openReminders, pressRowMenu, alarms, shows, findText and remade come from TaskTestBase.
 */
package com.privano.gxy.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.privano.gxy.R;
import com.privano.gxy.more.RemindSetFragment;
import com.privano.gxy.record.RecordCalendarFragment;
import com.privano.gxy.record.RecordChooseFragment1;
import com.privano.gxy.record.RecordTableFragment1;
import com.privano.gxy.remind.RemindDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Issue 8: the health log, the task list with its reminders, the reminder settings. */
public class RemindRecordTest extends TaskTestBase {

	@Test
	public void dailyRecordShowsOnCalendarAndInTable() throws Exception {
		member = signIn("13800000081");
		click(R.id.btn_set_score);
		waitFor(RecordCalendarFragment.class);
		// The calendar tags each day's cell with its yyyy-MM-dd date, and that tag is used to find
		// today's cell.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		waitFor("calendar", () -> current().getView().findViewWithTag(today) != null);
		// 饮食 on target, 运动 short: one of two items on target.
		ViewGroup rows = (ViewGroup) view(R.id.layout_calendar_list);
		// The first item's btn_2 marks it on target and the second item's btn_1 marks it short.
		// One of two items on target gives 50分.
		rows.getChildAt(0).findViewById(R.id.btn_2).performClick();
		rows.getChildAt(1).findViewById(R.id.btn_1).performClick();
		click(R.id.btn_submit);
		waitFor("the day's score", () -> findText(current().getView().findViewWithTag(today), "50分") != null);

		clickTitleRight();
		// as the system makes it again
		assertNotNull(remade(activity, waitFor(RecordChooseFragment1.class)));
		click(R.id.btn_record_total);
		waitFor(RecordTableFragment1.class);
		waitFor("the table row", () -> shows(today));
		// The date's parent is the whole table row, so both result words must appear in the same
		// row as today.
		ViewGroup row = (ViewGroup) findText(current().getView(), today).getParent();
		assertNotNull(findText(row, "达标"));
		assertNotNull(findText(row, "不足"));
	}

	@Test
	public void completingATaskMovesItToDoneAndItsReminderFires() throws Exception {
		member = signIn("13800000082");
		// J01 and J04 stay open. J03 is taken and then finished at once, so it starts in the done
		// tab.
		post("/job/getJob", "jobId", "J01");
		String done = post("/job/getJob", "jobId", "J03").getJSONObject("body").getString("memberJobId");
		post("/job/finishJob", "memberTaskId", done);
		post("/job/getJob", "jobId", "J04");

		ListView list = openReminders();
		// The open tab shows J01 and J04. btn_set_status switches to the done tab, which shows
		// only J03, and then switches back.
		waitFor("open tasks", () -> list.getAdapter().getCount() == 2);
		click(R.id.btn_set_status);
		assertEquals(1, list.getAdapter().getCount());
		click(R.id.btn_set_status);

		// 按时服药 (J04): its row menu, then 完成.
		pressRowMenu(list, "按时服药", R.id.btn_complete);
		confirm();
		// Completing switches the list to the done tab, now holding J03 and J04, without 每日测血压.
		waitFor("done tab", () -> list.getAdapter().getCount() == 2 && !shows("每日测血压"));

		// Only the open task (每日测血压) still reminds.
		ShadowAlarmManager alarms = alarms();
		waitFor("alarms", () -> !alarms.getScheduledAlarms().isEmpty());
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		// Every scheduled alarm must belong to the one open task. The completed task's reminders
		// are gone.
		for (ShadowAlarmManager.ScheduledAlarm a : set) {
			assertEquals("每日测血压", shadowOf(a.operation).getSavedIntent().getStringExtra("msg"));
		}
		Intent fired = shadowOf(set.get(0).operation).getSavedIntent();
		assertEquals(RemindDialogActivity.class.getName(), fired.getComponent().getClassName());
		// Starting the activity from the alarm's saved intent shows the reminder dialog with the
		// task's name.
		Robolectric.buildActivity(RemindDialogActivity.class, fired).setup();
		assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "每日测血压"));

		// Calendar mode: today's reminders.
		click(R.id.btn_set_type);
		assertEquals("当天共有1个提醒", text(R.id.tv_remind_count));
	}

	@Test
	public void noAlarmsWhileTaskRemindersAreOff() throws Exception {
		member = signIn("13800000084");
		// taskSet "0" turns task reminders off while message reminders stay on.
		post("/info/setRemind", "msgSet", "1", "taskSet", "0");
		post("/job/getJob", "jobId", "J01");
		ListView list = openReminders();
		waitFor("the task", () -> list.getAdapter().getCount() == 1);
		// Idling gives the list time to schedule alarms, so the empty check is not passing only
		// because the work has not yet run.
		idle(300);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void refusedTaskListClosesItsProgress() throws Exception {
		member = signIn("13800000085");
		// With the member gone from the store, the server refuses the task list. The progress
		// dialog must still be dismissed.
		backend.store.members.remove(member.id);
		openReminders();
		waitFor("refused", () -> "请先添加成员".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the progress closed", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void remindSettingsAreLoadedChangedAndReadBack() throws Exception {
		member = signIn("13800000083");
		activity.showLeftView();
		activity.getLeftFragment().getView().findViewById(R.id.btn_remind).performClick();
		waitFor(RemindSetFragment.class);
		CheckBox task = (CheckBox) view(R.id.check1);
		// check1 is the task setting, checked while taskSet is 1, which is also the default that
		// optInt uses when taskSet is absent.
		waitFor("settings loaded", () -> task.isChecked());
		task.performClick();
		waitFor("saved", () -> backend.store.users.get(member.userId).settings.optInt("taskSet", 1) == 0);

		activity.showLeftView();
		activity.getLeftFragment().getView().findViewById(R.id.btn_remind).performClick();
		idle(300);
		waitFor(RemindSetFragment.class);
		// Reopened, the screen reads the settings back from the server: message reminders are
		// still on and task reminders off.
		waitFor("settings read back", () -> ((CheckBox) view(R.id.check0)).isChecked());
		assertFalse(((CheckBox) view(R.id.check1)).isChecked());
	}
}
