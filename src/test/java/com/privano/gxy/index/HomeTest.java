/*
 * Covers the home screen in IndexFragment. homeWithTasks signs in, sets a value on the member in
 * the store, and takes two tasks through the backend. It then taps away the first-run overlay.
 * measure feeds a reading to BloodUtil and confirms the upload. The tests cover setting a goal on
 * the target ruler, the score help page, and the double back that leaves the app. They also cover
 * a cached home that a measurement clears, a refused task request, a task that opens its screen
 * and is marked read, and a layout pass during a refresh.
 */
package com.privano.gxy.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.backend.Backend;
import com.privano.backend.Store;
import com.privano.gxy.AppTest;
import com.privano.gxy.R;
import com.privano.gxy.model.IndexTask;
import com.privano.gxy.more.WebFragment;
import com.privano.gxy.tendency.TendencyAddFragment;
import com.privano.gxy.tool.blood.BloodUtil;
import com.privano.tool.ParamsConfig;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home: member, goal, score and today's tasks; its 3-hour cache; a failed load; opening a task. */
public class HomeTest extends AppTest {

	private ListView list() {
		return (ListView) view(R.id.list_view);
	}

	/** A glucose-meter reading the person agrees to upload: a new measurement. */
	private void measure(double value) {
		// onReading must accept the value. The idle lets the upload prompt show before confirm
		// accepts it.
		assertTrue(BloodUtil.getInstance().onReading(value));
		idle(100);
		confirm();
	}

	/** Signs in a member with a goal and two taken tasks, the first-run overlay dismissed. */
	private Store.Member homeWithTasks(String phone) throws Exception {
		Store.Member m = signIn(phone);
		// m.data is the store's member record, so the next home load reads the value written here.
		m.data.put("smoke", "5");
		post("/job/getJob", "jobId", "J01");
		post("/job/getJob", "jobId", "J02");
		view(R.id.img_guide).performClick();
		return m;
	}

	@Test
	public void homeShowsMemberGoalScoreAndTodaysTasks() throws Exception {
		Store.Member m = homeWithTasks("13900000011");
		// "-1" is shown while no goal is set, and tv_set_target1 is visible in that state.
		waitFor("no goal yet", () -> "-1".equals(text(R.id.tv_goal)));
		assertEquals(View.VISIBLE, view(R.id.tv_set_target1).getVisibility());
		// no goal yet: the member sets one, and the home loads afresh
		click(R.id.tv_set_target1);
		waitFor(FirstTargetFragment.class);
		idle(300);
		// The ruler spans 300 units across v_rule2's width, with score s at unit s+30. Half of the
		// 260dp window is subtracted so that s sits under its centre. For example, cel 10 and a
		// 780px window give ceil(1150-390)=760 for score 85.
		double cel = view(R.id.v_rule2).getWidth() / 300.0;
		view(R.id.v_scroll2).scrollTo((int) Math.ceil(cel * (85 + 30) - org.chenai.util.Util.dip2px(activity, 260) / 2), 0);
		idle(100);
		click(R.id.btn_next);
		waitFor(IndexFragment.class);
		waitFor("home", () -> "85".equals(text(R.id.tv_goal)));
		assertEquals("90", text(R.id.tv_score));
		assertEquals(View.GONE, view(R.id.tv_set_target1).getVisibility());
		waitFor("title", () -> "张三".equals(((TextView) activity.getTitleBar().findViewById(R.id.tv_center)).getText().toString()));
		JSONArray jobs = post("/job/currentDayJob").getJSONObject("body").getJSONArray("jobDetail");
		assertTrue(jobs.length() >= 2);
		// One row comes before the tasks, so task i is item i+1 and the count is the number of
		// tasks plus one.
		assertEquals(jobs.length(), list().getAdapter().getCount() - 1);
		for (int i = 0; i < jobs.length(); i++) {
			IndexTask row = (IndexTask) list().getAdapter().getItem(i + 1);
			assertEquals(jobs.getJSONObject(i).getString("title"), row.title);
		}
		// the score explanation
		click(R.id.btn_help);
		// The help page's URL is on the backend's host and ends with the member id.
		assertEquals(backend.host() + "/pages/score/" + m.id, waitFor(WebFragment.class).getUrl());
		activity.onBackPressed();
		waitFor(IndexFragment.class);
		// back on the home asks once more, then leaves the app
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cachedHomeIsUsedUntilAMeasurementClearsIt() throws Exception {
		Store.Member m = signIn("13900000012");
		waitFor("home", () -> "-1".equals(text(R.id.tv_goal)));
		// The goal is changed only in the store, so a home still showing "-1" after coming back
		// proves that the cache was used.
		m.data.put("goal", 70);
		// to another screen and back: the home comes from the cache of its last reply
		click(R.id.tv_set_target1);
		waitFor(FirstTargetFragment.class);
		click(R.id.btn_back);
		waitFor(IndexFragment.class);
		// Waiting for non-empty text first makes the assertion read the loaded value and not a
		// blank placeholder.
		waitFor("cached home", () -> !text(R.id.tv_goal).isEmpty());
		assertEquals("-1", text(R.id.tv_goal));
		// a new measurement (the glucose meter's upload) clears it and the home asks again
		measure(6.5);
		waitFor("fresh home", () -> "70".equals(text(R.id.tv_goal)));
	}

	@Test
	public void failedLoadClosesTheDialogAndShowsTheError() throws Exception {
		// A second backend is started and the host setting is pointed at it, so its refusing route
		// affects only this test. finally stops it and puts the shared one back in the field.
		Backend shared = backend;
		backend = Backend.start();
		backend.route("/job/currentDayJob", c -> {
			// Every call to this path is refused with code 1 and this message. The app must show
			// the message as a toast and close its progress dialog.
			throw new Backend.Refused(1, "服务器维护中");
		});
		ParamsConfig.setHostAddr(RuntimeEnvironment.getApplication(), backend.host());
		try {
			signIn("13900000013");
			waitFor("error", () -> "服务器维护中".equals(ShadowToast.getTextOfLatestToast()));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog != null);
			waitFor("dialog closed", () -> !dialog.isShowing());
		} finally {
			backend.stop();
			backend = shared;
		}
	}

	@Test
	public void tappingATaskOpensItsScreenAndMarksItRead() throws Exception {
		homeWithTasks("13900000014");
		measure(6.1);
		waitFor("tasks", () -> list().getAdapter().getCount() > 2);
		IndexTask first = (IndexTask) list().getAdapter().getItem(1);
		// Before the tap, the first task is unread and has jumpType 4, and the tap is expected to
		// open TendencyAddFragment.
		assertEquals(0, first.isRead);
		assertEquals(4, first.jumpType);
		list().performItemClick(list(), 1, 1);
		waitFor(TendencyAddFragment.class);
		// The backend is polled directly for the first task's read flag. Checked exceptions are
		// rethrown as AssertionError because the predicate cannot throw them.
		waitFor("read", () -> {
			try {
				return post("/job/currentDayJob").getJSONObject("body").getJSONArray("jobDetail").getJSONObject(0)
						.getInt("isRead") == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** A refresh (as the new-task broadcast asks for) while the tasks are shown, and a layout pass before its reply (the frame changes, as when the window resizes). */
	@Test
	public void refreshedListLaysOutBeforeItsReply() throws Exception {
		homeWithTasks("13900000016");
		measure(6.1);
		waitFor("tasks", () -> list().getAdapter().getCount() > 2);
		((IndexFragment) current()).update();
		ListView l = list();
		l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom() - 1);
		waitFor("tasks again", () -> list().getAdapter().getCount() > 2);
	}
}
