/*
 * A red oval text badge laid over a target view. Given a target, the constructor puts a new
 * FrameLayout in the target's place within its parent, with the target filling it and the badge
 * drawn on top. The badge starts hidden. show() applies the gravity from setBadgePosition and
 * makes it visible, so a position change takes effect at the next show().
 */
package com.privano.ui.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：叠在目标控件上的小红点/文字。目标控件被放进一个FrameLayout，角标按setBadgePosition给的Gravity停在它的一边
 * （只给水平方向时靠上）。
 */
public class BadgeView extends TextView {
	private int badgePosition = Gravity.RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		ShapeDrawable bg = new ShapeDrawable(new OvalShape());
		bg.getPaint().setColor(Color.RED);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		int pad = dip(4);
		setPadding(pad, 0, pad, 0);
		setVisibility(View.GONE);
		if (target != null) {
			attach(target);
		}
	}

	private void attach(View target) {
		ViewParent parent = target.getParent();
		// A target not yet inside a ViewGroup leaves the badge unattached.
		if (!(parent instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup) parent;
		int index = group.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		group.removeView(target);
		FrameLayout container = new FrameLayout(getContext());
		// The container takes over the target's index and layout params, so the parent's layout
		// does not change.
		group.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this);
	}

	/** 角标的位置，Gravity的取值（如Gravity.RIGHT） */
	public void setBadgePosition(int gravity) {
		badgePosition = gravity;
	}

	public void show() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A gravity with no vertical part gets TOP added: RIGHT becomes RIGHT|TOP, while
		// BOTTOM|LEFT is kept as given.
		lp.gravity = (badgePosition & Gravity.VERTICAL_GRAVITY_MASK) == 0 ? badgePosition | Gravity.TOP : badgePosition;
		int margin = dip(5);
		// A 5dp margin on all sides keeps the badge off the container's edge.
		lp.setMargins(margin, margin, margin, margin);
		setLayoutParams(lp);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private int dip(int dip) {
		// dp to pixels, truncated: 4dp at density 2 gives 8 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}
}
