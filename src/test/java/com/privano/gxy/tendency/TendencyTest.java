/*
 * Drives the measurement screens through their real views under Robolectric and checks the results
 * both in the backend store's logs and on the trend page's chart and list. A test signs in a
 * member, opens an entry screen from the home's record button, taps tagged rows, fills the latest
 * number dialog or popup, and submits. submit then waits for the trend page, checks its page
 * argument and hands it to listValues and chartValues. Push tests send a JSON message through
 * PushManager.sendMessage and read the dialog it raises, and the meter test feeds a reading to
 * BloodUtil.
 */
package com.privano.gxy.tendency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.privano.backend.Store;
import com.privano.backend.TendencyApi;
import com.privano.gxy.AppTest;
import com.privano.gxy.R;
import com.privano.gxy.index.IndexFragment;
import com.privano.gxy.model.TendencyInputModelItem;
import com.privano.gxy.model.TendencyPointInfo;
import com.privano.gxy.task.TaskDetailFragment;
import com.privano.gxy.tool.blood.BloodUtil;
import com.privano.gxy.view.TendencyListView;
import com.privano.tool.TendencyInputMrg;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Measurements (blood sugar, blood pressure with heart rate, BMI) and their trend; push messages; the glucose meter. */
public class TendencyTest extends AppTest {

	/**
	 * Set by each test that signs in; api().logsOf(member.id) reads the logs stored for that
	 * member.
	 */
	private Store.Member member;

	private TendencyApi api() {
		return backend.store.api(TendencyApi.class);
	}

	/** The home's record button (or back from a trend page to the record screen), then one of its three entries. */
	private void openEntry(int button) {
		// The record button is clicked only from the home; from a trend page the back presses
		// below return to the record screen instead.
		if (current() instanceof IndexFragment) {
			click(R.id.btn_record);
		}
		// At most three back presses; if the record screen still is not reached, the waitFor that
		// follows decides the failure.
		for (int i = 0; i < 3 && !(current() instanceof TendencyAddFragment); i++) {
			activity.onBackPressed();
			idle(300);
		}
		waitFor(TendencyAddFragment.class);
		click(button);
		idle(300);
	}

	private void tapTag(String tag) {
		current().getView().findViewWithTag(tag).performClick();
		idle(100);
	}

