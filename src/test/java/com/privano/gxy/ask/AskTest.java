/*
 * Covers asking a doctor. Each test signs in a new member, sets up a package in the backend store
 * through AskApi (apply, and markPaid where a paid package is needed), and then drives the ask
 * screens. The long test asks a question with a picture, then opens it from the list. It adds a
 * text and a picture follow-up, writes a doctor's answer into the store, and opens the pictures.
 * It ends by checking that one consultation was used. The others cover the used-up message, the
 * refusal of a short question in AskActivity, and the doctor list after leaving it and coming
 * back.
 */
package com.privano.gxy.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.backend.AskApi;
import com.privano.backend.Store;
import com.privano.gxy.R;
import com.privano.gxy.activity.AskActivity;
import com.privano.gxy.activity.ImageDetailActivity;
import com.privano.gxy.activity.ImageDialogActivity;
import com.privano.ui.touchview.TouchGallery;
import com.privano.ui.touchview.TouchImageView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Ask a doctor: a question with a picture, the list, the thread with follow-ups and a doctor's answer. */
public class AskTest extends AskAreaTest {

	private String packageLeft() {
		// The text stays empty until the package reply arrives, so callers wait for it to be
		// non-empty before reading it.
		return ((TextView) view(R.id.tv_package_decs)).getText().toString();
	}

	private ListView list() {
		return (ListView) view(R.id.list_view);
	}

	@Test
	public void withoutPaidPackageTheUsedUpMessageShows() throws Exception {
		Store.Member m = signIn("13900000101");
		// The package is applied for but never marked paid, and the assertion expects the used-up
		// message in that state.
		backend.store.api(AskApi.class).apply(m.id, "PK1");
		click(R.id.btn_ask);
		waitFor("dialog", () -> dialogMessage() != null);
		assertEquals("亲，本套餐的咨询次数已用完！我们将推出更多套餐，敬请期待！", dialogMessage());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the app's start draws; pictures are decoded by the native runtime
	public void askWithPictureFollowUpAndSeeDoctorsAnswer() throws Exception {
		Store.Member m = signIn("13900000102");
		AskApi api = backend.store.api(AskApi.class);
		api.apply(m.id, "PK1");
		api.markPaid(m.id, "PK1");
		click(R.id.btn_ask);
		waitFor(AskQuestionFragment.class);
		waitFor("packages", () -> packageLeft().length() > 0);
		// The count read here drops from 5 to 4 by the end of this test, after one question.
		assertEquals("留言咨询还剩5次", packageLeft());
		type(R.id.edt_ask_content, "最近早上血压150/95，需要吃药吗？");
		click(R.id.btn_add_img);
		pickPicture(activity);
		assertEquals(View.VISIBLE, view(R.id.layout_img).getVisibility());
		click(R.id.btn_submit);
		waitFor(AskListFragment.class);
		waitFor("question listed", () -> rowsText(list()).contains("最近早上血压150/95"));
		assertEquals("咨询记录", ((TextView) activity.getTitleBar().findViewById(R.id.tv_center)).getText().toString());

		// The question is expected at position 1, after the list's first row.
		list().performItemClick(list().getChildAt(1), 1, 1);
		waitFor(AskContentFragment.class);
		// Waiting for exactly three rows makes sure the thread has loaded before any follow-up is
		// added.
		waitFor("thread", () -> list().getAdapter().getCount() == 3);
		type(R.id.et_reply_edit, "晚上也有点头晕");
		click(R.id.btn_reply);
		waitFor("text follow-up", () -> rowsText(list()).contains("晚上也有点头晕"));
		click(R.id.btn_addphoto);
		pickPicture(activity);
		// The picture follow-up is confirmed through the text of tv_leave_num rather than through
		// the list.
		waitFor("picture follow-up", () -> ((TextView) view(R.id.tv_leave_num)).getText().toString().contains("1次"));

		// The answer is written straight into the store for the newest question. Going back and
		// reopening the list makes the app fetch it.
		api.answerNewest(m.id, "建议先连续测量一周血压，再来复诊。");
		activity.onBackPressed();
		waitFor(AskListFragment.class);
		waitFor("answered", () -> list().getAdapter().getCount() > 2);
		list().performItemClick(list().getChildAt(1), 1, 1);
		waitFor(AskContentFragment.class);
		waitFor("answer", () -> rowsText(list()).contains("建议先连续测量一周血压"));

		// Rows built with getView can be inspected even off screen: row 1 holds the question's
		// picture and row 3 the picture follow-up.
		assertEquals(View.VISIBLE, list().getAdapter().getView(1, null, list()).findViewById(R.id.iv_content).getVisibility());
		list().getAdapter().getView(3, null, list()).findViewById(R.id.iv_content).performClick();// the picture follow-up
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDialogActivity.class.getName(), full.getComponent().getClassName());
		// The picture URL must start with the backend's host, where the uploaded file is served.
		assertTrue(full.getStringExtra("pic").startsWith(backend.host()));
		// Robolectric only records a started activity, so ImageDialogActivity is built from the
		// captured intent. ImageDetailActivity is then built with a one-item "obj" list holding
		// the same URL.
		Robolectric.buildActivity(ImageDialogActivity.class, full).setup();
		Intent pictures = new Intent().putExtra("obj", new ArrayList<String>(Arrays.asList(full.getStringExtra("pic"))));
		ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, pictures).setup().get();
		assertTrue(((TouchGallery) detail.findViewById(R.id.gallery)).getSelectedView() instanceof TouchImageView);

