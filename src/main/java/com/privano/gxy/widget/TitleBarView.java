/*
 * Builds a title bar that inflates a fixed layout into itself and offers a centred title plus a
 * left and a right button. Every constructor calls init, which fills the three view fields that
 * all the setters rely on. The button setters go through two bindButton overloads. The text form
 * clears the background and uses its int as a left-side icon, while the image form clears the text
 * and uses its int as the background.
 */
package com.privano.gxy.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privano.gxy.R;

import org.chenai.util.Util;

public class TitleBarView extends RelativeLayout {

	/**
	 * These are the same ids that init looks up, so one listener shared by both buttons can tell
	 * them apart by View.getId().
	 */
	public final static int ID_LEFT_BUTTON = R.id.btn_top_left;
	public final static int ID_RIGHT_BUTTON = R.id.btn_top_right;
	private Button btnLeft;
	private Button btnRight;
	private TextView tvTitle;

	public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TitleBarView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Passing this as root attaches the inflated children directly, so the findViewById calls
		// below can find them.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar,
				TitleBarView.this);
		tvTitle = (TextView) findViewById(R.id.tv_center);
		btnRight = (Button) findViewById(R.id.btn_top_right);
		btnLeft = (Button) findViewById(R.id.btn_top_left);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
		if (!TextUtils.isEmpty(title)) {
			// Titles of eight or more characters shrink to 18sp: "Settings" (8) gets 18, while
			// "Home" gets 20. A null or empty title keeps the current size.
			if (title.length() >= 8) {
				tvTitle.setTextSize(18f);
			} else {
				tvTitle.setTextSize(20f);
			}
		}

	}

	public void hideRightButton() {
		hideButton(btnRight);
	}

	public void hideLeftButton() {
		hideButton(btnLeft);
	}

	public void setRightButton(String text, int background,
			OnClickListener listener) {
		bindButton(btnRight, text, background, listener);
	}

	public void setRightButton(String text, OnClickListener listener) {
		bindButton(btnRight, text, 0, listener);
	}

	public void setLeftButton(String text, int background,
			OnClickListener listener) {
		bindButton(btnLeft, text, background, listener);
	}

	public void setLeftButton(String text, OnClickListener listener) {
		bindButton(btnLeft, text, 0, listener);
	}

	public void setLeftButton(int imgId, int background, OnClickListener listener) {
		// The int bindButton never touches compound drawables, so this icon survives the call that
		// follows.
		btnLeft.setCompoundDrawablesWithIntrinsicBounds(imgId, 0, 0, 0);
		bindButton(btnLeft,imgId,background, listener);
	}

	public void setRightButton(int imgId,int background, OnClickListener listener) {
		bindButton(btnRight, imgId, background, listener);
		btnRight.setCompoundDrawablesWithIntrinsicBounds(0,0, imgId,0);
		
	}

	private void hideButton(Button btn) {
		// INVISIBLE rather than GONE keeps the button's layout space, and disabling it stops
		// clicks.
		btn.setVisibility(View.INVISIBLE);
		btn.setEnabled(false);
	}
	//设置背景
	private void bindButton(Button btn, int imgId, int background,
			OnClickListener listener) {
		btn.setVisibility(View.VISIBLE);
		btn.setEnabled(true);
		// Clears any text left over from an earlier text binding.
		btn.setText(null);
		btn.setOnClickListener(listener);
		// The third argument becomes the background resource (0 for none). The public int
		// overloads pass their second argument, a drawable id, here.
		btn.setBackgroundResource(background);
	}
	//设置文字和左侧图片
	private void bindButton(Button btn, String text, int background,
			OnClickListener listener) {
		btn.setVisibility(View.VISIBLE);
		btn.setEnabled(true);
		btn.setText(text);
		// Clears any background from an image binding. The int argument is shown instead as a left
		// compound drawable (0 for none), with 2dp padding on every side.
		btn.setBackgroundResource(0);
		btn.setGravity(Gravity.CENTER);
		int padding=Util.dip2px(getContext(),2);
		btn.setPadding(padding, padding, padding, padding);
		btn.setCompoundDrawablesWithIntrinsicBounds(background,0, 0, 0);
		btn.setOnClickListener(listener);
		
	}

	//右边按钮
	public Button getRightButton(){
		// Returns the live button, so later setter calls can overwrite changes the caller makes.
		return btnRight;
	}
	public Button getLeftButton(){
		return btnLeft;
	}
}