	/** Types the numbers into the number dialog on top and presses 确定. */
	private void pick(String... nums) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Callers pass one or two numbers: one goes into R.id.num, two go into wheel_num0 and
		// wheel_num1 in that order.
		int[] ids = nums.length == 1 ? new int[] { R.id.num } : new int[] { R.id.wheel_num0, R.id.wheel_num1 };
		for (int i = 0; i < nums.length; i++) {
			((TextView) d.findViewById(ids[i])).setText(nums[i]);
		}
		d.findViewById(R.id.btn_ok).performClick();
		idle(100);
	}

	private void choosePopupItem(int index) {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View root = w.getContentView();
		// index counts the children of check_layout when the popup has one, otherwise those of
		// root_layout.
		View list = root.findViewById(R.id.check_layout);
		((ViewGroup) (list != null ? list : root.findViewById(R.id.root_layout))).getChildAt(index).performClick();
		idle(100);
	}

	/** Submits, then waits for the trend page the app opens and its list. */
	private TendencyMainFragment submit(int page) {
		click(R.id.btn_submit);
		TendencyMainFragment f = waitFor(TendencyMainFragment.class);
		// The page argument tells which trend was opened: 0 after blood sugar, 1 after blood
		// pressure, 2 after BMI, as the tests below use it.
		assertEquals(page, f.getArguments().getInt("page"));
		// Both a stored log and a first chart point are awaited, so the returned page already
		// shows the new data.
		waitFor("points", () -> !api().logsOf(member.id).isEmpty() && !f.mChart.series.get(0).points.isEmpty());
		return f;
	}

	/** The value texts of the trend list, in its order. */
	private List<String> listValues(TendencyMainFragment f) {
		ListView lv = (ListView) f.mListView.findViewById(R.id.list_view);
		ListAdapter a = lv.getAdapter();
		List<String> values = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			// getView with a null convertView builds each row afresh, so rows that are not on
			// screen are read as well.
			values.add(((TextView) a.getView(i, null, lv).findViewById(R.id.tv_content)).getText().toString());
		}
		return values;
	}

	/**
	 * series is an index into mChart.series; for blood pressure 0 is systolic, 1 diastolic and 2
	 * heart rate, as the first test shows.
	 */
	private List<Float> chartValues(TendencyMainFragment f, int series) {
		List<Float> values = new ArrayList<>();
		for (TendencyPointInfo p : f.mChart.series.get(series).points) {
			values.add(p.value);
		}
		return values;
	}

	private TendencyInputMrg models() {
		return TendencyInputMrg.getInstance(activity);
	}

	/** Shows a screen as the app's own calls do. */
	private void show(Fragment f) {
		activity.toFragment(f, true);
		waitFor(f.getClass());
	}

	/** The value text of row i of an input screen. */
	private static String row(View root, int i) {
		// Rows are the children of layout_input in order, so i is the item's position in the
		// model.
		View r = ((ViewGroup) root.findViewById(R.id.layout_input)).getChildAt(i);
		return ((TextView) r.findViewById(R.id.tv_value)).getText().toString();
	}

	/** On a 血糖 entry screen: a value for the first period, then another period. */
	private void enterThenChangePeriod() {
		// Tag "1" is the period row and tag "2" the value row of this screen.
		tapTag("1");
		choosePopupItem(0);
		tapTag("2");
		pick("5.6");
		assertTrue(view(R.id.btn_submit).isEnabled());
		tapTag("1");
		// Choosing another period must clear the value, which disables submit again; the last
		// click is left for the caller to check its toast.
		choosePopupItem(6);
		assertFalse(view(R.id.btn_submit).isEnabled());
		click(R.id.btn_submit);
	}

	/**
	 * Fills heart rate (tag "3") before the pressure pair (tag "2") but does not submit, so a
	 * caller can still check a refused value.
	 */
	private void recordPressure(String sys, String dia, String heart) {
		openEntry(R.id.btn_2);
		tapTag("3");
		pick(heart);
		tapTag("2");
		pick(sys, dia);
	}

	@Test
	public void recordsShowInTheTrendChartAndList() throws Exception {
		member = signIn("13900000701");
		// two blood-sugar values at two periods
		openEntry(R.id.btn_1);
		tapTag("1");
		choosePopupItem(0);
		tapTag("2");
		pick("5.6");
		TendencyMainFragment f = submit(0);
		openEntry(R.id.btn_1);
		tapTag("1");
		choosePopupItem(6);
		tapTag("2");
		pick("8.2");
		f = submit(0);
		// After the second submit the current screen may still be the earlier trend page, so the
		// wait holds until a trend page shows both points.
		waitFor("two sugars", () -> current() instanceof TendencyMainFragment
				&& ((TendencyMainFragment) current()).mChart.series.get(0).points.size() == 2);
		f = (TendencyMainFragment) current();
		// The list keeps the entry order, while the chart is only checked to contain both values.
		assertEquals(List.of("5.6mmol/L", "8.2mmol/L"), listValues(f));
		assertTrue(chartValues(f, 0).containsAll(List.of(5.6f, 8.2f)));

		recordPressure("130", "85", "72");
		f = submit(1);
		// The list shows the pressure pair as floats, 130 and 85 becoming "130.0/85.0mmHg".
		assertEquals(List.of("130.0/85.0mmHg"), listValues(f));
		assertEquals(List.of(130f), chartValues(f, 0));
		assertEquals(List.of(85f), chartValues(f, 1));
		assertEquals(List.of(72f), chartValues(f, 2));

		openEntry(R.id.btn_3);
		click(R.id.btn_label);
		pick("170", "65");
		f = submit(2);
		// BMI from 170 cm and 65 kg: 65 / (1.70 × 1.70) = 65 / 2.89 ≈ 22.49, shown as 22.5.
		assertEquals(List.of("22.5"), listValues(f));
		assertEquals(List.of(22.5f), chartValues(f, 0));
	}

	@Test
	public void pressureOutsideTheLimitsIsNotSent() throws Exception {
		member = signIn("13900000702");
		recordPressure("300", "80", "72");
		// 300 is outside 50 to 250, so the dialog stays open with a toast and has to be cancelled
		// by hand.
		assertEquals("请输入50-250之间的数值", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		click(R.id.btn_submit);
		assertEquals("请先填写测量值!", ShadowToast.getTextOfLatestToast());
		idle(500);
		// A refused value leaves the screen in place and sends nothing to the backend.
		assertTrue(current() instanceof TendencyAddDataFragment);
		assertTrue(api().logsOf(member.id).isEmpty());
	}

	@Test
	public void eachModelTypeIsStoredShownAndSaved() throws Exception {
		member = signIn("13900000707");
		// a single value (心率) on the generic screen
		show(TendencyAddDataFragment1.newInstance("心率"));
		click(R.id.btn_label);
		pick("72");
		assertEquals("72次/分钟", text(R.id.tv_value));
		assertTrue(view(R.id.btn_submit).isEnabled());
		// the pressure screen for another model has no pressure row
		show(TendencyAddDataFragment.newInstance("BMI"));
		tapTag("3");
		pick("72");
		click(R.id.btn_submit);
		assertEquals("请先填写测量值!", ShadowToast.getTextOfLatestToast());
		// one row per item (血糖) on the pressure screen
		show(TendencyAddDataFragment.newInstance("血糖"));
		// findViewWithTag compares with equals, so this finds a view tagged with the Integer 2,
		// not the String "2" that tapTag looks for.
		current().getView().findViewWithTag(2).performClick();
		pick("5.6");
		assertTrue(view(R.id.btn_submit).isEnabled());
		click(R.id.btn_submit);
		waitFor("saved", () -> !api().logsOf(member.id).isEmpty());
		// The value picked on row 2 of 血糖 is sent as one params entry with code beforeLunch.
		assertEquals("[{\"code\":\"beforeLunch\",\"value\":5.6}]", api().logsOf(member.id).get(0).params.toString());
	}

	@Test
	public void storedValuesStayOnTheirItems() throws Exception {
		member = signIn("13900000708");
		List<TendencyInputModelItem> sugar = models().getInputModelItems("血糖");
		// Item 1 gets the text "null" and item 2 a value; row 0 must stay empty, row 2 must show
		// item 2's value with its unit, and editing row 0 must leave item 2's stored value as it
		// was.
		sugar.get(1).realValue = "null";
		sugar.get(2).realValue = "5.0";
		show(TendencyAddDataFragment1.newInstance("血糖"));
		assertEquals("", row(current().getView(), 0));
		assertEquals("5.0mmol/L", row(current().getView(), 2));
		current().getView().findViewWithTag(0).performClick();
		pick("5.6");
		assertEquals("5.6mmol/L", row(current().getView(), 0));
		assertEquals("5.0", sugar.get(2).realValue);
	}

	@Test
	public void listInflatedBeforeItsModelWaitsForIt() throws Exception {
		// onFinishInflate is protected, so it is called by reflection on a TendencyListView built
		// in code with no model; the test passes as long as no exception is thrown.
		Method finish = View.class.getDeclaredMethod("onFinishInflate");
		finish.setAccessible(true);
		finish.invoke(new TendencyListView(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void anotherPeriodClearsTheValueAndItsSubmit() throws Exception {
		member = signIn("13900000709");
		openEntry(R.id.btn_1);
		enterThenChangePeriod();
		assertEquals("请先填写测量值!", ShadowToast.getTextOfLatestToast());
		// newInstance must give exactly TendencyAddInputFragment1, not a subclass, so the same
		// steps run on that screen.
		assertEquals(TendencyAddInputFragment1.class, TendencyAddInputFragment1.newInstance("血糖").getClass());
		show(TendencyAddInputFragment1.newInstance("血糖"));
		enterThenChangePeriod();
		// On this input screen the refused submit shows 请先填写血压值! instead of 请先填写测量值!.
		assertEquals("请先填写血压值!", ShadowToast.getTextOfLatestToast());
		assertTrue(api().logsOf(member.id).isEmpty());
		// a single-value model edits item 0, whatever the period
		models().getTendencyInputModel("血糖").typeDisplay = 0;
		openEntry(R.id.btn_1);
		tapTag("1");
		choosePopupItem(6);
		tapTag("2");
		pick("5.6");
		assertEquals("5.6", models().getInputModelItems("血糖").get(0).realValue);
	}

	@Test
	public void screensMadeAgainKeepTheirModel() throws Exception {
		launch();
		for (Fragment f : new Fragment[] { TendencyAddInputFragment.newInstance("血糖"),
				TendencyAddDataFragment.newInstance("血压"), TendencyAddDataFragment1.newInstance("BMI") }) {
			show(remade(activity, f));
			// Each screen shown through remade must still fill tv_settime.
			assertFalse(text(R.id.tv_settime).isEmpty());
		}
	}

	@Test
	public void pushBindingIsStored() throws Exception {
		member = signIn("13900000703");
		// pushKey stays null until the bind broadcast has been handled and the key sent to the
		// backend.
		waitFor("push key", () -> api().pushKey(member.userId) != null);
		JSONObject key = api().pushKey(member.userId);
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// The channel_id and user_id kept in the default preferences must be the same ones the
		// backend got as channelId and pushTokenKey.
		assertEquals(sp.getString("channel_id", null), key.getString("channelId"));
		assertEquals(sp.getString("user_id", null), key.getString("pushTokenKey"));
	}

	private void push(int busiType, String id) throws Exception {
		// busi_type picks what the message is about and id names that record, sent as a number;
		// the message travels as the JSON text of a push, with custom_content nested inside.
		JSONObject custom = new JSONObject().put("busi_type", busiType).put("id", Long.parseLong(id)).put("type", 0);
		PushManager.sendMessage(activity, new JSONObject().put("title", "新消息").put("description", "您有一条新消息")
				.put("custom_content", custom).toString());
		idle(300);
	}

	@Test
	public void pushOfATaskOffersTheJump() throws Exception {
		member = signIn("13900000704");
		// busi_type 1 with the memberJobId that /job/getJob returns for J01; 查看 then opens that
		// task's detail page.
		push(1, post("/job/getJob", "jobId", "J01").getJSONObject("body").getString("memberJobId"));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("您有一条新消息", ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
		TextView view = (TextView) d.findViewById(R.id.btn_ok);
		assertEquals("查看", view.getText().toString());
		view.performClick();
		waitFor(TaskDetailFragment.class);
		waitFor("the pushed task", () -> text(R.id.tv_name).equals("每日测血压"));
	}

	@Test
	public void pushOfAMeasurementShowsItsPressure() throws Exception {
		member = signIn("13900000705");
		recordPressure("150", "95", "80");
		submit(1);
		// busi_type 19 with the id of the stored pressure log; the dialog shows its values without
		// decimals, 150mmHg, unlike the list's 150.0.
		push(19, api().logsOf(member.id).get(0).id);
		waitFor("pressure dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg00) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("150mmHg", ((TextView) d.findViewById(R.id.tv_msg00)).getText().toString());
		assertEquals("95mmHg", ((TextView) d.findViewById(R.id.tv_msg11)).getText().toString());
		assertEquals("80次/分钟", ((TextView) d.findViewById(R.id.tv_msg22)).getText().toString());
	}

	@Test
	public void meterReadingConfirmedIsStoredAndListed() throws Exception {
		member = signIn("13900000706");
		// onReading must accept 6.2 and raise the upload question; confirming it stores the
		// reading.
		assertTrue(BloodUtil.getInstance().onReading(6.2));
		idle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("检测到来自血糖仪器的数据，是否上传？", ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
		d.findViewById(R.id.btn_ok).performClick();
		waitFor("stored", () -> !api().logsOf(member.id).isEmpty());
		click(R.id.btn_record);
		waitFor(TendencyAddFragment.class);
		// Item 1 of the title's right-hand popup opens the trend page where the stored reading is
		// listed.
		clickTitleRight();
		choosePopupItem(1);
		TendencyMainFragment f = waitFor(TendencyMainFragment.class);
		waitFor("listed", () -> listValues(f).contains("6.2mmol/L"));
	}
}
