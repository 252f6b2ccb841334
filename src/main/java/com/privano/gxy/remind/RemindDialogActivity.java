/*
 * Shows a one-button reminder dialog built from the launching intent's title and msg extras,
 * falling back to a default title and an empty message when either is absent. The button dismisses
 * the dialog, and the dismiss listener then finishes the activity, so the screen lasts exactly as
 * long as the dialog does.
 */
package com.privano.gxy.remind;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.privano.gxy.dialog.CustomDialog;

/**
 * Shows a reminder (extras "title" and "msg") as a dialog; started by a fired task alarm
 * (RemindMrg) and by a push of type 1 (PushMessageReceiver). Closing the dialog closes it.
 */
public class RemindDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		String msg = getIntent().getStringExtra("msg");
		CustomDialog dialog = new CustomDialog.Builder(this).setTitle(title == null ? "提醒" : title).setMessage(msg == null ? "" : msg)
				.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
