/*
 * Shows a chart that ignores touch: onTouchEvent returns false without calling GraphicalView's
 * handling, so the event is reported as not consumed.
 */
package com.privano.gxy.widget;

import android.content.Context;
import android.view.MotionEvent;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;

public class NoTouchGraphicalView extends GraphicalView{

	public NoTouchGraphicalView(Context context, AbstractChart chart) {
		super(context, chart);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
