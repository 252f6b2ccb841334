/*
 * Gives the task-area tests shared helpers on top of AppTest. It offers a depth-first text search
 * over a view tree and a check against the current screen's view. It also goes from the home to
 * the reminder list, presses a button in a row's menu, and exposes Robolectric's shadow of the
 * alarm service so tests can inspect scheduled alarms.
 */
package com.privano.gxy.task;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.backend.Store;
import com.privano.gxy.AppTest;
import com.privano.gxy.R;
import com.privano.gxy.model.RecommondInfo;
import com.privano.gxy.remind.RemindMainFragment;
import com.privano.tool.UserMrg;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Helpers of the task area's tests: text lookups, the task reminder list and its alarms. */
abstract class TaskTestBase extends AppTest {
	protected Store.Member member;

	/** The first view under root showing exactly that text, or null. */
	protected static View findText(View root, String text) {
		// Depth-first, children in index order, so the first match in that order wins; the view's
		// whole text must equal the string, a view that only contains it does not match.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = findText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Visibility is never checked, so a hidden TextView under the current screen's view counts as
	 * shown.
	 */
	protected boolean shows(String text) {
		return findText(current().getView(), text) != null;
	}

	/** From the home's task-reminder link, once the member list is in: the task list of RemindMainFragment. */
	protected ListView openReminders() {
		// The link is clicked only after UserMrg.DEFAULT_MEMBER has been set, since the reminder
		// list is opened once the member list is in.
		waitFor("the member list", () -> UserMrg.DEFAULT_MEMBER != null);
		click(R.id.tv_task_name);
		waitFor(RemindMainFragment.class);
		return (ListView) view(R.id.list_view);
	}

	/** In a reminder list of two tasks: opens the named task's row menu and presses one of its buttons. */
	protected void pressRowMenu(ListView list, String task, int button) {
		// Row 0 is chosen when its task description equals the name, and any other name falls to
		// row 1 unchecked, which is why the list must hold exactly two tasks.
		int pos = task.equals(((RecommondInfo) list.getAdapter().getItem(0)).taskDesc) ? 0 : 1;
		list.performItemClick(list.getChildAt(pos), pos, pos);
		// The click first has to bring up the row's menu, so the button is looked up inside the
		// row only after this wait.
		idle(400);
		list.getChildAt(pos).findViewById(button).performClick();
	}

	/**
	 * The shadow of the application's own AlarmManager, whose scheduled alarms the tests can read.
	 */
	protected static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}
}
