// Stand-in for the SlidingMenu library's SlidingMenu: a left menu and a right (secondary) menu lying
// behind the content; showing a menu slides the content aside, and the content can be dragged.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mMenu;
	private final FrameLayout mSecondary;
	private final FrameLayout mContent;

	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private Drawable mSecondaryShadow;
	private float mFade;

	/** Where the content's left edge sits: 0 closed, > 0 left menu open, < 0 right menu open. */
	private int mOffset;

	private final int mSlop;
	private float mDownX;
	private float mDownY;
	private int mDownOffset;
	private boolean mDragging;
	private boolean mTracking;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mSecondary = new FrameLayout(context);
		mContent = new FrameLayout(context);
		mContent.setClickable(true);
		addView(mMenu);
		addView(mSecondary);
		addView(mContent);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		updateVisibility();
	}

	/** The frame that holds the activity's content. */
	public ViewGroup getContentFrame() {
		return mContent;
	}

	public void setMenu(int layoutRes) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, mMenu, false));
	}

	public void setMenu(View view) {
		mMenu.removeAllViews();
		mMenu.addView(view);
	}

	public void setSecondaryMenu(int layoutRes) {
		mSecondary.removeAllViews();
		mSecondary.addView(LayoutInflater.from(getContext()).inflate(layoutRes, mSecondary, false));
	}

	/**
	 * Any value is taken; the library's setMode throws IllegalStateException for a mode other than
	 * LEFT, RIGHT or LEFT_RIGHT.
	 */
	public void setMode(int mode) {
		mMode = mode;
		setOffset(0);
	}

	/**
	 * Any value is taken; the library's setTouchModeAbove throws IllegalStateException for a mode
	 * other than TOUCHMODE_FULLSCREEN, TOUCHMODE_MARGIN or TOUCHMODE_NONE.
	 */
	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getResources().getDrawable(resId, getContext().getTheme());
		invalidate();
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow = getContext().getResources().getDrawable(resId, getContext().getTheme());
		invalidate();
	}

	public void setShadowWidth(int px) {
		mShadowWidth = px;
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getContext().getResources().getDimensionPixelSize(resId));
	}

	/** How much of the content stays in sight when a menu is open. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		mFade = degree;
		invalidate();
	}

	/** True while either menu is open. */
	public boolean isMenuShowing() {
		return mOffset != 0;
	}

	public boolean isSecondaryMenuShowing() {
		return mOffset < 0;
	}

	/**
	 * The menus open and close at once through setOffset, without the sliding animation the
	 * library's showMenu, showSecondaryMenu and showContent run by default.
	 */
	public void showMenu() {
		if (mMode != RIGHT) {
			setOffset(menuWidth());
		}
	}

	public void showSecondaryMenu() {
		if (mMode != LEFT) {
			setOffset(-menuWidth());
		}
	}

	public void showContent() {
		setOffset(0);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int menuWidth() {
		int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(0, w - mBehindOffset);
	}

	private int clamp(int offset) {
		int min = mMode == LEFT ? 0 : -menuWidth();
		int max = mMode == RIGHT ? 0 : menuWidth();
		return Math.max(min, Math.min(max, offset));
	}

	private void setOffset(int offset) {
		mOffset = clamp(offset);
		updateVisibility();
		placeContent();
		invalidate();
	}

	private void updateVisibility() {
		mMenu.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
		mSecondary.setVisibility(mOffset < 0 ? VISIBLE : INVISIBLE);
	}

	private void placeContent() {
		if (getWidth() > 0) {
			mContent.layout(mOffset, 0, mOffset + getWidth(), getHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		int mw = Math.max(0, w - mBehindOffset);
		int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mMenu.measure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY), hs);
		mSecondary.measure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY), hs);
		mContent.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		int mw = Math.max(0, w - mBehindOffset);
		mMenu.layout(0, 0, mw, h);
		mSecondary.layout(w - mw, 0, w, h);
		if (mOffset != 0) {
			mOffset = mOffset > 0 ? clamp(mw) : clamp(-mw);
		}
		mContent.layout(mOffset, 0, mOffset + w, h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		int mw = menuWidth();
		if (mOffset != 0 && mFade > 0 && mw > 0) {
			int alpha = (int) (255 * mFade * (1f - Math.abs(mOffset) / (float) mw));
			int save = canvas.save();
			if (mOffset > 0) {
				canvas.clipRect(0, 0, mOffset, h);
			} else {
				canvas.clipRect(w + mOffset, 0, w, h);
			}
			canvas.drawColor(Color.argb(alpha, 0, 0, 0));
			canvas.restoreToCount(save);
		}
		if (mOffset > 0 && mShadow != null && mShadowWidth > 0) {
			mShadow.setBounds(mOffset - mShadowWidth, 0, mOffset, h);
			mShadow.draw(canvas);
		} else if (mOffset < 0 && mSecondaryShadow != null && mShadowWidth > 0) {
			mSecondaryShadow.setBounds(w + mOffset, 0, w + mOffset + mShadowWidth, h);
			mSecondaryShadow.draw(canvas);
		}
	}

	/** Whether a drag may start at x (content in its closed place). */
	private boolean dragMayStart(float x) {
		if (mTouchMode == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		if (mTouchMode == TOUCHMODE_MARGIN) {
			int margin = (int) (48 * getResources().getDisplayMetrics().density);
			return x < margin || x > getWidth() - margin;
		}
		return false;
	}

	private boolean onContent(float x) {
		return x >= mOffset && x < mOffset + getWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = mOffset;
			mDragging = false;
			// With a menu open, a touch on the content that is still in sight belongs to the menu.
			mTracking = isMenuShowing() ? onContent(mDownX) : dragMayStart(mDownX);
			return isMenuShowing() && mTracking;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && startDrag(ev)) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (!mDragging && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy)) {
			mDragging = true;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTracking) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (startDrag(ev)) {
				mOffset = clamp(mDownOffset + (int) (ev.getX() - mDownX));
				updateVisibility();
				placeContent();
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				int half = menuWidth() / 2;
				setOffset(mOffset > half ? menuWidth() : mOffset < -half ? -menuWidth() : 0);
			} else if (isMenuShowing()) {
				showContent();
			}
			mTracking = false;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			setOffset(mDownOffset);
			mTracking = false;
			mDragging = false;
			return true;
		default:
			return true;
		}
	}
}