		// Two backs leave the thread and then the list. Opening the ask screen again shows the
		// remaining count after one question.
		activity.onBackPressed();
		waitFor(AskListFragment.class);
		activity.onBackPressed();
		idle(300);
		click(R.id.btn_ask);
		waitFor(AskQuestionFragment.class);
		waitFor("packages", () -> packageLeft().length() > 0);
		assertEquals("留言咨询还剩4次", packageLeft());
	}

	/** AskActivity, started as Android starts a declared activity: a one-character question is refused; a question goes to the list. */
	@Test
	public void inAskActivityAShortQuestionIsRefused() throws Exception {
		Store.Member m = signIn("13900000103");
		AskApi api = backend.store.api(AskApi.class);
		api.apply(m.id, "PK2");
		api.markPaid(m.id, "PK2");
		// setup runs the lifecycle up to resume, as a system launch of the declared activity
		// would, with no extras.
		AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
		FragmentManager fm = ask.getSupportFragmentManager();
		View root = fm.findFragmentById(R.id.content).getView();
		waitFor("packages", () -> ((TextView) root.findViewById(R.id.tv_package_decs)).length() > 0);
		((TextView) root.findViewById(R.id.edt_ask_content)).setText("痛");
		root.findViewById(R.id.btn_submit).performClick();
		// The one-character question is refused with a toast, and the store still lists no
		// question.
		assertEquals("请输入2-500字符，包含包含汉字、字母、数字、符号", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", rowsOf(api, m));

		((TextView) root.findViewById(R.id.edt_ask_content)).setText("头痛");
		root.findViewById(R.id.btn_submit).performClick();
		// After a valid question, the fragment in R.id.content is replaced by AskListFragment, so
		// the check waits both for the swap and for the row.
		waitFor("list", () -> fm.findFragmentById(R.id.content) instanceof AskListFragment
				&& rowsText((ListView) fm.findFragmentById(R.id.content).getView().findViewById(R.id.list_view)).contains("头痛"));
	}

	/** The expert team, left for another screen and back: each doctor is listed once. */
	@Test
	public void doctorsAreListedOnceAfterComingBack() throws Exception {
		Store.Member m = signIn("13900000104");
		backend.store.api(AskApi.class).apply(m.id, "PK1");
		backend.store.api(AskApi.class).markPaid(m.id, "PK1");
		click(R.id.btn_ask);
		waitFor(AskQuestionFragment.class);
		click(R.id.btn_doc_list);
		waitFor(DocListFragment.class);
		waitFor("doctors", () -> list().getAdapter().getCount() > 0);
		// The doctor count is taken once the list has loaded, so a list that doubles on return
		// shows up as a larger count.
		int doctors = list().getAdapter().getCount();
		menu(R.id.btn_about);
		waitFor(com.privano.gxy.more.AboutFragment.class);
		activity.onBackPressed();
		waitFor(DocListFragment.class);
		// The test waits for the latest dialog to close, so the reload after coming back has
		// finished before counting.
		waitFor("reply", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals(doctors, list().getAdapter().getCount());
	}

	/** The member's questions as the stand-in holds them. */
	private static String rowsOf(AskApi api, Store.Member m) {
		// The result is compared as text, and the refused case expects "[]".
		return api.questions(m.id).toString();
	}
}
