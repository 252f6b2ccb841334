/*
 * Walks the account screens as a user would, typing into fields and clicking buttons. Each outcome
 * is checked in three places: the screen reached, the latest toast or field error, and the backend
 * store's users, sessions and SMS codes together with what UserMrg keeps on the device. toLogin,
 * logIn, throughRegister and changePwd are the shared steps. throughRegister also serves the
 * password reset, which runs through the same RegisterFragment1 steps.
 */
package com.privano.gxy.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.privano.backend.Store;
import com.privano.gxy.AppTest;
import com.privano.gxy.R;
import com.privano.gxy.index.FirstFragment1;
import com.privano.gxy.index.IndexFragment;
import com.privano.tool.UserMrg;

import org.chenai.util.MD5Util;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Register, log in (by hand and automatically), log out, change and reset the password. */
public class UserTest extends AppTest {

	/** From a fresh start through the guide to the login screen. */
	private void toLogin() {
		passGuide();
		click(R.id.btn_tologin);
		waitFor(LoginFragment.class);
	}

	private void logIn(String phone, String pwd) {
		type(R.id.edt_username, phone);
		type(R.id.edt_pwd, pwd);
		click(R.id.btn_login);
	}

	private void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The three steps of RegisterFragment1: phone (the stand-in keeps the SMS code), code, password twice. */
	private void throughRegister(String phone, String pwd) {
		waitFor(RegisterFragment1.class);
		type(R.id.edt_phone, phone);
		click(R.id.btn_next);
		waitFor("code step", () -> current().getView().findViewById(R.id.edt_sms_code) != null);
		// The expected code is read from backend.store.smsCodes, where the backend keeps the code
		// it sent to that phone.
		type(R.id.edt_sms_code, backend.store.smsCodes.get(phone));
		click(R.id.btn_next);
		waitFor("password step", () -> current().getView().findViewById(R.id.edt_pwd_repeat) != null);
		type(R.id.edt_pwd, pwd);
		type(R.id.edt_pwd_repeat, pwd);
		click(R.id.btn_submit);
		// A finished registration or reset returns to the login screen, which the callers then use
		// directly.
		waitFor(LoginFragment.class);
	}

	@Test
	public void newUserRegistersLogsInAndIsLedToFirstMember() {
		toLogin();
		click(R.id.btn_regist);
		throughRegister("13800000001", "abc123");
		// The login fields come back filled with the phone and password just registered.
		assertEquals("13800000001", ((EditText) view(R.id.edt_username)).getText().toString());
		assertEquals("abc123", ((EditText) view(R.id.edt_pwd)).getText().toString());
		click(R.id.btn_login);
		waitFor(FirstFragment1.class);
		// A new user has no member yet, so the member session stays empty and the app leads to
		// FirstFragment1.
		assertEquals("", UserMrg.getMemberSessionId(activity));
		assertFalse(UserMrg.getSessionId(activity).isEmpty());
	}

	@Test
	public void wrongSmsCodeIsRefused() {
		toLogin();
		click(R.id.btn_regist);
		waitFor(RegisterFragment1.class);
		type(R.id.edt_phone, "13800000009");
		click(R.id.btn_next);
		waitFor("code step", () -> current().getView().findViewById(R.id.edt_sms_code) != null);
		String code = backend.store.smsCodes.get("13800000009");
		// The typed code always differs from the real one: 000000 unless that is the real code,
		// then 111111.
		type(R.id.edt_sms_code, code.equals("000000") ? "111111" : "000000");
		click(R.id.btn_next);
		waitForToast("验证码不正确");
		// A refused code keeps the code step, so the password fields never appear and no user is
		// stored.
		assertTrue(current().getView().findViewById(R.id.edt_pwd_repeat) == null);
		assertTrue(backend.store.userByPhone("13800000009") == null);
	}

