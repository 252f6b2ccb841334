package com.privano.gxy.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * 按下时变暗、松开时恢复的触摸效果；不消费事件，点击照常进行
 */
public class TouchedAnimation {
	public static final View.OnTouchListener TouchLight = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.6f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				break;
			}
			return false;
		}
	};
}
