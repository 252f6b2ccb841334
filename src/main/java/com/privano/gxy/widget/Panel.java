package com.privano.gxy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.privano.gxy.R;

/**
 * A drawer: the child R.id.layout_calendar_content is the content, the child R.id.handle opens
 * and closes it when tapped.
 */
public class Panel extends LinearLayout implements View.OnClickListener {

	private View mHandle;
	private View mContent;
	private boolean isOpen = true;

	public Panel(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(R.id.handle);
		mContent = findViewById(R.id.layout_calendar_content);
		if (mHandle != null) {
			mHandle.setOnClickListener(this);
		}
	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Shows or hides the content; returns false when it already was in that state.
	 */
	public boolean setOpen(boolean open, boolean animate) {
		if (mContent == null || (open == isOpen && mContent.getVisibility() == (open ? VISIBLE : GONE))) {
			return false;
		}
		isOpen = open;
		mContent.setVisibility(open ? VISIBLE : GONE);
		if (mHandle != null) {
			mHandle.setBackgroundResource(open ? R.drawable.panel_open : R.drawable.panel_close);
		}
		if (animate && open) {
			Animation anim = new TranslateAnimation(0, 0, -mContent.getHeight(), 0);
			anim.setDuration(300);
			mContent.startAnimation(anim);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		setOpen(!isOpen, true);
	}
}
