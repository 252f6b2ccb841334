/*
 * Gives the ask, service and left-menu tests their shared helpers. Before every test, external
 * storage is reported as mounted. menu taps an entry of the activity's left fragment, and
 * waitForToast polls the latest toast text. pickPicture answers the album picker with a copy of a
 * drawable PNG. rowsText turns a list's rows into one string of visible texts, each followed by
 * '|', and tests compare against that string.
 */
package com.privano.gxy.ask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.AppTest;
import com.privano.gxy.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the ask, service and left-menu tests. */
public abstract class AskAreaTest extends AppTest {

	/** The device has its storage card (pictures are taken from the album, the upgrade is saved on it). */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Taps an entry of the left menu. */
	protected void menu(int id) {
		// The click goes straight to the entry's view, and the idle lets the screen it opens be
		// shown.
		activity.getLeftFragment().getView().findViewById(id).performClick();
		idle(100);
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** In the "选择方式" window: "从相册上传", then the album gives back a picture file. */
	protected void pickPicture(Activity host) throws Exception {
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.check_layout);
		// Index 1 is taken as the album choice, so changing the row order of the popup changes
		// what this taps.
		items.getChildAt(1).performClick();
		// The picture is copied into a temporary file so the app receives a real file URI.
		// createTempFile has already made an empty file at that path, so Files.copy needs
		// REPLACE_EXISTING or it throws FileAlreadyExistsException.
		File png = File.createTempFile("pic", ".png");
		Files.copy(new File("src/main/res/drawable/icon_head.png").toPath(), png.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The picker intent is taken from the activity's started-for-result queue, so
		// receiveResult can hand the result back to the request that started it.
		Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		idle(100);
	}

	/** The texts a list's rows show, each row drawn by the list's adapter (header and footer rows included). */
	protected String rowsText(ListView list) {
		StringBuilder sb = new StringBuilder();
		// getView with a null convertView builds a fresh row for every position, so rows that are
		// off screen are included as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			collect(list.getAdapter().getView(i, null, list), sb);
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Views that are not visible are skipped together with their children. For example, a row
		// with a visible title "A" and a gone subtitle gives "A|".
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView, buttons included, ends its branch, and only ViewGroups are walked into.
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
