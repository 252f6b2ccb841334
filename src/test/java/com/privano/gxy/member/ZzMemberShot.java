package com.privano.gxy.member;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.privano.backend.Store;
import com.privano.gxy.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzMemberShot extends MemberTestBase {
	private void shot(View v, String name) throws Exception {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, 480, v.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(480, Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	@Test
	public void shots() throws Exception {
		Store.Member me = signIn("13800000301");
		answerHypertension(me, true);
		addMember(me, "李四");
		activity.updateMemberList();
		openMembers(2);
		shot(activity.getRgithFragment().getView(), "m_right");
		memberRow((android.widget.ListView) activity.getRgithFragment().getView().findViewById(R.id.list_view), "张三").findViewById(R.id.btn_tocenter).performClick();
		waitFor(MemberCenterFragment.class);
		shot(current().getView(), "m_center");
		click(R.id.btn_files);
		waitFor(MemberCreateFragment.class);
		row("体重");
		shot(current().getView(), "m_form");
	}
}
