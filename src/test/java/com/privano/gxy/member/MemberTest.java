/*
 * Covers the member list and profile screens through the UI: adding, switching, editing, renaming,
 * changing the photo and deleting members. Each test drives the UI and then checks both the
 * screens and the backend store records, and for some tests the current member kept by UserMrg.
 * Setup either writes straight into backend.store and then calls activity.updateMemberList, or
 * goes through the screens. The two MemberCreateFragment1 tests open that form directly through
 * activity.toFragment, not from a button.
 */
package com.privano.gxy.member;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privano.backend.Store;
import com.privano.gxy.R;
import com.privano.gxy.index.IndexFragment;
import com.privano.gxy.view.InputItemView;
import com.privano.tool.UserMrg;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MemberTest extends MemberTestBase {

	@Test
	public void addsASecondMemberThroughTheForm() throws Exception {
		Store.Member me = signIn("13800000101");
		// The list opens with one member, the signed-in user's default member.
		ListView list = openMembers(1);
		activity.getRightFragment().getView().findViewById(R.id.btn_add_member).performClick();
		waitFor(MemberCreateFragment.class);
		rowText(row("姓名")).setText("李四");
		// check_no picks the second sex choice, which is stored as "2".
		row("性别").findViewById(R.id.check_no).performClick();
		// Relation choice 2 is stored as "CBYBRGX005", and hypertension choice 1 is stored as
		// callreason 0. Both are checked below.
		choose(row("与本人关系(女)"), 2);
		choose(row("你是否患高血压或服用过治疗高血压的药物"), 1);
		clickTitleRight();
		waitFor("saved", () -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		// An adapter count of 3 means two members, since the list holds one entry beyond its
		// members.
		waitFor("two members", () -> list.getAdapter().getCount() == 3);
		assertArrayEquals(new String[] { "张三", "李四" }, memberNames(list));
		Store.Member added = backend.store.membersOf(me.userId).get(1);
		assertEquals("2", added.data.getString("sex"));
		assertEquals("CBYBRGX005", added.data.getString("relation"));
		assertEquals(0, added.data.getInt("callreason"));
		// Adding a member does not change the current member.
		assertEquals("张三", UserMrg.DEFAULT_MEMBER.name);
	}

	@Test
	public void switchesToTheSecondMember() throws Exception {
		Store.Member me = signIn("13800000102");
		Store.Member other = addMember(me, "李四");
		// The member was written straight into the store, so the activity must reload its list
		// before openMembers can count two.
		activity.updateMemberList();
		ListView list = openMembers(2);
		// The second member sits at position 1, after the default member.
		list.performItemClick(memberRow(list, "李四"), 1, 1);
		waitFor(IndexFragment.class);
		// The switch is complete only when the session id, UserMrg.DEFAULT_MEMBER and the home
		// title all name the new member.
		waitFor("home shows 李四", () -> other.id.equals(UserMrg.getMemberSessionId(activity))
				&& UserMrg.DEFAULT_MEMBER != null && "李四".equals(UserMrg.DEFAULT_MEMBER.name)
				&& "李四".equals(((android.widget.TextView) activity.getTitleBar().findViewById(R.id.tv_center)).getText().toString()));
		// the member centre of another member switches to it and shows it
		memberRow(openMembers(2), "张三").findViewById(R.id.btn_tocenter).performClick();
		waitFor(MemberCenterFragment.class);
		assertEquals("张三", text(R.id.tv_name));
	}

	/** Opens the current member's profile form: member list, member centre, 基本档案. */
	private void openProfile(ListView list) {
		// The row is found by the current member's name, so this opens that member's centre
		// whichever row it is in.
		memberRow(list, UserMrg.DEFAULT_MEMBER.name).findViewById(R.id.btn_tocenter).performClick();
		waitFor(MemberCenterFragment.class);
		click(R.id.btn_files);
		waitFor(MemberCreateFragment.class);
	}

	@Test
	public void editsAndSavesAProfileField() throws Exception {
		Store.Member me = signIn("13800000103");
		answerHypertension(me, true);
		ListView list = openMembers(1);
		openProfile(list);
		// The form loads the member's stored weight, which is 70 for this member.
		assertEquals("70", rowText(row("体重")).getText().toString());
		rowText(row("体重")).setText("65");
		clickTitleRight();
		waitFor(MemberCenterFragment.class);
		// Saving writes the new weight to the member's store record under memberWeight.
		assertEquals("65", me.data.getString("memberWeight"));
		click(R.id.btn_files);
		waitFor(MemberCreateFragment.class);
		waitFor("weight shown", () -> "65".equals(rowText(row("体重")).getText().toString()));
		// The hypertension answer set by answerHypertension shows as "是".
		assertEquals("是", rowText(row("你是否患高血压或服用过治疗高血压的药物")).getText().toString());
		// each save is an event of the history timeline, in a row of its own
		clickTitleRight();
		waitFor(MemberCenterFragment.class);
		// A second save, then the history: each save adds one row.
		activity.toFragment(HistroyFragment.getInstance(), true);
		waitFor("two rows", () -> current() instanceof HistroyFragment
				&& current().getView().findViewById(R.id.layout_content) != null
				&& ((ViewGroup) view(R.id.layout_content)).getChildCount() == 2);
		ViewGroup rows = (ViewGroup) view(R.id.layout_content);
		// The rows alternate sides: the first save's text is in tv_right and the second's in
		// tv_left.
		assertEquals("更新了健康档案", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_right)).getText().toString());
		assertEquals("更新了健康档案", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_left)).getText().toString());
	}

	@Test
	public void refusesAnEmptyName() throws Exception {
		Store.Member me = signIn("13800000104");
		answerHypertension(me, false);
		openProfile(openMembers(1));
		rowText(row("姓名")).setText("");
		clickTitleRight();
		// An empty name stops the save with a dialog, and the stored name stays as it was.
		assertEquals("请输入姓名", dialogMessage());
		assertEquals("张三", me.data.getString("memberName"));
	}

	@Test
	public void changesThePhoto() throws Exception {
		Store.Member me = signIn("13800000105");
		answerHypertension(me, false);
		openProfile(openMembers(1));
		// Called only to wait until the form has loaded.
		row("姓名");
		// External storage is set as mounted before the photo is tapped.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.id.img_photo);
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) w.getContentView().findViewById(R.id.check_layout)).getChildAt(1).performClick();
		idle(100);
		ShadowActivity sa = shadowOf(activity);
		Intent pick = sa.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked image is returned, which starts a crop request.
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF3366CC);
		// The crop result carries the bitmap in the "data" extra. A 32×32 single-colour bitmap is
		// enough for the upload.
		sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		clickTitleRight();
		waitFor(MemberCenterFragment.class);
		String photo = me.data.optString("photo");
		// Saving uploads the photo. The member's record and the current member then hold the same
		// URL, under the backend's /files/ path.
		assertTrue(photo, photo.startsWith(backend.host() + "/files/"));
		assertEquals(photo, UserMrg.DEFAULT_MEMBER.photo);
	}

	@Test
	public void deletesAMember() throws Exception {
		Store.Member me = signIn("13800000106");
		Store.Member other = addMember(me, "李四");
		activity.updateMemberList();
		ListView list = openMembers(2);
		activity.getRightFragment().getView().findViewById(R.id.btn_edt).performClick();
		idle(100);
		// In edit mode the default member's row shows no delete button, so it cannot be removed
		// here.
		assertNotEquals(ViewGroup.VISIBLE, memberRow(list, "张三").findViewById(R.id.btn_del).getVisibility());
		memberRow(list, "李四").findViewById(R.id.btn_del).performClick();
		idle(100);
		confirm();
		// A count of 2 is the one remaining member plus the list's extra entry.
		waitFor("one member", () -> list.getAdapter().getCount() == 2);
		assertArrayEquals(new String[] { "张三" }, memberNames(list));
		assertFalse(backend.store.members.containsKey(other.id));
	}

	/** The second profile form (no screen opens it yet), for the member's assessment: loads without error, marks its questions. */
	@Test
	public void secondFormLoadsAMemberForAssessment() throws Exception {
		signIn("13800000107");
		// The form is built for the current member's mId, and setFromEdit(true) makes it load that
		// member.
		MemberCreateFragment1 form = MemberCreateFragment1.newInstance(UserMrg.DEFAULT_MEMBER.mId);
		form.setFromEdit(true);
		activity.toFragment(form, true);
		waitFor("loaded", () -> form.getView() != null && form.getView().findViewWithTag("姓名") != null
				&& "张三".equals(rowText((InputItemView) form.getView().findViewWithTag("姓名")).getText().toString()));
		idle(300);
		// The load must not have ended in the connection-failure toast.
		assertNotEquals("与服务器连接失败，请稍后再试！", ShadowToast.getTextOfLatestToast());
		assertTrue(((InputItemView) form.getView().findViewWithTag("你多久运动一次，比如健身、跳舞、散步、体力劳动等")).hasInputSign());
		assertTrue(((InputItemView) form.getView().findViewWithTag("你是否患高胆固醇或服用过治疗高胆固醇的药物")).hasInputSign());
	}

	@Test
	public void secondFormShowsMoreGroupsOnRequest() throws Exception {
		signIn("13800000108");
		// Built with no member, this form starts empty.
		MemberCreateFragment1 form = MemberCreateFragment1.newInstance();
		activity.toFragment(form, true);
		waitFor("form", () -> form.getView() != null && form.getView().findViewWithTag("是否吸烟") != null);
		// The smoking row exists but is hidden until btn_more shows the further groups.
		assertFalse(form.getView().findViewWithTag("是否吸烟").isShown());
		click(R.id.btn_more);
		assertTrue(form.getView().findViewWithTag("是否吸烟").isShown());
	}
}
