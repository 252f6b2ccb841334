/*
 * Shared steps for the member and assessment tests, layered on AppTest's activity, backend and
 * waitFor helpers. Setup methods write members and answers straight into backend.store records, so
 * callers that add a member must refresh the activity's member list before opening it. The UI
 * helpers find member rows by their shown name and form rows by their view tag, and they pick
 * choices from the latest popup window, waiting or idling so each step sees the views the previous
 * one produced.
 */
package com.privano.gxy.member;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privano.backend.Store;
import com.privano.gxy.AppTest;
import com.privano.gxy.R;
import com.privano.gxy.view.InputItemView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the member and assessment tests: the right-hand member list, form rows, popups and dialogs. */
abstract class MemberTestBase extends AppTest {

	/** Test setup: a second member of the same user, straight in the stand-in. */
	protected Store.Member addMember(Store.Member first, String name) throws Exception {
		// The new member belongs to the same user as first. Tests that add one call
		// activity.updateMemberList before opening the member list.
		Store.Member m = backend.store.newMember(first.userId);
		m.data.put("memberName", name).put("sex", "2").put("birthday", "1962-03-04").put("relation", "CBYBRGX005")
				.put("goal", -1).put("score", 0).put("callreason", 0);
		return m;
	}

	/** Test setup: the member's answer to the profile's hypertension question. */
	protected static void answerHypertension(Store.Member m, boolean yes) throws Exception {
		// Sets callreason to 1 or 0 and replaces the archive with a single entry, GXY01_1 "是" or
		// GXY01_2 "否". A member without this entry is sent to the form by the assessment check.
		m.data.put("callreason", yes ? 1 : 0).put("archive", new JSONArray().put(new JSONObject()
				.put("code", yes ? "GXY01_1" : "GXY01_2").put("value", yes ? "是" : "否").put("pcode", "GXY")));
	}

	/** Opens the right-hand member list from the home's title bar and waits until it shows n members. */
	protected ListView openMembers(int n) {
		idle(200);
		activity.getTitleBar().getRightButton().performClick();
		idle(100);
		ListView list = (ListView) activity.getRightFragment().getView().findViewById(R.id.list_view);
		// The adapter holds one entry beyond the members, so n members give a count of n + 1. Two
		// members, for example, give a count of 3.
		waitFor(n + " members", () -> list.getAdapter().getCount() == n + 1);
		return list;
	}

	/** The row of the member list that shows name. */
	protected View memberRow(ListView list, String name) {
		// Only the list's child views are searched, so only rows on screen can be found. If no row
		// shows the name, an AssertionError is thrown rather than null returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
			if (tv != null && name.equals(tv.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no member row " + name);
	}

	protected String[] memberNames(ListView list) {
		// The last adapter entry is not a member and is left out, so a count of 3 gives two names.
		String[] names = new String[list.getAdapter().getCount() - 1];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((com.privano.gxy.model.MemberInfo) list.getAdapter().getItem(i)).name;
		}
		return names;
	}

	/** The profile form's row of that question, once the form has loaded. */
	protected InputItemView row(String name) {
		View root = current().getView();
		// view_scroll becomes visible once the form has loaded. Before that, tagged rows may be
		// missing or empty. The result is null if no row carries that tag.
		waitFor("form", () -> root.findViewById(R.id.view_scroll).getVisibility() == View.VISIBLE);
		return (InputItemView) root.findViewWithTag(name);
	}

	protected static TextView rowText(InputItemView row) {
		return (TextView) row.findViewById(R.id.edt_value);
	}

	/** Taps the row and picks the index-th choice in the popup it opens. */
	protected void choose(InputItemView row, int index) {
		// Tapping the row opens a popup. The wait before and after lets it show and then lets the
		// chosen value reach the row.
		row.performClick();
		idle(100);
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) w.getContentView().findViewById(R.id.check_layout)).getChildAt(index).performClick();
		idle(100);
	}
}
