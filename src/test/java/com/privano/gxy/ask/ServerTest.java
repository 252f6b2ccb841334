/*
 * Covers service packages in ServerCenterActivity. openCenter builds the activity and waits for
 * ServerContentFragment in R.id.content. page and pageList always read whatever fragment is in
 * that container, so they follow each replace. toApply opens the offered packages through the
 * title bar's right button. The first test walks through applying, the unpaid state, payment in
 * the store, clearing the cached list, the detail, the hospital dialog and a page built again. The
 * second shows that a guest is refused.
 */
package com.privano.gxy.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.privano.backend.AskApi;
import com.privano.backend.Store;
import com.privano.gxy.R;
import com.privano.gxy.activity.ServerCenterActivity;
import com.privano.gxy.server.ServerApplyFragment;
import com.privano.gxy.server.ServerContentFragment;
import com.privano.gxy.server.ServerDetailFragment;
import com.privano.tool.UserMrg;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Service packages through ServerCenterActivity, started as Android starts a declared activity. */
public class ServerTest extends AskAreaTest {
	/**
	 * Set again by each openCenter call, and the earlier center is finished before the second one.
	 */
	private ServerCenterActivity center;

	private void openCenter() {
		center = Robolectric.buildActivity(ServerCenterActivity.class).setup().get();
		waitFor(ServerContentFragment.class.getSimpleName(), () -> page() instanceof ServerContentFragment);
	}

	private Fragment page() {
		return center.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private ListView pageList() {
		return (ListView) page().getView().findViewById(R.id.list_view);
	}

	private void toApply() {
		center.getTitleBar().getRightButton().performClick();
		// Row 1 holds the package that is applied for below, so at least two rows are awaited.
		waitFor("offered packages", () -> page() instanceof ServerApplyFragment && pageList().getAdapter().getCount() > 1);
	}

	@Test
	public void applyStaysUnpaidUntilPaidThenShowsWithDetail() throws Exception {
		Store.Member m = signIn("13900000201");
		openCenter();
		waitFor("no package", () -> page().getView().findViewById(R.id.layout_no_server).isShown());
		toApply();
		// The row's texts are joined with '|': the package name, its two items split by a line
		// break, and the price text.
		assertTrue(rowsText(pageList()).contains("高血压基础服务包|留言咨询 5次\n健康评估 1次|免费|"));
		// The applicant count is read before applying, so it can be checked to rise by exactly
		// one.
		int applicants = applicants();
		pageList().getAdapter().getView(1, null, pageList()).findViewById(R.id.btn_apply).performClick();
		waitForToast("申请已提交，付款后开通服务");
		waitFor("my packages", () -> page() instanceof ServerContentFragment && page().getView() != null);
		toApply();
		assertEquals(applicants + 1, applicants());
		assertTrue(rowsText(pageList()).contains("人申请|免费申请|"));
		// The store holds the application as PK1 unpaid, and after back the center still shows no
		// package.
		assertEquals("[PK1 unpaid]", backend.store.api(AskApi.class).applications(m.id).toString());
		center.onBackPressed();
		waitFor("still none", () -> page() instanceof ServerContentFragment
				&& page().getView().findViewById(R.id.layout_no_server).isShown());

		// Payment is marked straight in the store. The center is finished and the cached replies
		// are removed, so the next openCenter fetches afresh.
		backend.store.api(AskApi.class).markPaid(m.id, "PK1");
		center.finish();
		// my packages are kept 3 hours (ServerContentFragment): the user clears the app's cache in the system settings
		for (File f : new File(activity.getCacheDir(), "http_cache").listFiles()) {
			f.delete();
		}
		openCenter();
		waitFor("paid package", () -> rowsText(pageList()).contains("高血压基础服务包"));
		assertTrue(rowsText(pageList()).contains("王建国|主任医师|高血压、冠心病、心力衰竭|"));
		// Position 0 of my packages opens that package's detail.
		pageList().performItemClick(null, 0, 0);
		waitFor("detail", () -> page() instanceof ServerDetailFragment && rowsText(pageList()).contains("留言咨询|共5次|"));
		assertTrue(rowsText(pageList()).contains("健康评估|共1次|"));
		// Row 0 of the detail list carries btn_label, which opens a dialog with the hospital.
		View header = pageList().getAdapter().getView(0, null, pageList());
		header.findViewById(R.id.btn_label).performClick();
		assertEquals("所在医院：市第一人民医院",
				((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_hospital)).getText().toString());

		// as the system builds the page again
		Fragment again = remade(center, page());
		center.getSupportFragmentManager().beginTransaction().replace(R.id.content, again).commit();
		waitFor("detail again", () -> page() == again && rowsText(pageList()).contains("王建国") && rowsText(pageList()).contains("留言咨询|共5次|"));
	}

	@Test
	public void guestIsRefused() throws Exception {
		// A user, member and session are created in the store and written into UserMrg before
		// launch, so the app starts already signed in as them.
		Store.User guest = backend.store.newUser(null, null, true);
		Store.Member m = backend.store.newMember(guest.id);
		UserMrg.setTestData(activityContext(), true);
		UserMrg.setSessionId(activityContext(), backend.store.newSession(guest).id);
		UserMrg.setMemberSessionId(activityContext(), m.id);
		launch();
		openCenter();
		assertTrue(page().getView().findViewById(R.id.layout_no_server).isShown());
		toApply();
		pageList().getAdapter().getView(1, null, pageList()).findViewById(R.id.btn_apply).performClick();
		assertEquals("您目前是游客，无法申请套餐，建议您注册/登录掌控糖尿病，获得权限。（掌控糖尿病活动期间，注册用户可以免费申请套餐哦！）",
				dialogMessage());
		// Confirming the guest dialog finishes the center, and no application reaches the store.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(center.isFinishing());
		assertEquals("[]", backend.store.api(AskApi.class).applications(m.id).toString());
	}

	/** How many have applied for the first package offered, as its row says. */
	private int applicants() {
		// The first "已有N人申请" in the rows' text gives the count. For example, "…|已有12人申请|…" returns
		// 12.
		Matcher n = Pattern.compile("已有(\\d+)人申请").matcher(rowsText(pageList()));
		assertTrue(n.find());
		return Integer.parseInt(n.group(1));
	}

	private static android.content.Context activityContext() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
