/*
 * Static view helpers: a clear button drawn as an EditText's right compound drawable, showing and
 * hiding the soft keyboard, error hints on empty fields, and a width for views that may not be
 * laid out yet.
 */
package com.privano.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 界面小工具
 */
public class UITool {

	/** 输入框右侧显示清除按钮（有内容时），点击清空 */
	public static void setEditWithClearButton(final EditText edt, int drawableRes) {
		final Drawable clear = edt.getResources().getDrawable(drawableRes);
		// Bounds are needed because setCompoundDrawables, unlike its WithIntrinsicBounds variant,
		// draws each drawable at its own bounds.
		clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
		final Runnable update = new Runnable() {
			@Override
			public void run() {
				Drawable[] ds = edt.getCompoundDrawables();
				// Keeps the left, top and bottom drawables and swaps only the right one, so
				// existing icons survive.
				edt.setCompoundDrawables(ds[0], ds[1], edt.length() > 0 ? clear : null, ds[3]);
			}
		};
		// Runs once at setup, so a field that already has text shows the button at once.
		update.run();
		edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				update.run();
			}
		});
		edt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A tap counts only on release, only while the button is shown, and only right of
				// width − paddingRight − iconWidth. Example: width 400, padding 20, icon 40 means
				// x > 340. That event is consumed; all other touches fall through to normal
				// editing.
				if (event.getAction() == MotionEvent.ACTION_UP && edt.getCompoundDrawables()[2] != null
						&& event.getX() > edt.getWidth() - edt.getPaddingRight() - clear.getIntrinsicWidth()) {
					edt.setText("");
					return true;
				}
				return false;
			}
		});
	}

	/** 打开软键盘 */
	public static void openInputMethodManager(Context context, EditText edt) {
		edt.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first, because the keyboard opens for the focused view.
		imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
	}

	/** 关闭软键盘 */
	public static void closeInputMethodManager(Context context, IBinder token) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 puts no condition on hiding, whichever way the keyboard was opened.
		imm.hideSoftInputFromWindow(token, 0);
	}

	/** 在输入框上显示错误提示 */
	public static void showEditError(EditText edt, String error) {
		edt.requestFocus();
		edt.setError(error);
	}

	/** 有输入框为空时在它上面提示"不能为空！"并返回false */
	public static boolean checkNotEmpty(EditText... edts) {
		for (EditText edt : edts) {
			// Fields are checked in argument order, and the check stops at the first empty one, so
			// only that field gets focus and the error. Whitespace counts as content.
			if (edt.getText().toString().length() == 0) {
				showEditError(edt, "不能为空！");
				return false;
			}
		}
		return true;
	}

	/** 控件宽度；还未布局时取布局参数中的宽度，否则测量 */
	public static int getViewWidth(View view) {
		// Order of choice: the laid-out width, then a fixed layout width (MATCH_PARENT and
		// WRAP_CONTENT are negative, so they are skipped), then an unconstrained measure giving
		// the content's natural width.
		if (view.getWidth() > 0) {
			return view.getWidth();
		}
		if (view.getLayoutParams() != null && view.getLayoutParams().width > 0) {
			return view.getLayoutParams().width;
		}
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredWidth();
	}
}
