package com.privano.gxy.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privano.gxy.R;

import org.chenai.util.Util;

/**
 * 问号帮助气泡：显示一段说明文字，点外面关闭
 */
public class QuestionHelpWindow extends PopupWindow {

	public QuestionHelpWindow(Context context, String text) {
		super(context);
		TextView tv = new TextView(context);
		int pad = Util.dip2px(context, 10);
		tv.setPadding(pad, pad, pad, pad);
		tv.setTextColor(Color.BLACK);
		tv.setText(text);
		tv.setBackgroundResource(R.drawable.bg_question_help);
		setContentView(tv);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setFocusable(true);
	}
}
