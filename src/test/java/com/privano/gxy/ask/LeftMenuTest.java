/*
 * Each test signs in a new member and opens left-menu entries through menu(). It checks the page
 * each entry opens and the backend data that page shows. The pages covered are the web pages, the
 * statement, about and more, the tools with GI and food-energy lookups, the book directory, a
 * suggestion with a contact, the update checks and the phone change. The update tests publish a
 * newer version through InfoApi, and their finally blocks publish version 1 again, so later tests
 * see version 1 as current.
 */
package com.privano.gxy.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.backend.InfoApi;
import com.privano.backend.Store;
import com.privano.gxy.R;
import com.privano.gxy.activity.ChangeTelActivity;
import com.privano.gxy.book.BookIndexRootFragment;
import com.privano.gxy.more.AboutFragment;
import com.privano.gxy.more.FeedbackContactFragment;
import com.privano.gxy.more.FeedbackFragment;
import com.privano.gxy.more.MoreFragment;
import com.privano.gxy.more.TextFragment;
import com.privano.gxy.more.WebFragment;
import com.privano.gxy.tool.BloodSugarFragment;
import com.privano.gxy.tool.HeatDetailFragment;
import com.privano.gxy.tool.HeatFragment;
import com.privano.gxy.tool.ToolFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The pages the left menu opens. */
public class LeftMenuTest extends AskAreaTest {

	private ListView list(int id) {
		return (ListView) view(id);
	}

	@Test
	public void eachEntryOpensItsPageWithTheStandInsData() throws Exception {
		signIn("13900000301");
		menu(R.id.btn_server);
		// WebFragment's URL is built on the backend's host, so it is compared with backend.host()
		// and not a fixed address.
		assertEquals(backend.host() + "/infofiles/vip", waitFor(WebFragment.class).getUrl());
		menu(R.id.btn_statement);
		waitFor(TextFragment.class);
		assertTrue(text(R.id.tv_msg).startsWith("1、本软件提供的信息和服务仅供参考"));
		menu(R.id.btn_about);
		waitFor(AboutFragment.class);
		assertEquals("版本：V1.0", text(R.id.tv_versionname));
		menu(R.id.btn_more);
		waitFor(MoreFragment.class);
		// Every text ends with '|', so the exact match also proves there are exactly these two
		// visible texts.
		waitFor("texts", () -> rowsText(list(R.id.list_view)).equals("使用帮助|隐私说明|"));
		menu(R.id.btn_tool);
		waitFor(ToolFragment.class);
		assertEquals("血糖生成指数（GI）查询|食物热量查询|", rowsText(list(R.id.list_view)));
		// performItemClick with a null view still calls the item-click listener. Position 0 is the
		// GI entry, and position 1, used in the next test, is the food-energy entry.
		list(R.id.list_view).performItemClick(null, 0, 0);
		waitFor(BloodSugarFragment.class);
		// Only the first two foods are checked, each drawn as name, GI value and level.
		waitFor("GI foods", () -> rowsText(list(R.id.list_view)).startsWith("米饭|GI 83|高GI|小米粥|GI 62|中GI|"));

		// The menu is opened first, so it can be checked that the book entry closes the sliding
		// menu.
		activity.showLeftView();
		menu(R.id.btn_book);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		waitFor(BookIndexRootFragment.class);
		waitFor("groups", () -> rowsText(list(R.id.lv_directory)).equals("认识高血压|高血压的诊断与危害|生活方式|饮食、运动与血压|"));
		// The first tap opens a group, whose articles replace the rows of the same lv_directory.
		// The second tap opens the first article's page.
		list(R.id.lv_directory).performItemClick(null, 0, 0);
		waitFor("articles", () -> rowsText(list(R.id.lv_directory)).startsWith("什么是高血压|"));
		list(R.id.lv_directory).performItemClick(null, 0, 0);
		assertEquals(backend.host() + "/infofiles/book/A11", waitFor(WebFragment.class).getUrl());
	}

	@Test
	public void foodSearchFindsTwoFoodsAndOpensOnesEnergy() throws Exception {
		signIn("13900000302");
		menu(R.id.btn_tool);
		waitFor(ToolFragment.class);
		list(R.id.list_view).performItemClick(null, 1, 1);
		waitFor(HeatFragment.class);
		// The search is typed only after more than two rows have loaded, so the two-row result
		// below comes from the search and not from the first load.
		waitFor("all foods", () -> list(R.id.lv_heat).getCount() > 2);
		type(R.id.edt_value, "米");
		click(R.id.btn_ok);
		waitFor("two foods", () -> rowsText(list(R.id.lv_heat)).equals("米饭|谷类|小米粥|谷类|"));
		// Position 1 is the second food of the search result, whose name is checked below.
		list(R.id.lv_heat).performItemClick(null, 1, 1);
		waitFor(HeatDetailFragment.class);
		waitFor("energy", () -> text(R.id.tv_value).equals("热量：46千卡/100克"));
		assertEquals("小米粥", text(R.id.tv_name));
	}

