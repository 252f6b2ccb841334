package com.privano.gxy.task;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privano.backend.Store;
import com.privano.gxy.AppTest;
import com.privano.gxy.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Helpers of the task area's tests: a test's own call to the stand-in, text lookups, dialog and title buttons. */
abstract class TaskTestBase extends AppTest {
	protected Store.Member member;

	/** Test setup through the stand-in, as the signed-in member: posts key/value pairs to path, gives the reply. */
	protected JSONObject post(String path, String... kv) throws Exception {
		String sid = null;
		for (Store.Session s : backend.store.sessions.values()) {
			sid = s.userId.equals(member.userId) ? s.id : sid;
		}
		StringBuilder body = new StringBuilder("sessionID=" + sid + "&sessionMemberID=" + member.id);
		for (int i = 0; i < kv.length; i += 2) {
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(backend.host() + path).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The first view under root showing exactly that text, or null. */
	protected static View findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = findText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	protected boolean shows(String text) {
		return findText(current().getView(), text) != null;
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Presses "确定" of the dialog on top. */
	protected void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_ok).performClick();
		idle(100);
	}

	protected void clickTitleRight() {
		activity.getTitleBar().getRightButton().performClick();
		idle(100);
	}
}
