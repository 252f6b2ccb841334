/*
 * Draws a simple line chart straight onto a canvas. addSeries copies each series and sorts it by
 * its time strings. draw computes one value range over all series and the normal band, maps values
 * to y with valueY and spaces the points evenly by index. The x spacing comes from the longest
 * series, so every series starts at the left edge and shorter ones stop early; points are placed
 * by their order, not by their time.
 */
package com.privano.gxy.tendency;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.privano.gxy.model.TendencyPointInfo;

import org.achartengine.chart.AbstractChart;

import java.util.ArrayList;
import java.util.List;

/**
 * 趋势图：one line per series (its readings oldest first), evenly spaced, with the normal range as a band,
 * the series names as a legend and the first and last dates under the axis.
 */
public class TendencyChart extends AbstractChart {

	static class Series {
		final String name;
		final int color;
		final List<TendencyPointInfo> points;

		Series(String name, int color, List<TendencyPointInfo> points) {
			this.name = name;
			this.color = color;
			this.points = points;
		}
	}

	final ArrayList<Series> series = new ArrayList<Series>();
	private final float normalMin, normalMax;

	public TendencyChart(float normalMin, float normalMax) {
		this.normalMin = normalMin;
		this.normalMax = normalMax;
	}

	/** Adds a series; points may come newest first, they are drawn oldest first. */
	public void addSeries(String name, int color, List<TendencyPointInfo> points) {
		// Copies first, so the caller's list keeps its order. Times compare as strings, so
		// oldest-first holds only when they share one fixed-width, largest-unit-first form.
		ArrayList<TendencyPointInfo> list = new ArrayList<TendencyPointInfo>(points);
		java.util.Collections.sort(list, new java.util.Comparator<TendencyPointInfo>() {
			@Override
			public int compare(TendencyPointInfo a, TendencyPointInfo b) {
				return a.time.compareTo(b.time);
			}
		});
		series.add(new Series(name, color, list));
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		// Text size scales with the height but never drops below 12; e.g. a height of 280 gives
		// 20, and the margins below are multiples of it.
		float text = Math.max(12, height / 14f);
		paint.setTextSize(text);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(x, y, x + width, y + height, paint);

		float left = x + text * 3, right = x + width - text, top = y + text * 2, bottom = y + height - text * 2;
		boolean band = normalMax > normalMin;
		// With a band, the range starts from the band, so the band always lies inside the chart.
		float min = band ? normalMin : Float.MAX_VALUE, max = band ? normalMax : -Float.MAX_VALUE;
		int count = 0;
		String first = null, last = null;
		for (Series s : series) {
			count = Math.max(count, s.points.size());
			for (TendencyPointInfo p : s.points) {
				min = Math.min(min, p.value);
				max = Math.max(max, p.value);
				first = first == null || p.time.compareTo(first) < 0 ? p.time : first;
				last = last == null || p.time.compareTo(last) > 0 ? p.time : last;
			}
		}
		// No points and no band would leave min and max at their extremes, so a 0 to 1 range is
		// used instead.
		if (count == 0 && !band) {
			min = 0;
			max = 1;
		}
		// A span under 1 is widened upward to 1, which also keeps valueY from dividing by zero
		// when all the values are equal.
		if (max - min < 1) {
			max = min + 1;
		}
		// Ten percent of the span is added at each end, so 4 to 10 becomes 3.4 to 10.6.
		float pad = (max - min) / 10;
		min -= pad;
		max += pad;

		// 正常范围
		if (band) {
			paint.setColor(0x331a9293);
			canvas.drawRect(left, valueY(normalMax, min, max, top, bottom), right, valueY(normalMin, min, max, top, bottom), paint);
		}
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(2);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		// The labels undo the padding, so that example range is labelled 10.0 and 4.0.
		canvas.drawText(format(max - pad), x + 2, top + text / 2, paint);
		canvas.drawText(format(min + pad), x + 2, bottom, paint);
		if (count == 0) {
			canvas.drawText("暂无数据", (left + right) / 2 - text * 2, (top + bottom) / 2, paint);
		} else {
			// Times must be at least 10 characters long. Characters 5 to 9 of the earliest and the
			// latest time across all series are printed.
			canvas.drawText(first.substring(5, 10), left, bottom + text * 1.5f, paint);
			canvas.drawText(last.substring(5, 10), right - text * 3, bottom + text * 1.5f, paint);
		}

		float legendX = left;
		for (Series s : series) {
			paint.setColor(s.color);
			canvas.drawText(s.name, legendX, y + text * 1.3f, paint);
			legendX += paint.measureText(s.name) + text;
			// With count 5 and 400 pixels between left and right, the points sit 100 apart; a
			// single point is centred.
			float step = count > 1 ? (right - left) / (count - 1) : 0;
			float px = 0, py = 0;
			for (int i = 0; i < s.points.size(); i++) {
				float cx = count > 1 ? left + step * i : (left + right) / 2;
				float cy = valueY(s.points.get(i).value, min, max, top, bottom);
				if (i > 0) {
					canvas.drawLine(px, py, cx, cy, paint);
				}
				canvas.drawCircle(cx, cy, text / 4, paint);
				px = cx;
				py = cy;
			}
		}
	}

	private static float valueY(float v, float min, float max, float top, float bottom) {
		// A linear map that puts min at the bottom and max at the top. For the range 3.4 to 10.6
		// drawn between y 240 and 40, a value of 7 lands at 140.
		return bottom - (v - min) / (max - min) * (bottom - top);
	}

	private static String format(float v) {
		// Rounds to one decimal place, e.g. 6.25 gives 6.3.
		return String.valueOf(Math.round(v * 10) / 10f);
	}
}
