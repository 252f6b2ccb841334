/*
 * Covers the task centre, my tasks, a task's detail, the self-monitoring plan and the doctor's
 * advice, driven through the UI from the home. take joins a task from the centre and returns to a
 * fresh home. clickRow finds a visible row by its text and clicks it at its adapter position. The
 * tall screen qualifier keeps every centre row on screen, which clickRow needs. Results are
 * checked in the UI, in the server's job list and in the scheduled alarms.
 */
package com.privano.gxy.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.privano.gxy.R;
import com.privano.gxy.index.IndexFragment;
import com.privano.gxy.member.MemberCenterFragment;
import com.privano.gxy.remind.MyTaskCenterFragment;
import com.privano.gxy.remind.RemindDetailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Set;
import java.util.TreeSet;

/** Issue 9: the task centre, my tasks, a task's detail, the self-monitoring plan, doctor's advice. */
@org.robolectric.annotation.Config(qualifiers = "h800dp") // all five tasks of the centre on one screen
public class TaskCenterTest extends TaskTestBase {

	private ListView list(int id) {
		return (ListView) view(id);
	}

	private void clickRow(ListView list, String text) {
		// The row must be showing first, since only on-screen children are searched.
		waitFor(text, () -> shows(text));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), text) != null) {
				// Child indexes count from the first visible row, so the adapter position is that
				// row's position plus i.
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), pos, pos);
				idle(100);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** From the home: my tasks, the task centre, the task's introduction, "参加任务"; then back on a new home. */
	private void take(String name, String mine) {
		click(R.id.btn_task);
		waitFor(MyTaskCenterFragment.class);
		// The title bar's right button opens the task centre from my tasks.
		clickTitleRight();
		waitFor(TaskCenterFragment.class);
		clickRow(list(R.id.list_view), name);
		waitFor(TaskCenterFragment.IntroduceFragment.class);
		waitFor("introduction", () -> text(R.id.tv_name).equals(name) && view(R.id.btn_apply).getVisibility() == View.VISIBLE);
		click(R.id.btn_apply);
		waitFor(MyTaskCenterFragment.class);
		waitFor("my task", () -> shows(name) && shows(mine));
		// Returning through the left menu's home button builds a new home that lists the joined
		// task.
		activity.getLeftFragment().getView().findViewById(R.id.btn_home).performClick();
		waitFor(IndexFragment.class);
	}

	@Test
	public void takeATaskSeeItInMyTasksAndOnTheHomeThenFinishItFromTheHome() throws Exception {
		member = signIn("13800000091");
		// Joining shows 4% progress in my tasks, and the home then lists the day's step for the
		// task.
		take("低盐饮食", "进行中 4%");
		clickRow(list(R.id.list_view), "今日低盐饮食");
		waitFor(TaskDetailFragment.class);
		waitFor("detail", () -> text(R.id.tv_name).equals("低盐饮食"));
		click(R.id.btn_complete);
		confirm();
		waitFor("finished", () -> text(R.id.tv_stauts).equals("已完成"));
		// The server reports status 3 for the first row of the member's jobs once the task is
		// complete.
		assertEquals(3, post("/job/memberJobList").getJSONObject("body").getJSONArray("rows").getJSONObject(0).getInt("status"));
	}

	@Test
	public void selfMonitoringPlanIsChangedAndReadBack() throws Exception {
		member = signIn("13800000092");
		take("定期复查", "进行中 1%");
		clickRow(list(R.id.list_view), "查看复查安排");
		waitFor(CheckTaskFragment.class);
		waitFor("plan", () -> shows("血压测量"));
		EditText first = (EditText) ((LinearLayout) view(R.id.layout_content)).getChildAt(0).findViewById(R.id.edt_value);
		// The first plan row starts at 2.
		assertEquals("2", first.getText().toString());
		first.setText("0");
		clickTitleRight();
		// Values outside 1 to 365 are refused with a toast, so 0 is not saved.
		waitFor("refused", () -> "请填写1-365之间的数值".equals(ShadowToast.getTextOfLatestToast()));
		first.setText("3");
		clickTitleRight();
		waitFor("saved", () -> "监测计划已保存".equals(ShadowToast.getTextOfLatestToast()));

		activity.onBackPressed();
		waitFor(IndexFragment.class);
		clickRow(list(R.id.list_view), "查看复查安排");
		// Reopened from the home, the plan must show the saved 3.
		waitFor("read back", () -> current() instanceof CheckTaskFragment && shows("血压测量")
				&& ((EditText) ((LinearLayout) view(R.id.layout_content)).getChildAt(0).findViewById(R.id.edt_value)).getText().toString().equals("3"));
	}

	@Test
	public void weeklyAndEveryNDaysTasksRemindOnTheirOwnDays() throws Exception {
		member = signIn("13800000095");
		take("坚持运动", "进行中 3%");
		post("/job/getJob", "jobId", "J05");
		ListView tasks = openReminders();
		waitFor("both tasks", () -> tasks.getAdapter().getCount() == 2);

		// Days after today: 坚持运动 (28 days) on Mondays, Wednesdays and Fridays, 定期复查 (90 days) every 30 days.
		LocalDate today = LocalDate.now();
		Set<LocalDate> weekly = new TreeSet<>(), every30 = new TreeSet<>();
		// Days 1 to 89 after today. The weekly task runs only while d < 28, on odd weekday values
		// below 6, that is Monday 1, Wednesday 3 and Friday 5. The other task falls on d = 30 and
		// d = 60.
		for (int d = 1; d < 90; d++) {
			LocalDate day = today.plusDays(d);
			if (d < 28 && day.getDayOfWeek().getValue() % 2 == 1 && day.getDayOfWeek().getValue() < 6) {
				weekly.add(day);
			}
			if (d % 30 == 0) {
				every30.add(day);
			}
		}
		ShadowAlarmManager alarms = alarms();
		waitFor("alarms", () -> !alarms.getScheduledAlarms().isEmpty());
		Set<LocalDate> weeklySet = new TreeSet<>(), every30Set = new TreeSet<>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			LocalDate day = Instant.ofEpochMilli(a.triggerAtTime).atZone(ZoneId.systemDefault()).toLocalDate();
			// Alarms for today or earlier are ignored. Each later alarm is sorted into a set by
			// its message.
			if (day.isAfter(today)) {
				String msg = shadowOf(a.operation).getSavedIntent().getStringExtra("msg");
				("坚持运动".equals(msg) ? weeklySet : every30Set).add(day);
			}
		}
		assertEquals(weekly, weeklySet);
		assertEquals(every30, every30Set);

		pressRowMenu(tasks, "坚持运动", R.id.btn_browse);
		waitFor(RemindDetailFragment.class);
		// The detail describes the weekly plan as days 1, 3 and 5 at 18:30.
		assertEquals("提醒：每周1,3,5 18:30", text(R.id.tv_help));
	}

	@Test
	public void cancelATaskInMyTasks() throws Exception {
		member = signIn("13800000093");
		post("/job/getJob", "jobId", "J01");
		post("/job/getJob", "jobId", "J03");
		click(R.id.btn_task);
		waitFor(MyTaskCenterFragment.class);
		waitFor("two tasks", () -> shows("每日测血压") && shows("坚持运动"));
		ListView list = list(R.id.list_view);
		// The two rows may come in either order, so the row holding 坚持运动 is found first.
		int row = findText(list.getChildAt(0), "坚持运动") != null ? 0 : 1;
		list.getChildAt(row).findViewById(R.id.btn_del).performClick();
		confirm();
		waitFor("cancelled", () -> !shows("坚持运动"));
		// Cancelling one task leaves the other in my tasks.
		assertTrue(shows("每日测血压"));
	}

	@Test
	public void doctorsAdviceListsTheTasksNotTaken() throws Exception {
		member = signIn("13800000094");
		post("/job/getJob", "jobId", "J02");
		// the member centre, from the member list on the home's right
		clickTitleRight();
		ListView members = (ListView) activity.getRightFragment().getView().findViewById(R.id.list_view);
		// The list has loaded once it holds more than one child. Child 0 is the default member's
		// row.
		waitFor("the member list", () -> members.getChildCount() > 1);
		members.getChildAt(0).findViewById(R.id.btn_tocenter).performClick();
		waitFor(MemberCenterFragment.class);
		click(R.id.btn_recommond);
		waitFor(DoctorRecommendFragment.class);
		// The advice counts four tasks. It lists 每日测血压 and 按时服药 but not 低盐饮食.
		waitFor("advice", () -> shows("根据您的情况，医生建议您参加以下4项任务："));
		assertTrue(shows("每日测血压") && shows("按时服药"));
		assertFalse(shows("低盐饮食"));
	}
}
