/*
 * Base of Robolectric tests that drive the app against a Backend on the local machine. Before each
 * test it starts the Backend once per JVM and saves its host via ParamsConfig, so the app's
 * requests go there. Helpers launch MainActivity, advance the main looper, poll until a condition
 * or a fragment appears, and act on the centre fragment's views or on the latest dialog. signIn
 * combines creating a user in backend.store with walking the UI through the guide and login.
 */
package com.privano.gxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.privano.backend.Backend;
import com.privano.gxy.activity.MainActivity;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UserMrg;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: the backend stand-in on 127.0.0.1, the host setting pointing at it, MainActivity as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static, so one server serves every test class in the JVM.
	 */
	protected static Backend backend;
	protected MainActivity activity;

	@Before
	public void pointAtBackend() throws IOException {
		if (backend == null) {
			backend = Backend.start();
		}
		// Set before each test, because Robolectric gives each test a fresh application with empty
		// preferences.
		ParamsConfig.setHostAddr(RuntimeEnvironment.getApplication(), backend.host());
	}

	/** Starts MainActivity as the launcher would. */
	protected MainActivity launch() {
		// setup() takes the activity through create, start and resume; the 300 ms idle then runs
		// the work those steps posted.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(300);
		return activity;
	}

	/** Runs the main looper, its clock moved on by ms. */
	protected void idle(long ms) {
		// Advances the paused looper's clock and runs every task that comes due within ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper while a reply is on its way, until cond holds; fails after 10 s. */
	protected void waitFor(String what, BooleanSupplier cond) {
		// The deadline is wall-clock time, because replies come over real HTTP on other threads;
		// the looper clock itself moves 50 ms each round.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle(50);
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			try {
				// A short real sleep gives background threads time to deliver.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The fragment shown in the centre of MainActivity. */
	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_center);
	}

	/** Waits until the centre shows a fragment of that class, and gives it. */
	protected <T extends Fragment> T waitFor(Class<T> type) {
		// Waits for the fragment's view too, not only the fragment, so its views can be looked up
		// at once.
		waitFor(type.getSimpleName(), () -> type.isInstance(current()) && current().getView() != null);
		return type.cast(current());
	}

	/** The fragment as the system makes it again after the app's process was killed: a new instance of its class, from its arguments as saved. */
	protected static Fragment remade(Context context, Fragment f) {
		android.os.Parcel p = android.os.Parcel.obtain();
		// The Parcel round trip puts the arguments through marshalling, as the system does when it
		// restores a killed process.
		p.writeBundle(f.getArguments());
		p.setDataPosition(0);
		// instantiate builds the fragment with its no-arg constructor and then sets these
		// arguments.
		Fragment again = Fragment.instantiate(context, f.getClass().getName(), p.readBundle(AppTest.class.getClassLoader()));
		p.recycle();
		return again;
	}

	/** A view of the centre fragment. */
	protected View view(int id) {
		View v = current().getView().findViewById(id);
		// Fails with the id and the fragment, rather than a null pointer later.
		assertTrue("no view " + id + " in " + current(), v != null);
		return v;
	}

	protected void click(int id) {
		view(id).performClick();
		idle(100);
	}

	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void clickTitleRight() {
		activity.getTitleBar().getRightButton().performClick();
		idle(100);
	}

	/** The message of the dialog shown last, or null. */
	protected static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown, or the latest one has no tv_msg view.
		TextView msg = d == null ? null : (TextView) d.findViewById(R.id.tv_msg);
		return msg == null ? null : msg.getText().toString();
	}

	/** Presses the "确定"-side button of the dialog on top. */
	protected void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		idle(100);
	}

	/** A test's own call to the stand-in in the app's stored session: posts key/value pairs to path, gives the reply. */
	protected JSONObject post(String path, String... kv) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Session values are the ones the app stored at login; before login both are "". Keys are
		// not URL-encoded, values are.
		StringBuilder body = new StringBuilder("sessionID=" + UserMrg.getSessionId(ctx) + "&sessionMemberID="
				+ UserMrg.getMemberSessionId(ctx));
		for (int i = 0; i < kv.length; i += 2) {
			// kv must alternate key and value. Example: post("/x", "a", "1 2") appends "&a=1+2".
			// An odd count throws when the last key has no value.
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		// Setting output on and writing a body makes HttpURLConnection send a POST.
		HttpURLConnection con = (HttpURLConnection) new URL(backend.host() + path).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The reply must be a JSON object. An HTTP error status makes getInputStream throw.
		return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** From a fresh start through the guide (swiped to its last page) to the first onboarding screen. */
	protected void passGuide() {
		launch();
		waitFor(com.privano.gxy.more.GuideFragment.class);
		((android.support.v4.view.ViewPager) view(R.id.view_pager)).setCurrentItem(3, false);
		// Idles after the jump to page index 3, made without animation, so the change settles
		// before btn_start is pressed.
		idle(300);
		click(R.id.btn_start);
		waitFor(com.privano.gxy.index.FirstFragment1.class);
	}

	/**
	 * Test setup: a user with that phone, password "123456" and one member (self) is created in the stand-in;
	 * then, from a fresh start, the app is taken through the guide to its login screen and logs in there.
	 * Ends on the home screen; gives the member.
	 */
	protected com.privano.backend.Store.Member signIn(String phone) throws Exception {
		// The store gets getMD5String of the same text that is typed into the password field
		// below.
		com.privano.backend.Store.Member m = backend.store.newMember(
				backend.store.newUser(phone, org.chenai.util.MD5Util.getMD5String("123456"), false).id);
		// callreason 1 makes UserMrg.isTnb() true once this member becomes DEFAULT_MEMBER.
		m.data.put("memberName", "张三").put("sex", "1").put("birthday", "1960-05-01").put("relation", "CBYBRGX001")
				.put("memberHeight", "170").put("memberWeight", "70").put("goal", -1).put("score", 0).put("callreason", 1);
		passGuide();
		click(R.id.btn_tologin);
		waitFor(com.privano.gxy.user.LoginFragment.class);
		type(R.id.edt_username, phone);
		type(R.id.edt_pwd, "123456");
		click(R.id.btn_login);
		// Sign-in is complete once IndexFragment's view exists.
		waitFor(com.privano.gxy.index.IndexFragment.class);
		return m;
	}
}