	@Test
	public void userWithMemberLandsOnHomeAndLogsOutFromLeftMenu() throws Exception {
		signIn("13800000002");
		assertTrue(current() instanceof IndexFragment);
		activity.getTitleBar().getLeftButton().performClick();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		Button unLogin = (Button) activity.findViewById(R.id.btn_unregist);
		assertEquals("退出登录", unLogin.getText().toString());
		unLogin.performClick();
		waitFor(LoginFragment.class);
		// Logging out also turns off auto log-in, so the next start stops at the login screen.
		assertFalse(UserMrg.isAutoLogin(activity));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		// The backend keeps the MD5 hex of the password, so this user's stored password is the
		// digest of right1.
		backend.store.newUser("13800000003", MD5Util.getMD5String("right1"), false);
		toLogin();
		logIn("13800000003", "wrong1");
		waitForToast("密码错误");
		assertTrue(current() instanceof LoginFragment);
		assertEquals("", UserMrg.getSessionId(activity));
	}

	@Test
	public void emptyFieldShowsError() {
		toLogin();
		logIn("13800000004", "");
		// An empty password is stopped on the field with an error and the screen stays put.
		assertEquals("不能为空！", String.valueOf(((EditText) view(R.id.edt_pwd)).getError()));
		assertTrue(current() instanceof LoginFragment);
	}

	@Test
	public void storedAutoLoginLogsInOnNextStart() throws Exception {
		signIn("13800000005");
		String firstSession = UserMrg.getSessionId(activity);
		activity.finish();
		launch();
		waitFor(IndexFragment.class);
		// The relaunch logs in again with the stored credentials, which gives a new session id.
		assertFalse(firstSession.equals(UserMrg.getSessionId(activity)));
	}

	/** From the left menu's 修改密码: old password, the new one twice, submit. */
	private void changePwd(String old, String pwd) {
		activity.findViewById(R.id.btn_change_pwd).performClick();
		waitFor(ChangePwdFragment.class);
		type(R.id.edt_pwd_old, old);
		type(R.id.edt_pwd_new, pwd);
		type(R.id.edt_pwd_repeat, pwd);
		click(R.id.btn_submit);
	}

	@Test
	public void changedPasswordWorksAndOldOneFails() throws Exception {
		signIn("13800000006");
		// The account signIn creates has the password 123456.
		changePwd("123456", "654321");
		waitForToast("密码修改成功");
		Store.User u = backend.store.userByPhone("13800000006");
		assertEquals(MD5Util.getMD5String("654321"), u.pwd);
		// UserMrg keeps the new plain password for the next automatic log-in.
		assertEquals("654321", UserMrg.getLoginPwd(activity));

		activity.findViewById(R.id.btn_unregist).performClick();
		waitFor(LoginFragment.class);
		logIn("13800000006", "123456");
		waitForToast("密码错误");
		logIn("13800000006", "654321");
		waitFor(IndexFragment.class);
	}

	@Test
	public void expiredSessionLeadsBackToLoginWhichLogsInAgain() throws Exception {
		signIn("13800000008");
		String old = UserMrg.getSessionId(activity);
		// With its session gone from the store, the backend answers the next request as an expired
		// session.
		backend.store.sessions.remove(old);
		changePwd("123456", "654321");
		waitForToast("请重新登录");
		// auto log-in is stored, so the login screen logs in again by itself
		waitFor("new session", () -> current() instanceof IndexFragment
				&& backend.store.sessions.containsKey(UserMrg.getSessionId(activity)));
		// The expired request was refused, so the stored password is still the digest of 123456.
		assertEquals(MD5Util.getMD5String("123456"), backend.store.userByPhone("13800000008").pwd);
	}

	@Test
	public void forgottenPasswordIsResetWithTheCode() throws Exception {
		backend.store.newUser("13800000007", MD5Util.getMD5String("old111"), false);
		toLogin();
		type(R.id.edt_username, "13800000007");
		// The phone typed into the login field is carried into the reset, which then runs the
		// three registration steps.
		click(R.id.btn_reset_pwd);
		throughRegister("13800000007", "new222");
		click(R.id.btn_login);
		waitFor(FirstFragment1.class);
		assertEquals(MD5Util.getMD5String("new222"), backend.store.userByPhone("13800000007").pwd);
	}
}
