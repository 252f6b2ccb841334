/*
 * A message dialog assembled by Builder. create() inflates dialog_layout into a CustomDialog with
 * the CustomDialog style, hides the title when none was set, and binds the ok and no buttons. A
 * button without text is hidden. A button with text always dismisses the dialog first, then calls
 * its listener with the button's view id as which.
 */
package com.privano.gxy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.privano.gxy.R;

/**
 * 提示对话框（布局 dialog_layout）。按钮点击后关闭对话框，which 为按钮的 id：R.id.btn_ok / R.id.btn_no
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
			View layout = View.inflate(context, R.layout.dialog_layout, null);
			dialog.setContentView(layout);

			TextView tvTitle = (TextView) layout.findViewById(R.id.tv_title);
			// Only null hides the title; an empty string keeps an empty, visible title view.
			if (title == null) {
				tvTitle.setVisibility(View.GONE);
			} else {
				tvTitle.setText(title);
			}
			((TextView) layout.findViewById(R.id.tv_msg)).setText(message);
			bindButton(dialog, (TextView) layout.findViewById(R.id.btn_ok), positiveText, positiveListener);
			bindButton(dialog, (TextView) layout.findViewById(R.id.btn_no), negativeText, negativeListener);
			// The cancel listener is attached only when one was given.
			if (cancelListener != null) {
				dialog.setOnCancelListener(cancelListener);
			}
			return dialog;
		}

		private void bindButton(final CustomDialog dialog, TextView btn, String text,
				final DialogInterface.OnClickListener listener) {
			// A null text hides the button even if a listener was set for it.
			if (text == null) {
				btn.setVisibility(View.GONE);
				return;
			}
			btn.setText(text);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is dismissed even when no listener is set.
					dialog.dismiss();
					if (listener != null) {
						// which is R.id.btn_ok or R.id.btn_no, not a DialogInterface.BUTTON_*
						// constant.
						listener.onClick(dialog, v.getId());
					}
				}
			});
		}
	}
}
