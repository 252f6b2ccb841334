/*
 * Entry screen for health records. Four buttons open the blood sugar, blood pressure and BMI entry
 * screens and a date calendar. The top-right "历史" button opens a drop-down whose items lead to
 * TendencyMainFragment views or the health-journal chooser. The right button is set in
 * onCreateView and hidden again in onDestroyView. Of the HTTP callbacks, only a failure does
 * anything.
 */
package com.privano.gxy.tendency;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.record.RecordCalendarFragment;
import com.privano.gxy.record.RecordChooseFragment1;
import com.privano.gxy.view.RecordItemWindow;
import com.privano.gxy.widget.TouchedAnimation;

import org.chenai.util.Util;

/**
 * 通用记录
 */
public class TendencyAddFragment extends BaseFragment implements View.OnClickListener, OnHttpListener {

	public static TendencyAddFragment newInstance() {
		return new TendencyAddFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_tendencyadd, container, false);
		// Paired with hideRightButton in onDestroyView, so the title-bar button exists only while
		// this view does.
		setRightButton("历史", this);
		init();
		setTitle("健康记录");
		return mRoot;
	}

	@Override
	public void onDestroyView() {
		hideRightButton();
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void init() {
		View btn = findViewById(R.id.btn_1);
		btn.setOnTouchListener(TouchedAnimation.TouchLight);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btn_2);
		btn.setOnTouchListener(TouchedAnimation.TouchLight);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btn_3);
		btn.setOnTouchListener(TouchedAnimation.TouchLight);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btn_4);
		btn.setOnTouchListener(TouchedAnimation.TouchLight);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_1:// 血糖
			toFragment(TendencyAddInputFragment.newInstance("血糖"), true, true);
			break;
		case R.id.btn_2:// 血压
			toFragment(TendencyAddDataFragment.newInstance("血压"), true, true);
			break;
		case R.id.btn_3:// BMI
			toFragment(TendencyAddDataFragment1.newInstance("BMI"), true, true);
			break;
		case R.id.btn_4:// 选择日期用的日历
			// Unlike the other three buttons, this one passes false as the third toFragment
			// argument.
			toFragment(RecordCalendarFragment.newInstance(), true, false);
			break;
		case R.id.btn_top_right:

			// The dialog's which value is the index in this array. The switch below maps it to
			// TendencyMainFragment indexes in a different order: blood pressure 1, blood sugar 0,
			// BMI 2.
			String[] items = { "血压", "血糖", "BMI", "健康日志" };
			RecordItemWindow window = new RecordItemWindow(getApplicationContext(), items);
			// Offsets the drop-down to the screen width minus 110dp, so it sits near the right
			// edge under the title bar.
			int offX = Util.getScreenWidth(getApplicationContext()) - Util.dip2px(getApplicationContext(), 110);
			window.showAsDropDown(getTitleBar(), offX, 0);
			window.setOnItemClick(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:// 血压
						toFragment(TendencyMainFragment.newInstance(true, 1), true, true);
						break;
					case 1:// 血糖
						toFragment(TendencyMainFragment.newInstance(true, 0), true, true);
						break;
					case 2:// BMI
						toFragment(TendencyMainFragment.newInstance(true, 2), true, true);
						break;
					case 3: // 健康日志
						toFragment(RecordChooseFragment1.newInstance(false), true, true);
						break;
					}
				}
			});

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {

	}

	@Override
	public void onFailure(int what, int errorCode) {
		// On failure, the progress dialog is closed before the error code is handed to
		// PrivanoHttpErrorControl.
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

}
