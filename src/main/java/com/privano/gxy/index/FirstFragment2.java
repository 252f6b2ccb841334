/*
 * Walks a member through four steps shown one at a time: sex, birth date, height and weight. Each
 * answer goes into the shared MemberInfo, which is then passed to the risk questionnaire. show()
 * makes one step layout visible and sets the title. onClick and onBackPress pick the next or
 * previous step from whichever layout is visible, so layout visibility is the only step state.
 * Height and weight come from Ruler objects that turn a scroll position into a clamped value. The
 * sliding menu is locked and the title bar hidden while this screen is up; only the title bar is
 * restored on teardown.
 */
package com.privano.gxy.index;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.model.MemberInfo;
import com.privano.gxy.widget.OnScrollChangedListener;
import com.privano.gxy.widget.RuleHorizontalScrollView;
import com.slidingmenu.lib.SlidingMenu;

/**
 * 基础信息：性别、出生日期、身高、体重（刻度尺），然后进入风险问卷
 */
@SuppressLint("ValidFragment")
public class FirstFragment2 extends BaseFragment implements View.OnClickListener {
	private MemberInfo mInfo;
	private View layoutSex, layoutYear, layoutHeight, layoutWeight, btnNext;
	private TextView tvTitle, tvYear;
	private Ruler mHeight, mWeight;

	public FirstFragment2() {
	}

	public FirstFragment2(MemberInfo mInfo) {
		this.mInfo = mInfo;
	}

	public static FirstFragment2 newInstance(MemberInfo mInfo) {
		return new FirstFragment2(mInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		getTitleBar().setVisibility(View.GONE);
		mRoot = inflater.inflate(R.layout.fragment_first2, container, false);
		init();
		return mRoot;
	}

	private void init() {
		layoutSex = findViewById(R.id.layout_sex);
		layoutYear = findViewById(R.id.layout_year);
		layoutHeight = findViewById(R.id.layout_height);
		layoutWeight = findViewById(R.id.layout_weight);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvYear = (TextView) findViewById(R.id.tv_year);
		btnNext = findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
		tvYear.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_man).setOnClickListener(this);
		findViewById(R.id.btn_woman).setOnClickListener(this);
		if (mInfo.birthday == null) {
			// Gives the date picker a date it can parse; onClick splits birthday on '-' and
			// expects exactly a year, a month and a day.
			mInfo.birthday = "1970-01-01";
		}
		mHeight = new Ruler((RuleHorizontalScrollView) findViewById(R.id.v_scroll), findViewById(R.id.v_rule1),
				(ImageView) findViewById(R.id.v_rule), 100, 220, "身高", "厘米");
		mWeight = new Ruler((RuleHorizontalScrollView) findViewById(R.id.v_scroll2), findViewById(R.id.v_rule2),
				(ImageView) findViewById(R.id.v_rule3), 30, 150, "体重", "公斤");
		// Stored sizes are strings; anything that does not parse as an int, including null, falls
		// back to 165 cm and 60 kg.
		mHeight.setValue(mInfo.memberHeight, 165);
		mWeight.setValue(mInfo.memberWeight, 60);
		show(layoutSex);
	}

