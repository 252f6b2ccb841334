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

/**
 * 下拉菜单（"历史"）：one row per item; a tap closes the menu and hands the item's index to the listener.
 */
public class RecordItemWindow extends PopupWindow implements View.OnClickListener {

	private DialogInterface.OnClickListener mListener;

	public RecordItemWindow(Context context, String[] items) {
		super(context);
		View root = View.inflate(context, R.layout.window_record_item, null);
		LinearLayout layout = (LinearLayout) root.findViewById(R.id.root_layout);
		float density = context.getResources().getDisplayMetrics().density;
		for (int i = 0; i < items.length; i++) {
			TextView tv = new TextView(context);
			tv.setText(items[i]);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
			tv.setTag(i);
			tv.setOnClickListener(this);
			layout.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		setContentView(root);
		setWidth((int) (110 * density));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setOnItemClick(DialogInterface.OnClickListener l) {
		mListener = l;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (mListener != null) {
			mListener.onClick(null, (Integer) v.getTag());
		}
	}
}
