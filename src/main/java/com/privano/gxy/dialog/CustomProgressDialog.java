/*
 * A loading dialog. createDialog builds it with the CustomProgressDialog style and the
 * dialog_progress layout, onStart starts the spinning animation, and setMessage sets the text.
 * setMessage does nothing if the text view is not found, for example before the content view is
 * set.
 */
package com.privano.gxy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.gxy.R;

/**
 * 加载进度对话框：转动的图标与提示文字（布局 dialog_progress）
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.dialog_progress);
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		ImageView img = (ImageView) findViewById(R.id.loadingImageView);
		// Runs in onStart, so the spin restarts each time the dialog is shown.
		img.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
	}

	public CustomProgressDialog setMessage(String msg) {
		TextView tv = (TextView) findViewById(R.id.id_tv_loadingmsg);
		if (tv != null) {
			tv.setText(msg);
		}
		return this;
	}
}
