/*
 * Drives the onboarding from the guide to the home and checks what the backend stored for the
 * member. The helpers follow the screen order. basics fills in sex, birthday and the two rulers of
 * FirstFragment2. answer taps questionnaire buttons until the result screen shows. assertResult
 * compares that screen with the member's stored score and message, and goal sets the target ruler.
 * The tests differ by the path taken (assess, self, relative, login) and by the answers. They also
 * cover the hidden address switch, screens built again after process death, and the score help
 * page. member() reads the member named by the session, so it is only called after the answers
 * have registered one.
 */
package com.privano.gxy.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.backend.Store;
import com.privano.gxy.AppTest;
import com.privano.gxy.R;
import com.privano.gxy.more.WebFragment;
import com.privano.gxy.user.LoginFragment;
import com.privano.tool.UserMrg;

import org.chenai.util.MD5Util;
import org.chenai.util.Util;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The first run: guide, who is assessed, basic data, the risk questionnaire, result, plan, goal, photo, home. */
public class OnboardingTest extends AppTest {
	/** No risk: waist below the limit, not salty, vegetables, sport 5+ times, no smoking/drinking/stress/history. */
	static final int[] LOW = { R.id.btn_sex_man0, R.id.btn_eatsalt_no, R.id.btn_eatveg_yes, R.id.btn_sport_morefive,
			R.id.btn_sporttype_2, R.id.btn_smoke_1, R.id.btn_drink_1, R.id.btn_pressure_1, R.id.btn_famiysugar0,
			R.id.btn_sugar_no, R.id.btn_ishigh_no };
	/** Every risk: the highest answer of each question (no sport skips the duration question). */
	static final int[] HIGH = { R.id.btn_sex_man2, R.id.btn_eatsalt_yes, R.id.btn_eatveg_no, R.id.btn_sport_no,
			R.id.btn_smoke_5, R.id.btn_drink_5, R.id.btn_pressure_4, R.id.btn_famiysugar2, R.id.btn_sugar_yes,
			R.id.btn_ishigh_yes };

	/** Sets a ruler of FirstFragment2 (value under the window's centre, 120 units over the ruler's width). */
	private void ruler(int scroll, int rule, int value, int min) {
		// The idle lets the ruler lay out so its width is known. The 120 units span that width, so
		// value v sits at (v-min)*cel. For example, height 175, min 100 and a 1200px ruler give
		// cel 10 and scroll 750.
		idle(300);
		double cel = view(rule).getWidth() / 120.0;
		view(scroll).scrollTo((int) Math.round((value - min) * cel), 0);
		idle(100);
	}

	/** FirstFragment2: man, the default birthday, height and weight on the rulers; then the questionnaire. */
	private void basics(int height, int weight) {
		waitFor(FirstFragment2.class);
		click(R.id.btn_man);
		// With no date chosen, the default birthday is kept.
		assertEquals("1970-01-01", ((TextView) view(R.id.tv_year)).getText().toString());
		click(R.id.btn_next);
		// The height ruler starts at 100 and the weight ruler at 30, which are the min values
		// passed here.
		ruler(R.id.v_scroll, R.id.v_rule1, height, 100);
		// The title follows the ruler, so this proves the scroll landed on the height.
		assertEquals("身高：" + height + "厘米", ((TextView) view(R.id.tv_title)).getText().toString());
		click(R.id.btn_next);
		ruler(R.id.v_scroll2, R.id.v_rule2, weight, 30);
		click(R.id.btn_next);
		waitFor(FirstTestFragment.class);
	}

	/** Answers the questionnaire; the last answer registers, and the result screen shows. */
	private FirstResultFragment answer(int[] answers) {
		// Order matters: each tap answers the question currently shown, and the last one registers
		// the member.
		for (int id : answers) {
			click(id);
		}
		return waitFor(FirstResultFragment.class);
	}

	/** The member the app's session now names, as the stand-in keeps it. */
	private Store.Member member() {
		// The member is looked up by the member session id the app saved, so it is the one this
		// run created or used.
		return backend.store.members.get(UserMrg.getMemberSessionId(RuntimeEnvironment.getApplication()));
	}

