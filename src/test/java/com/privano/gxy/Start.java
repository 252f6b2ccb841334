/*
 * Launches the app once under native graphics and saves its first screen as a PNG. An alert dialog
 * shown after launch is answered with its negative button, and the looper is idled. The decor view
 * is then measured, laid out and drawn into a 480x800 bitmap, which is written to disk.
 */
package com.privano.gxy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the host's part and no more. Starts the backend stand-in, points the host setting at it,
 * launches MainActivity and saves a picture of the first screen as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		launch();
		// the app asks whether to leave the stand-in's (non-official) address: a person answers 否 and sees the guide
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The null check lets the run go on when no dialog was shown.
		if (ask != null && ask.isShowing()) {
			ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		idle(1000);
		View root = activity.getWindow().getDecorView().getRootView();
		// Measure and layout must come before draw, so that the view tree takes the bitmap's exact
		// 480x800 size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The system property start.picture overrides the output path, and mkdirs creates its
		// folder first.
		File out = new File(System.getProperty("start.picture", "target/start.png"));
		out.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("backend stand-in at " + backend.host() + "; first screen saved as " + out.getAbsolutePath());
	}
}
