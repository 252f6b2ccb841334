/*
 * Drives the self-assessment flow through the UI: the home's assessment button, the profile check,
 * the question screens, the report, and the list of reports in the member centre. Each test signs
 * in its own member. startSelfAssessment and answer are the steps the tests share. The first test
 * shows that a member without an answer to the hypertension question is sent to the profile form,
 * so the other tests call answerHypertension before starting the flow.
 */
package com.privano.gxy.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.backend.Store;
import com.privano.gxy.R;
import com.privano.gxy.assess.AssessCheckFragment;
import com.privano.gxy.assess.AssessFragment;
import com.privano.gxy.assess.AssessListFragment;
import com.privano.gxy.assess.AssessQuestionFragment;
import com.privano.gxy.model.AssessInfo;
import com.privano.ui.viewbadger.BadgeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AssessTest extends MemberTestBase {

	/** From the home's 评估 button to the check of the member's profile. */
	private void startSelfAssessment() {
		click(R.id.btn_assess);
		waitFor(AssessFragment.class);
		click(R.id.btn_assess_self);
		waitFor(AssessCheckFragment.class);
	}

	/** Answers the shown question with its index-th choice (-1: none) and presses the button. */
	private void answer(int index, int button) {
		AssessQuestionFragment f = waitFor(AssessQuestionFragment.class);
		// The question text must be on screen before a choice is clicked, because layout_items is
		// only useful once the question has been filled in.
		waitFor("question", () -> f.getView().findViewById(R.id.tv_qestion_decs) != null);
		// An index of -1 clicks no choice, so the button is pressed with the question still
		// unanswered.
		if (index >= 0) {
			((ViewGroup) view(R.id.layout_items)).getChildAt(index).performClick();
		}
		click(button);
	}

	@Test
	public void anIncompleteProfileIsSentToTheForm() throws Exception {
		signIn("13800000201");
		startSelfAssessment();
		// A RuntimeException from dialogMessage, as happens before any dialog is showing, counts
		// as "not yet", so the wait keeps polling instead of failing.
		waitFor("dialog", () -> {
			try {
				return dialogMessage().equals("张三的资料还不完整，无法进行健康评估，请先完善资料。");
			} catch (RuntimeException e) {
				return false;
			}
		});
		confirm();
		waitFor(MemberCreateFragment.class);
		// The form opened from the assessment keeps the assessment's title rather than a profile
		// title.
		assertEquals("健康评估", ((TextView) activity.getTitleBar().findViewById(R.id.tv_center)).getText().toString());
		// This member never answered the hypertension question, so its row is marked as an input
		// still to fill.
		assertTrue(row("你是否患高血压或服用过治疗高血压的药物").hasInputSign());
	}

	@Test
	public void twoAssessmentsGiveTheirReportsAndAreListed() throws Exception {
		Store.Member me = signIn("13800000202");
		// A complete profile makes the check lead to the questions rather than to the form.
		answerHypertension(me, true);
		// The first run picks choice 0 on all four questions and expects "100分 良好". The second run
		// picks choice 2 on every question and expects "0分 较差".
		int[][] runs = { { 0, 0, 0, 0 }, { 2, 2, 2, 2 } };
		String[][] reports = { { "100分", "良好" }, { "0分", "较差" } };
		startSelfAssessment();
		for (int r = 0; r < runs.length; r++) {
			waitFor(AssessCheckFragment.class);
			// The profile list must hold more than one row, meaning it has loaded, before
			// btn_to_use is pressed.
			waitFor("profile", () -> ((ListView) view(R.id.list_view)).getAdapter().getCount() > 1);
			click(R.id.btn_to_use);
			for (int q = 0; q < 4; q++) {
				answer(runs[r][q], R.id.btn_next);
			}
			// The fifth question is skipped with btn_jump, and that skip ends the run and opens
			// the report.
			answer(-1, R.id.btn_jump);
			waitFor(AssessListFragment.class);
			waitFor("report", () -> view(R.id.layout_report).getVisibility() == ViewGroup.VISIBLE);
			assertEquals(reports[r][0], text(R.id.tv_score));
			assertEquals(reports[r][1], text(R.id.tv_title));
			activity.onBackPressed();
			// Idling lets the check screen come back before the next run waits for it.
			idle(300);
		}
		// the member centre marks the new reports on its 评估报告 button, which lists them
		activity.onBackPressed();
		waitFor(AssessFragment.class);
		activity.onBackPressed();
		waitFor(com.privano.gxy.index.IndexFragment.class);
		memberRow(openMembers(1), "张三").findViewById(R.id.btn_tocenter).performClick();
		waitFor(MemberCenterFragment.class);
		ViewGroup badged = (ViewGroup) view(R.id.btn_assess).getParent();
		assertTrue(badged.getChildAt(1) instanceof BadgeView && badged.getChildAt(1).getVisibility() == ViewGroup.VISIBLE);
		click(R.id.btn_assess);
		waitFor(AssessListFragment.class);
		ListView list = (ListView) view(R.id.lv_task);
		waitFor("two reports", () -> list.getAdapter().getCount() == 2);
		// The newest report comes first: the second run's score 0 is item 0 and the first run's
		// 100 is item 1. The score is held in the type field.
		assertEquals(0, ((AssessInfo) list.getAdapter().getItem(0)).type);
		assertEquals(100, ((AssessInfo) list.getAdapter().getItem(1)).type);
		// each report, opened from the list, shows its own date, time and score
		for (int i = 0; i < 2; i++) {
			AssessInfo info = (AssessInfo) list.getAdapter().getItem(i);
			list.performItemClick(list.getChildAt(i), i, i);
			waitFor("report " + i, () -> view(R.id.layout_report).getVisibility() == ViewGroup.VISIBLE);
			ViewGroup report = (ViewGroup) view(R.id.layout_report);
			assertEquals(info.date + " " + info.time, ((TextView) report.findViewById(R.id.tv_time)).getText().toString());
			assertEquals(info.type + "分", ((TextView) report.findViewById(R.id.tv_score)).getText().toString());
			click(R.id.btn_complete);
			// The list must be visible again with both rows before the next row is clicked, since
			// the click uses list.getChildAt(i).
			waitFor("list " + i, () -> list.getVisibility() == ViewGroup.VISIBLE && list.getChildCount() == 2);
		}
	}

	@Test
	public void anUnansweredQuestionIsRefused() throws Exception {
		Store.Member me = signIn("13800000203");
		answerHypertension(me, false);
		startSelfAssessment();
		waitFor("profile", () -> ((ListView) view(R.id.list_view)).getAdapter().getCount() > 1);
		click(R.id.btn_to_use);
		answer(-1, R.id.btn_next);
		// The refusal comes as a toast, and the screen stays on question 1 of 5.
		assertEquals("本题为必答题，请先回答！", ShadowToast.getTextOfLatestToast());
		assertTrue(text(R.id.tv_qestion_decs).startsWith("第1/5题"));
		// On the first question the skip button is hidden, so no question can be skipped before it
		// is answered.
		assertEquals(ViewGroup.GONE, view(R.id.btn_jump).getVisibility());
	}
}