	/** The result screen shows the stand-in's computed risk: its text, and image assess_result_(score-1). */
	private void assertResult(Store.Member m) {
		assertEquals(m.data.optString("testMsg"), ((TextView) view(R.id.tv_testmsg)).getText().toString());
		int[] images = { R.drawable.assess_result_0, R.drawable.assess_result_1, R.drawable.assess_result_2,
				R.drawable.assess_result_3, R.drawable.assess_result_4 };
		ImageView iv = (ImageView) view(R.id.iv_cucor);
		// Score s picks images[s-1]: score 1 expects assess_result_0 and score 5 expects
		// assess_result_4. A score outside 1 to 5 fails with an index error.
		assertEquals(images[m.data.optInt("score") - 1], shadowOf(iv.getDrawable()).getCreatedFromResId());
	}

	/** The goal ruler of FirstTargetFragment (score under the centre of its 260dp window). */
	private void goal(int score) {
		waitFor(FirstTargetFragment.class);
		idle(300);
		double cel = view(R.id.v_rule2).getWidth() / 300.0;
		int pwidth = Util.dip2px(activity, 260);
		// Score s sits at unit s+30 of 300, and half of the 260dp window is subtracted so that s
		// is under its centre; ceil rounds a fractional position up. For example, cel 10 and a
		// 780px window give ceil(1200-390)=810 for score 90.
		view(R.id.v_scroll2).scrollTo((int) Math.ceil(cel * (score + 30) - pwidth / 2), 0);
		idle(100);
		assertEquals(score + "", ((TextView) view(R.id.tv_score)).getText().toString());
	}

	@Test
	public void guestGoesThroughOnboardingToHome() {
		// Storage is mounted for the photo step of this run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		passGuide();
		click(R.id.btn_1);
		waitFor(FirstFragment4.class);
		click(R.id.btn_assess);
		basics(175, 72);
		answer(LOW);
		Store.Member m = member();
		assertEquals("175", m.data.optString("memberHeight"));
		assertEquals("72", m.data.optString("memberWeight"));
		assertEquals(1, m.data.optInt("score"));
		assertResult(m);
		assertEquals("开启预防高血压计划", ((TextView) view(R.id.btn_start)).getText().toString());

		click(R.id.btn_start);
		waitFor(FirstResultFragment1.class);
		// The plan page loads the URL stored on the member as diabetes_plan.
		assertEquals(m.data.optString("diabetes_plan"), shadowOf((WebView) view(R.id.web)).getLastLoadedUrl());
		click(R.id.btn_next);
		goal(90);
		click(R.id.btn_next);
		waitFor(FirstIconPhotoFragment.class);

		// the gallery and the cropper are other apps: their results come back as Android gives them
		click(R.id.icon_photo);
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.check_layout);
		items.getChildAt(1).performClick();
		ShadowActivity shadow = shadowOf(activity);
		// The two results arrive in order through the shadow activity. The pick gets a content
		// URI, which makes the app start the crop. The crop answers with a bitmap in "data".
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadow.receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		// The button must read 完成 and be enabled before the tap, which waits for the photo upload.
		waitFor("upload", () -> "完成".equals(((TextView) view(R.id.btn_ok)).getText().toString())
				&& view(R.id.btn_ok).isEnabled());
		click(R.id.btn_ok);