	@Test
	public void suggestionWithItsContact() throws Exception {
		signIn("13900000303");
		InfoApi info = backend.store.api(InfoApi.class);
		// The count before is kept, so the empty submit can be shown to add nothing and the new
		// suggestion can be found at index before.
		int before = info.suggestions().size();
		menu(R.id.btn_suggest);
		waitFor(FeedbackFragment.class);
		click(R.id.btn_submit);
		assertEquals("不能为空！", ((EditText) view(R.id.edt_suggest)).getError().toString());
		// The idle gives an unwanted request time to reach the backend before the count is
		// compared.
		idle(500);
		assertEquals(before, info.suggestions().size());

		click(R.id.umeng_fb_conversation_contact_entry);
		waitFor(FeedbackContactFragment.class);
		type(R.id.umeng_fb_contact_info, "QQ 123456");
		click(R.id.umeng_fb_save);
		waitFor(FeedbackFragment.class);
		// The contact shows with its prefix on the entry row, and reopening the contact page shows
		// the bare value, so it is kept between the two pages.
		assertEquals("联系方式：QQ 123456", text(R.id.umeng_fb_conversation_contact_entry));
		click(R.id.umeng_fb_conversation_contact_entry);
		waitFor(FeedbackContactFragment.class);
		assertEquals("QQ 123456", text(R.id.umeng_fb_contact_info));
		click(R.id.umeng_fb_back);

		waitFor(FeedbackFragment.class);
		type(R.id.edt_suggest, "希望增加用药提醒");
		click(R.id.btn_submit);
		waitForToast("提交成功，感谢您的反馈！");
		assertEquals("希望增加用药提醒", info.suggestions().get(before));
	}

	@Test
	public void updateCheckSaysCurrentThenOffersAndDownloadsTheNewer() throws Exception {
		signIn("13900000304");
		menu(R.id.btn_update);
		// Before anything is published, the check reports the current version as the newest.
		waitForToast("您当前使用的已经是最新版，没有发现更新版本");
		InfoApi info = backend.store.api(InfoApi.class);
		try {
			// The arguments are version code 2, name "2.0", the notes and not forced. The dialog's
			// message is the notes, so it is matched on that text.
			info.publish(2, "2.0", "1、新增血压周报", false);
			menu(R.id.btn_update);
			waitFor("update dialog", () -> "1、新增血压周报".equals(dialogMessage()));
			org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
			// The file is saved under external storage, which mountStorage reports as mounted. Its
			// bytes are compared as UTF-8 text with the body the backend serves.
			File apk = new File(Environment.getExternalStorageDirectory(), ".tnb/app/gxy_2.apk");
			waitFor("download", apk::isFile);
			assertEquals("stand-in upgrade package app/gxy_2.apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		} finally {
			// Publishing version 1 in finally keeps a failed assertion from leaving version 2
			// offered to other tests.
			info.publish(1, "1.0", "", false);
		}
	}

	@Test
	public void forcedUpdateOffersOnlyLeavingInsteadOfCancel() throws Exception {
		signIn("13900000306");
		InfoApi info = backend.store.api(InfoApi.class);
		try {
			info.publish(2, "2.0", "1、必须更新", true);
			menu(R.id.btn_update);
			waitFor("forced dialog", () -> "1、必须更新".equals(dialogMessage()));
			// For a forced update, btn_no reads as leaving, and tapping it finishes the activity.
			TextView leave = (TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_no);
			assertEquals("退出", leave.getText().toString());
			leave.performClick();
			assertTrue(activity.isFinishing());
		} finally {
			info.publish(1, "1.0", "", false);
		}
	}

	@Test
	public void phoneChangedWithTheSmsCode() throws Exception {
		Store.Member m = signIn("13900000305");
		menu(R.id.btn_tel);
		// The tel entry starts ChangeTelActivity by intent. That intent is passed to
		// buildActivity, so the new activity gets the same extras.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChangeTelActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<ChangeTelActivity> tel = Robolectric.buildActivity(ChangeTelActivity.class, started).setup();
		ChangeTelActivity a = tel.get();
		assertEquals("当前手机号：13900000305", ((TextView) a.findViewById(R.id.tv_phone)).getText().toString());
		((TextView) a.findViewById(R.id.edt_phone)).setText("13900000399");
		a.findViewById(R.id.btn_next).performClick();
		// The code is read from the store's smsCodes, keyed by the new number, once the app's
		// request has put it there.
		waitFor("code sent", () -> backend.store.smsCodes.containsKey("13900000399"));
		((TextView) a.findViewById(R.id.edt_sms_code)).setText(backend.store.smsCodes.get("13900000399"));
		a.findViewById(R.id.btn_change).performClick();
		waitFor("changed", a::isFinishing);
		// The user found through the member's userId now has the new number.
		assertEquals("13900000399", backend.store.users.get(m.userId).phone);
	}
}