	/** 只显示一步 */
	private void show(View layout) {
		layoutSex.setVisibility(layout == layoutSex ? View.VISIBLE : View.GONE);
		layoutYear.setVisibility(layout == layoutYear ? View.VISIBLE : View.GONE);
		layoutHeight.setVisibility(layout == layoutHeight ? View.VISIBLE : View.GONE);
		layoutWeight.setVisibility(layout == layoutWeight ? View.VISIBLE : View.GONE);
		// The sex step moves on when a sex button is tapped, so Next is hidden only there.
		btnNext.setVisibility(layout == layoutSex ? View.GONE : View.VISIBLE);
		if (layout == layoutSex) {
			tvTitle.setText("性别");
		} else if (layout == layoutYear) {
			tvTitle.setText("出生日期");
			tvYear.setText(mInfo.birthday);
		} else if (layout == layoutHeight) {
			mHeight.show();
		} else {
			// Any layout other than the three above is treated as the weight step.
			mWeight.show();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getTitleBar().setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_man:
			mInfo.sex = "1";
			show(layoutYear);
			break;
		case R.id.btn_woman:
			mInfo.sex = "2";
			show(layoutYear);
			break;
		case R.id.tv_year:
			String[] ymd = mInfo.birthday.split("-");
			new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// The picker's month is 0-based, so March arrives as 2 and is written as 03;
					// for example 1980, 2, 5 gives '1980-03-05'.
					mInfo.birthday = String.format("%04d-%02d-%02d", year, month + 1, day);
					tvYear.setText(mInfo.birthday);
				}
			}, Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2])).show();
			break;
		case R.id.btn_next:
			// The step is read from visibility; the final else is the weight step, because Next is
			// hidden on the sex step.
			if (layoutYear.getVisibility() == View.VISIBLE) {
				show(layoutHeight);
			} else if (layoutHeight.getVisibility() == View.VISIBLE) {
				// The value is saved only when leaving the step forward, so pressing back from the
				// height step keeps the earlier memberHeight.
				mInfo.memberHeight = mHeight.value + "";
				show(layoutWeight);
			} else {
				mInfo.memberWeight = mWeight.value + "";
				// Passes the same MemberInfo on, so the questionnaire sees every answer gathered
				// here.
				toFragment(FirstTestFragment.newInstance(mInfo), true, true);
			}
			break;
		case R.id.btn_back:
			onBackPress();
			break;
		}
	}

	@Override
	public boolean onBackPress() {
		// Back leaves the fragment only from the sex step; every other step goes back one step,
		// and true is returned either way, so the press is always consumed.
		if (layoutWeight.getVisibility() == View.VISIBLE) {
			show(layoutHeight);
		} else if (layoutHeight.getVisibility() == View.VISIBLE) {
			show(layoutYear);
		} else if (layoutYear.getVisibility() == View.VISIBLE) {
			show(layoutSex);
		} else {
			FragmentMrg.toBack(this);
		}
		return true;
	}

	/**
	 * 一把刻度尺：尺子两端各留半个窗口宽的空白，窗口中线对着的刻度就是当前值
	 */
	private class Ruler implements OnScrollChangedListener {
		/**
		 * scroll reports the offset, rule supplies the ruler's pixel width, and value holds the
		 * current reading in whole units.
		 */
		final RuleHorizontalScrollView scroll;
		final View rule;
		final int min, max;
		final String name, unit;
		int value;

		Ruler(RuleHorizontalScrollView scroll, View rule, ImageView labels, int min, int max, String name, String unit) {
			this.scroll = scroll;
			this.rule = rule;
			this.min = min;
			this.max = max;
			this.name = name;
			this.unit = unit;
			scroll.setOnScrollChangedListener(this);
			// Needs an explicit pixel width in the layout params; this same width sets the
			// pixels-per-unit scale everywhere in Ruler, so the labels, the first scroll and the
			// reading agree.
			int width = rule.getLayoutParams().width;
			Bitmap bitmap = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(getResources().getColor(R.color.text_defualt));
			paint.setTextSize(24);
			// Draws a label every 10 units at (v - min) times pixels per unit, shifted 15 px left
			// so the text sits roughly over its tick; for example, width 1200 over 100..220 gives
			// 10 px per cm, so '150' is drawn at x = 485.
			for (int v = min; v <= max; v += 10) {
				cv.drawText(v + "", (float) ((v - min) * cel(width)) - 15, 28, paint);
			}
			labels.setImageBitmap(bitmap);
		}

		double cel(int width) {
			// Pixels per unit of the scale, for example 10.0 for width 1200 over 100..220.
			return width / (double) (max - min);
		}

		void setValue(String text, int def) {
			try {
				// Does not clamp: an out-of-range stored value is shown as it is until
				// onScrollChanged recomputes it.
				value = Integer.parseInt(text);
			} catch (Exception e) {
				value = def;
			}
		}

		void show() {
			tvTitle.setText(name + "：" + value + unit);
			// Captured now, because the scroll itself changes value through onScrollChanged.
			final int target = value;
			// The scroll is posted 200 ms later because the layout holding it was only just made
			// visible and may not be laid out yet; for example, 165 at 10 px per cm scrolls to x =
			// 650.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					scroll.scrollTo((int) Math.round((target - min) * cel(rule.getLayoutParams().width)), 0);
				}
			}, 200);
		}

		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			// The reverse of show(): an offset of 650 at 10 px per cm gives 100 + 65 = 165,
			// rounded to the nearest unit and clamped to min..max.
			value = Math.max(min, Math.min(max, min + (int) Math.round(l / cel(rule.getLayoutParams().width))));
			tvTitle.setText(name + "：" + value + unit);
		}
	}
}