		waitFor(IndexFragment.class);
		assertEquals(90, m.data.optInt("goal"));
		assertTrue(m.data.optString("photo").startsWith(backend.host()));
		waitFor("home", () -> "90".equals(((TextView) view(R.id.tv_goal)).getText().toString()));
	}

	@Test
	public void otherAnswersGiveAnotherResult() {
		passGuide();
		click(R.id.btn_1);
		waitFor(FirstFragment4.class);
		click(R.id.btn_assess);
		basics(165, 90);
		// on the stress question (the 7th here) its help page opens
		for (int i = 0; i < 6; i++) {
			click(HIGH[i]);
		}
		assertEquals(View.VISIBLE, view(R.id.question001).getVisibility());
		click(R.id.question001);
		assertEquals(QuestionFragment.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The answers from index 6 on finish the questionnaire that the loop started.
		answer(java.util.Arrays.copyOfRange(HIGH, 6, HIGH.length));
		Store.Member m = member();
		// The all-highest answers give score 5, and the message names level 5.
		assertEquals(5, m.data.optInt("score"));
		assertTrue(m.data.optString("testMsg").contains("5级"));
		assertResult(m);
	}

	@Test
	public void loginWithoutMemberCreatesTheMember() {
		// The user exists in the store with the MD5 of the password but has no member, so after
		// login the app stays in the onboarding.
		Store.User u = backend.store.newUser("13900000004", MD5Util.getMD5String("123456"), false);
		passGuide();
		click(R.id.btn_tologin);
		waitFor(LoginFragment.class);
		type(R.id.edt_username, "13900000004");
		type(R.id.edt_pwd, "123456");
		click(R.id.btn_login);
		waitFor(FirstFragment1.class);

		click(R.id.btn_3);
		waitFor(FirstFragment3.class);
		click(R.id.btn_relative0);
		// Choosing relative 0 leads to this question. Answering yes stores the relation code and
		// callreason checked below.
		assertEquals("你的父亲是否患有高血压？", ((TextView) view(R.id.tv_title)).getText().toString());
		click(R.id.btn_yes);
		basics(170, 65);
		answer(HIGH);
		Store.Member m = member();
		assertEquals(u.id, m.userId);
		// Login followed by the onboarding must leave exactly one member for this user.
		assertEquals(1, backend.store.membersOf(u.id).size());
		assertEquals("CBYBRGX002", m.data.optString("relation"));
		assertEquals(1, m.data.optInt("callreason"));
		assertEquals("开启协作型高血压管理计划", ((TextView) view(R.id.btn_start)).getText().toString());

		click(R.id.btn_start);
		waitFor(FirstResultFragment1.class);
		click(R.id.btn_next);
		waitFor(FirstTargetFragment.class);
		idle(300);
		click(R.id.btn_next); // the ruler's starting goal, taken as it is
		waitFor(FirstIconPhotoFragment.class);
		click(R.id.btn_jump);
		waitFor(IndexFragment.class);
		// 80 is the ruler's starting goal, taken without scrolling.
		assertEquals(80, m.data.optInt("goal"));
	}

	/** The hidden switch: the 11th tap on tv_mine offers the addresses (none is chosen here) and wipes local data. */
	@Test
	public void eleventhTapOffersAddressSwitchAndWipesLocalData() {
		passGuide();
		UserMrg.setLoginName(activity, "13900000009");
		// Ten taps must leave FirstFragment1 in place, so the switch fires on exactly the
		// eleventh.
		for (int i = 0; i < 10; i++) {
			click(R.id.tv_mine);
		}
		assertTrue(current() instanceof FirstFragment1);
		click(R.id.tv_mine);
		waitFor(LoginFragment.class);
		assertEquals("", UserMrg.getLoginName(activity));
		assertEquals("切换地址", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Shows the screen as the system makes it again after the app's process was killed. */
	private <T extends android.support.v4.app.Fragment> T restore(T f) {
		// remade makes a new instance, as the system would after process death, and toFragment
		// shows it. The cast is unchecked because getClass returns a wildcard type.
		activity.toFragment(remade(activity, f), true);
		return waitFor((Class<T>) f.getClass());
	}

	@Test
	public void recreatedResultAndGoalScreensKeepTheirMember() throws Exception {
		passGuide();
		click(R.id.btn_2);
		basics(160, 60);
		// The result screen is built again straight after answering and must still show the
		// member's message.
		restore(answer(LOW));
		Store.Member m = member();
		assertEquals(m.data.optString("testMsg"), text(R.id.tv_testmsg));
		click(R.id.btn_start);
		waitFor(FirstResultFragment1.class);
		click(R.id.btn_next);
		// After the goal screen is built again, the help page must still load that member's
		// score_describe URL.
		restore(waitFor(FirstTargetFragment.class));
		goal(75);
		click(R.id.btn_help);
		assertEquals(m.data.optString("score_describe"), shadowOf((WebView) view(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void scoreExplanationOpensInWebFragment() throws Exception {
		passGuide();
		click(R.id.btn_2);
		basics(160, 60);
		answer(LOW);
		Store.Member m = member();
		click(R.id.btn_start);
		waitFor(FirstResultFragment1.class);
		click(R.id.btn_next);
		waitFor(FirstTargetFragment.class);
		click(R.id.btn_help);
		waitFor(WebFragment.class);
		String url = shadowOf((WebView) view(R.id.web)).getLastLoadedUrl();
		assertEquals(m.data.optString("score_describe"), url);
		// The page is fetched over HTTP from the backend. It must contain the heading and a
		// current score of 100.
		String page = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("目标及分数构成") && page.contains("当前分数：100分"));
	}
}
