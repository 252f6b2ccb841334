package com.privano.gxy.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privano.gxy.R;

import org.chenai.util.Util;

/**
 * 单选列表弹出窗口（布局 window_input_item）：标题下列出各项，点击一项回调 onClick(窗口, 序号) 并关闭
 */
public class SingleInputItemWindow extends PopupWindow implements DialogInterface, View.OnClickListener {

	private DialogInterface.OnClickListener mListener;
	private boolean mOutTouchCancel;

	public SingleInputItemWindow(Context context, String[] items, String title, int selected) {
		this(context, items, title, selected, 0, 0);
	}

	public SingleInputItemWindow(Context context, String[] items, String title, int selected, int width,
			int height) {
		super(View.inflate(context, R.layout.window_input_item, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		View root = getContentView();
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		root.findViewById(R.id.root_layout).setOnClickListener(this);

		TextView tvTitle = (TextView) root.findViewById(R.id.tv_title);
		if (title == null) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		LinearLayout list = (LinearLayout) root.findViewById(R.id.check_layout);
		list.setClickable(true);
		int pad = Util.dip2px(context, 12);
		for (int i = 0; i < items.length; i++) {
			TextView tv = new TextView(context);
			tv.setText(i == selected ? items[i] + "  ✓" : items[i]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			tv.setTextColor(i == selected ? Color.rgb(0x2e, 0x9d, 0x5b) : Color.rgb(0x33, 0x33, 0x33));
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(pad, pad, pad, pad);
			tv.setTag(i);
			tv.setOnClickListener(this);
			list.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public void setOnItemClick(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}

	/**
	 * 点击窗口外是否关闭
	 */
	public void setOutTouchCancel(boolean cancel) {
		mOutTouchCancel = cancel;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.root_layout) {
			if (mOutTouchCancel) {
				dismiss();
			}
			return;
		}
		dismiss();
		if (mListener != null) {
			mListener.onClick(this, (Integer) v.getTag());
		}
	}

	@Override
	public void cancel() {
		dismiss();
	}
}
