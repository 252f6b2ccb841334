/*
 * Runs a step-by-step health questionnaire inside one layout, showing one question panel at a time
 * and storing each answer in the shared MemberInfo as a string code such as "1" or "2". Each show
 * method hides the panel that comes before it, shows its own panel, sets the title, resets every
 * option to question_07 and marks the saved answer with question_04. onClick records the tapped
 * answer and calls the next show method. onBackPress walks back by finding the visible panel. The
 * static flag remembers whether the smoking step was reached from the frequency or the duration
 * question. The last answer starts an asynchronous POST of all answers, and a good reply stores
 * the session ids and opens FirstResultFragment with the same MemberInfo.
 */
package com.privano.gxy.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.MemberInfo;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.slidingmenu.lib.SlidingMenu;

import org.json.JSONObject;

/**
 * Acts both as the click listener for every answer button and as the HTTP listener for the final
 * submission, so user input arrives in onClick and the server reply arrives in onSuccess or
 * onFailure.
 */
@SuppressLint("ValidFragment")
public class FirstTestFragment extends BaseFragment implements
		View.OnClickListener, OnHttpListener {
	/**
	 * One container per question step; navigation keeps one of them VISIBLE at a time, and
	 * onBackPress tells the current step by testing these for VISIBLE.
	 */
	private View layoutSexWoman, layoutSexMan, layoutSugar, layoutDoSport,
			layoutEatVeg, layout_relative1, layoutEatsalt, layoutSportType,
			layoutSmoke, layoutDrink, layoutPressure, layoutFamilySugar,
			layoutHighblood, layout_question0001;
	/* 保存基础信息 */
	private MemberInfo mInfo;
	/**
	 * Containers for the step that asks whether high blood pressure has been found, plus two
	 * behaviour panels that this class looks up but never shows or hides.
	 */
	private View layout_IsHigh, layout_Behaviour01, layout_Behaviour;
	private ImageView ivPhoto;
	/**
	 * Shared title whose text each show method replaces with the current question.
	 */
	private TextView tvTitle;
	/**
	 * Icon that only the pressure step shows; tapping it calls showQuestion.
	 */
	private ImageView question001;
	/**
	 * 1 when the smoking step was reached from the frequency question (set by showDoSport) and 2
	 * when it came from the duration question (set by showSportType). Being static, one value is
	 * shared by all instances.
	 */
	private static int flag;

	@SuppressLint("ValidFragment")
	public FirstTestFragment(MemberInfo mInfo) {
		// The reference is stored as given, so every answer is written into the caller's own
		// object, which is later handed on to FirstResultFragment.
		this.mInfo = mInfo;
	}

	@SuppressLint("ValidFragment")
	public static FirstTestFragment newInstance(MemberInfo mInfo) {
		// Only forwards to the constructor; no arguments Bundle is used.
		return new FirstTestFragment(mInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// With the sliding menu's swipe disabled just above (the host must be MainActivity for
		// that cast), the shared title bar is hidden because this screen shows its questions in
		// its own tvTitle; onDestroyView shows the bar again.
		getTitleBar().setVisibility(View.GONE);
		mRoot = inflater.inflate(R.layout.fragment_first_test, container, false);
		// init looks up views and changes them, so it runs only after the layout has been inflated
		// into mRoot.
		init();
		return mRoot;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void init() {
		// Step containers; their visibility alone tells the rest of the class which question is on
		// screen.
		layoutSexWoman = findViewById(R.id.layout_sex_woman);
		layoutSexMan = findViewById(R.id.layout_sex_man);
		layoutSugar = findViewById(R.id.layout_sugar);
		layoutEatVeg = findViewById(R.id.layout_eatveg);
		layoutFamilySugar = findViewById(R.id.layout_famiysugar);
		layoutEatsalt = findViewById(R.id.layout_eatsalt);
		layoutDoSport = findViewById(R.id.layout_dosport);
		layoutSportType = findViewById(R.id.layout_sporttype);
		layoutSmoke = findViewById(R.id.layout_smoke);
		layoutDrink = findViewById(R.id.layout_drink);
		layoutPressure = findViewById(R.id.layout_pressure);
		layout_IsHigh = findViewById(R.id.layout_ishigh);
		layout_Behaviour = findViewById(R.id.layout_behaviour);
		layout_Behaviour01 = findViewById(R.id.layout_behaviour01);


		// ivPhoto is looked up but not used by any method here.
		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		question001 = (ImageView) findViewById(R.id.question001);
		// Every option button is routed to this class, so onClick's switch must have a case for
		// each id registered here.
		findViewById(R.id.question001).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_sex_woman0).setOnClickListener(this);
		findViewById(R.id.btn_sex_woman1).setOnClickListener(this);
		findViewById(R.id.btn_sex_woman2).setOnClickListener(this);
		findViewById(R.id.btn_sex_man0).setOnClickListener(this);
		findViewById(R.id.btn_sex_man1).setOnClickListener(this);
		findViewById(R.id.btn_sex_man2).setOnClickListener(this);
		findViewById(R.id.btn_eatsalt_yes).setOnClickListener(this);// 日常是否有嗜咸食的习惯
		findViewById(R.id.btn_eatsalt_no).setOnClickListener(this);
		findViewById(R.id.btn_eatveg_yes).setOnClickListener(this);// 是否每天吃蔬菜、水果或浆果
		findViewById(R.id.btn_eatveg_no).setOnClickListener(this);
		findViewById(R.id.btn_ishigh_yes).setOnClickListener(this);// 是否曾经发现过高血压
		findViewById(R.id.btn_ishigh_no).setOnClickListener(this);
		findViewById(R.id.btn_sugar_yes).setOnClickListener(this);// 是否患有糖尿病
		findViewById(R.id.btn_sugar_no).setOnClickListener(this);
		findViewById(R.id.btn_sport_no).setOnClickListener(this);// 多久做一次运动
		findViewById(R.id.btn_sport_once).setOnClickListener(this);
		findViewById(R.id.btn_sport_two).setOnClickListener(this);
		findViewById(R.id.btn_sport_three).setOnClickListener(this);
		findViewById(R.id.btn_sport_four).setOnClickListener(this);
		findViewById(R.id.btn_sport_morefive).setOnClickListener(this);
		findViewById(R.id.btn_sporttype_1).setOnClickListener(this);// 每次运动的时间
		findViewById(R.id.btn_sporttype_2).setOnClickListener(this);
		findViewById(R.id.btn_sporttype_3).setOnClickListener(this);
		findViewById(R.id.btn_sporttype_4).setOnClickListener(this);
		findViewById(R.id.btn_smoke_1).setOnClickListener(this);//是否吸烟
		findViewById(R.id.btn_smoke_2).setOnClickListener(this);
		findViewById(R.id.btn_smoke_3).setOnClickListener(this);
		findViewById(R.id.btn_smoke_4).setOnClickListener(this);
		findViewById(R.id.btn_smoke_5).setOnClickListener(this);
		findViewById(R.id.btn_drink_1).setOnClickListener(this);// 是否饮酒
		findViewById(R.id.btn_drink_2).setOnClickListener(this);
		findViewById(R.id.btn_drink_3).setOnClickListener(this);
		findViewById(R.id.btn_drink_4).setOnClickListener(this);
		findViewById(R.id.btn_drink_5).setOnClickListener(this);
		findViewById(R.id.btn_pressure_1).setOnClickListener(this);// 是否感觉精神压力大
		findViewById(R.id.btn_pressure_2).setOnClickListener(this);
		findViewById(R.id.btn_pressure_3).setOnClickListener(this);
		findViewById(R.id.btn_pressure_4).setOnClickListener(this);
		findViewById(R.id.btn_famiysugar0).setOnClickListener(this);// 家族
		findViewById(R.id.btn_famiysugar1).setOnClickListener(this);
		findViewById(R.id.btn_famiysugar2).setOnClickListener(this);
		findViewById(R.id.question001).setOnClickListener(this);
		// The waist question is always the first step shown.
		showWaistline();
	}

	/**
	 * 多久做一次运动
	 */
	private final void showDoSport(int state) {
		// The state passed in becomes flag; both the forward path from the vegetable step and the
		// back paths pass 1.
		flag = state;
		tvTitle.setText("多久做一次运动？");
		question001.setVisibility(View.GONE);

		// Only the vegetable panel is hidden here because it comes just before this step; when
		// this step is reached by going back, onBackPress hides the later panel itself.
		layoutEatVeg.setVisibility(View.GONE);
		layoutDoSport.setVisibility(View.VISIBLE);

		// All six buttons are reset first so that only one stays marked when the step is shown
		// again.
		findViewById(R.id.btn_sport_no).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_sport_once).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_sport_two)
				.setBackgroundResource(R.drawable.question_07);
		findViewById(R.id.btn_sport_three).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_sport_four).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_sport_morefive).setBackgroundResource(
				R.drawable.question_07);
		// Codes map to buttons in order, so dosport "3" marks btn_sport_two. A null or unknown
		// code marks nothing, and "x".equals(null) returns false without throwing.
		if ("1".equals(mInfo.dosport)) {
			findViewById(R.id.btn_sport_no).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.dosport)) {
			findViewById(R.id.btn_sport_once).setBackgroundResource(
					R.drawable.question_04);
		} else if ("3".equals(mInfo.dosport)) {
			findViewById(R.id.btn_sport_two).setBackgroundResource(
					R.drawable.question_04);
		} else if ("4".equals(mInfo.dosport)) {
			findViewById(R.id.btn_sport_three).setBackgroundResource(
					R.drawable.question_04);
		} else if ("5".equals(mInfo.dosport)) {
			findViewById(R.id.btn_sport_four).setBackgroundResource(
					R.drawable.question_04);
		} else if ("6".equals(mInfo.dosport)) {
			findViewById(R.id.btn_sport_morefive).setBackgroundResource(
					R.drawable.question_04);
		}
	}

	/**
	 * 每次运动的时间
	 */
	private final void showSportType(int state) {
		// Setting flag to 2 makes the back key on the smoking step return here instead of to the
		// frequency question.
		flag = state;
		// Hides the frequency panel because, going forward, this step follows it.
		layoutDoSport.setVisibility(View.GONE);
		question001.setVisibility(View.GONE);
		layoutSportType.setVisibility(View.VISIBLE);
		tvTitle.setText("平均每次做多长时间运动");
		findViewById(R.id.btn_sporttype_1).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_sporttype_2).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_sporttype_3).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_sporttype_4).setBackgroundResource(
				R.drawable.question_07);
		// sporttype "1" to "4" marks btn_sporttype_1 to btn_sporttype_4; any other value marks
		// none.
		if ("1".equals(mInfo.sporttype)) {
			findViewById(R.id.btn_sporttype_1).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.sporttype)) {
			findViewById(R.id.btn_sporttype_2).setBackgroundResource(
					R.drawable.question_04);
		} else if ("3".equals(mInfo.sporttype)) {
			findViewById(R.id.btn_sporttype_3).setBackgroundResource(
					R.drawable.question_04);
		} else if ("4".equals(mInfo.sporttype)) {
			findViewById(R.id.btn_sporttype_4).setBackgroundResource(
					R.drawable.question_04);
		}

	}

	/**
	 * 是否吸烟
	 */
	private final void showSmoke() {
		if(mInfo.dosport=="1"){
			layoutDoSport.setVisibility(View.GONE);
		}
		// On the path through the duration question, this is the panel that has to go.
		layoutSportType.setVisibility(View.GONE);
		question001.setVisibility(View.GONE);
		layoutSmoke.setVisibility(View.VISIBLE);
		tvTitle.setText("是否吸烟");
		findViewById(R.id.btn_smoke_1).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_smoke_2).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_smoke_3).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_smoke_4).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_smoke_5).setBackgroundResource(
				R.drawable.question_07);
		// Smoke codes "1" to "5" line up with btn_smoke_1 to btn_smoke_5.
		if ("1".equals(mInfo.smoke)) {
			findViewById(R.id.btn_smoke_1).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.smoke)) {
			findViewById(R.id.btn_smoke_2).setBackgroundResource(
					R.drawable.question_04);
		} else if ("3".equals(mInfo.smoke)) {
			findViewById(R.id.btn_smoke_3).setBackgroundResource(
					R.drawable.question_04);
		} else if ("4".equals(mInfo.smoke)) {
			findViewById(R.id.btn_smoke_4).setBackgroundResource(
					R.drawable.question_04);
		} else if ("5".equals(mInfo.smoke)) {
			findViewById(R.id.btn_smoke_5).setBackgroundResource(
					R.drawable.question_04);
		}

	}

	/**
	 * 是否喝酒
	 */
	private final void showDrink() {
		layoutSmoke.setVisibility(View.GONE);
		question001.setVisibility(View.GONE);
		layoutDrink.setVisibility(View.VISIBLE);
		// Sex "1" is the code that selects the man's waist panel in showWaistline, and it gets the
		// first definition of one cup; any other value, null included, gets the second.
		if ("1".equals(mInfo.sex)) {
			tvTitle.setText("是否饮酒(一杯相当于12.5g酒精，约合啤酒375ml，或葡萄酒125ml，或低度白酒45ml)");
		} else {
			tvTitle.setText("是否饮酒(一杯相当于7.5g酒精，约合啤酒225ml，或葡萄酒75ml，或低度白酒27ml)");
		}
		findViewById(R.id.btn_drink_1).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_drink_2).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_drink_3).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_drink_4).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_drink_5).setBackgroundResource(
				R.drawable.question_07);
		// Drink codes "1" to "5" line up with btn_drink_1 to btn_drink_5.
		if ("1".equals(mInfo.drink)) {
			findViewById(R.id.btn_drink_1).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.drink)) {
			findViewById(R.id.btn_drink_2).setBackgroundResource(
					R.drawable.question_04);
		} else if ("3".equals(mInfo.drink)) {
			findViewById(R.id.btn_drink_3).setBackgroundResource(
					R.drawable.question_04);
		} else if ("4".equals(mInfo.drink)) {
			findViewById(R.id.btn_drink_4).setBackgroundResource(
					R.drawable.question_04);
		} else if ("5".equals(mInfo.drink)) {
			findViewById(R.id.btn_drink_5).setBackgroundResource(
					R.drawable.question_04);
		}

	}

	private final void showQuestion() {
		Intent intent = new Intent();
		// Only reached from the question001 icon, which is visible only on the pressure step; the
		// start goes through the host activity.
		intent.setClass(getActivity(), QuestionFragment.class);
		getActivity().startActivity(intent);
	}

	/**
	 * 是否感觉精神压力大
	 */
	private final void showPressure() {
		// Hides the drinking panel because, going forward, this step follows it.
		layoutDrink.setVisibility(View.GONE);
		layoutPressure.setVisibility(View.VISIBLE);
		tvTitle.setText("是否感觉精神压力大 \t\t\t  ");
		// Every other show method hides this icon, so it vanishes as soon as the user leaves this
		// step in either direction.
		question001.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_pressure_1).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_pressure_2).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_pressure_3).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_pressure_4).setBackgroundResource(
				R.drawable.question_07);
		// Pressure codes "1" to "4" line up with btn_pressure_1 to btn_pressure_4.
		if ("1".equals(mInfo.pressure)) {
			findViewById(R.id.btn_pressure_1).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.pressure)) {
			findViewById(R.id.btn_pressure_2).setBackgroundResource(
					R.drawable.question_04);
		} else if ("3".equals(mInfo.pressure)) {
			findViewById(R.id.btn_pressure_3).setBackgroundResource(
					R.drawable.question_04);
		} else if ("4".equals(mInfo.pressure)) {
			findViewById(R.id.btn_pressure_4).setBackgroundResource(
					R.drawable.question_04);
		}

	}

	/**
	 * 家族中是否有高血压患者
	 */

	private final void showIsParent() {
		layoutPressure.setVisibility(View.GONE);
		question001.setVisibility(View.GONE);
		layoutFamilySugar.setVisibility(View.VISIBLE);
		tvTitle.setText("家族中是否有高血压患者");
		findViewById(R.id.btn_famiysugar0).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_famiysugar1).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_famiysugar2).setBackgroundResource(
				R.drawable.question_07);

		// Here the codes are offset by one from the button names: isparent "1" marks
		// btn_famiysugar0 and "3" marks btn_famiysugar2.
		if ("1".equals(mInfo.isparent)) {
			findViewById(R.id.btn_famiysugar0).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.isparent)) {
			findViewById(R.id.btn_famiysugar1).setBackgroundResource(
					R.drawable.question_04);
		} else if ("3".equals(mInfo.isparent)) {
			findViewById(R.id.btn_famiysugar2).setBackgroundResource(
					R.drawable.question_04);
		}

	}

	/**
	 * 日常是否有嗜咸食的习惯
	 */

	private final void showEatsalt() {
		tvTitle.setText("日常是否有嗜咸食的习惯或者每天的含碘食盐摄入量是否大于6g(约一个啤酒瓶盖的量)");
		// Both waist panels are hidden because only one of them was shown, depending on sex.
		layoutSexMan.setVisibility(View.GONE);
		question001.setVisibility(View.GONE);
		layoutSexWoman.setVisibility(View.GONE);
		layoutEatsalt.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_eatsalt_yes).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_eatsalt_no).setBackgroundResource(
				R.drawable.question_07);
		// eatsalt "1" is the yes button and "2" the no button, matching the codes onClick writes.
		if ("1".equals(mInfo.eatsalt)) {
			findViewById(R.id.btn_eatsalt_yes).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.eatsalt)) {
			findViewById(R.id.btn_eatsalt_no).setBackgroundResource(
					R.drawable.question_04);
		}

	}

	/**
	 * 是否每天吃蔬菜，水果或浆果
	 */

	private final void showEatveg() {
		// Hides the salt panel because, going forward, this step follows it.
		layoutEatsalt.setVisibility(View.GONE);
		question001.setVisibility(View.GONE);
		layoutEatVeg.setVisibility(View.VISIBLE);
		tvTitle.setText("是否每天吃蔬菜、水果或浆果");
		findViewById(R.id.btn_eatveg_yes).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_eatveg_no).setBackgroundResource(
				R.drawable.question_07);

		// iseatveg "1" is yes and "2" is no.
		if ("1".equals(mInfo.iseatveg)) {
			findViewById(R.id.btn_eatveg_yes).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.iseatveg)) {
			findViewById(R.id.btn_eatveg_no).setBackgroundResource(
					R.drawable.question_04);
		}

	}

	/**
	 * 是否曾经发现过高血压
	 */

	private final void showHighblood() {
		// Hides the diabetes panel because, going forward, this step follows it.
		layoutSugar.setVisibility(View.GONE);
		question001.setVisibility(View.GONE);
		layout_IsHigh.setVisibility(View.VISIBLE);
		tvTitle.setText("是否曾经发现过高血压（如健康体检时、生病检查时）");
		findViewById(R.id.btn_ishigh_yes).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_ishigh_no).setBackgroundResource(
				R.drawable.question_07);
		// ishigh "1" is yes and "2" is no; this is the last question before the answers are sent.
		if ("1".equals(mInfo.ishigh)) {
			findViewById(R.id.btn_ishigh_yes).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.ishigh)) {
			findViewById(R.id.btn_ishigh_no).setBackgroundResource(
					R.drawable.question_04);
		}

	}

	/**
	 * 是否患有糖尿病
	 */
	private final void showSugar() {
		question001.setVisibility(View.GONE);
		// Hides the family panel because, going forward, this step follows it.
		layoutFamilySugar.setVisibility(View.GONE);
		layoutSugar.setVisibility(View.VISIBLE);
		tvTitle.setText("是否患有糖尿病");
		findViewById(R.id.btn_sugar_yes).setBackgroundResource(
				R.drawable.question_07);
		findViewById(R.id.btn_sugar_no).setBackgroundResource(
				R.drawable.question_07);
		// isdial holds the diabetes answer, "1" for yes and "2" for no.
		if ("1".equals(mInfo.isdial)) {
			findViewById(R.id.btn_sugar_yes).setBackgroundResource(
					R.drawable.question_04);
		} else if ("2".equals(mInfo.isdial)) {
			findViewById(R.id.btn_sugar_no).setBackgroundResource(
					R.drawable.question_04);
		}

	}

	/**
	 * 腰围
	 */
	private final void showWaistline() {
		// Only the icon and the other sex's panel are hidden here; when going back from the salt
		// step, onBackPress hides that panel itself.
		question001.setVisibility(View.GONE);
		tvTitle.setText("腰围（肚脐中心位置）");
		// Sex "1" selects the man's panel; any other value, null included, selects the woman's.
		if ("1".equals(mInfo.sex)) {
			layoutSexMan.setVisibility(View.VISIBLE);
			layoutSexWoman.setVisibility(View.GONE);
			findViewById(R.id.btn_sex_man0).setBackgroundResource(
					R.drawable.question_07);
			findViewById(R.id.btn_sex_man1).setBackgroundResource(
					R.drawable.question_07);
			findViewById(R.id.btn_sex_man2).setBackgroundResource(
					R.drawable.question_07);
			// Waist codes "1" to "3" mark buttons 0 to 2 of the visible panel.
			if ("1".equals(mInfo.waistline)) {
				findViewById(R.id.btn_sex_man0).setBackgroundResource(
						R.drawable.question_04);
			} else if ("2".equals(mInfo.waistline)) {
				findViewById(R.id.btn_sex_man1).setBackgroundResource(
						R.drawable.question_04);
			} else if ("3".equals(mInfo.waistline)) {
				findViewById(R.id.btn_sex_man2).setBackgroundResource(
						R.drawable.question_04);
			}
		} else {
			layoutSexWoman.setVisibility(View.VISIBLE);
			layoutSexMan.setVisibility(View.GONE);
			findViewById(R.id.btn_sex_woman0).setBackgroundResource(
					R.drawable.question_07);
			findViewById(R.id.btn_sex_woman1).setBackgroundResource(
					R.drawable.question_07);
			findViewById(R.id.btn_sex_woman2).setBackgroundResource(
					R.drawable.question_07);
			// The woman's panel uses the same codes as the man's, so the stored answer has the
			// same meaning in both.
			if ("1".equals(mInfo.waistline)) {
				findViewById(R.id.btn_sex_woman0).setBackgroundResource(
						R.drawable.question_04);
			} else if ("2".equals(mInfo.waistline)) {
				findViewById(R.id.btn_sex_woman1).setBackgroundResource(
						R.drawable.question_04);
			} else if ("3".equals(mInfo.waistline)) {
				findViewById(R.id.btn_sex_woman2).setBackgroundResource(
						R.drawable.question_04);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Shows the title bar again that onCreateView hid.
		getTitleBar().setVisibility(View.VISIBLE);
	}

	private boolean isLayoutVisible(View view) {
		// Only VISIBLE counts; INVISIBLE and GONE both give false.
		return view.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		// Each answer case writes one code into mInfo and then shows the next step, so the order
		// of steps is set by which show method each case calls.
		int id = v.getId();
		switch (id) {

		case R.id.btn_back:
			onBackPress();
			break;

		case R.id.question001:
			showQuestion();
			break;

		// 请选择腰围信息
		case R.id.btn_sex_man0:
		// Both sex panels write the same code because only one of them is ever visible.
		case R.id.btn_sex_woman0:
			mInfo.waistline = "1";
			showEatsalt();
			break;

		// 请选择腰围信息
		case R.id.btn_sex_man1:
		case R.id.btn_sex_woman1:
			mInfo.waistline = "2";
			showEatsalt();
			break;

		// 请选择腰围信息
		case R.id.btn_sex_man2:
		case R.id.btn_sex_woman2:
			mInfo.waistline = "3";
			showEatsalt();
			break;

		// 喜欢做运动吗
		case R.id.btn_sport_no:
			// Choosing no exercise skips the duration question and goes straight to smoking; flag
			// keeps the 1 that showDoSport set, so going back returns to the frequency step.
			mInfo.dosport = "1";
			showSmoke();
			break;

		// 每次运动的时间
		case R.id.btn_sport_once:
			// Codes "2" to "6" all lead to the duration question, and the argument 2 becomes flag.
			mInfo.dosport = "2";
			showSportType(2);
			break;

		// 每次运动的时间
		case R.id.btn_sport_two:
			mInfo.dosport = "3";
			showSportType(2);
			break;

		// 每次运动的时间
		case R.id.btn_sport_three:
			mInfo.dosport = "4";
			showSportType(2);
			break;

		// 每次运动的时间
		case R.id.btn_sport_four:
			mInfo.dosport = "5";
			showSportType(2);
			break;

		// 每次运动的时间
		case R.id.btn_sport_morefive:
			mInfo.dosport = "6";
			showSportType(2);
			break;

		// 每次运动的时间
		case R.id.btn_sporttype_1:
			// The duration answer always leads on to the smoking step.
			mInfo.sporttype = "1";
			showSmoke();
			break;

		// 每次运动的时间
		case R.id.btn_sporttype_2:
			mInfo.sporttype = "2";
			showSmoke();
			break;

		// 每次运动的时间
		case R.id.btn_sporttype_3:
			mInfo.sporttype = "3";
			showSmoke();
			break;

		// 每次运动的时间
		case R.id.btn_sporttype_4:
			mInfo.sporttype = "4";
			showSmoke();
			break;

		// 是否吸烟
		case R.id.btn_smoke_1:
			// Each smoking answer leads on to the drinking step.
			mInfo.smoke = "1";
			showDrink();
			break;

		// 是否吸烟
		case R.id.btn_smoke_2:
			mInfo.smoke = "2";
			showDrink();
			break;

		// 是否吸烟
		case R.id.btn_smoke_3:
			mInfo.smoke = "3";
			showDrink();
			break;

		// 是否吸烟
		case R.id.btn_smoke_4:
			mInfo.smoke = "4";
			showDrink();
			break;

		// 是否吸烟
		case R.id.btn_smoke_5:
			mInfo.smoke = "5";
			showDrink();
			break;

		// 是否饮酒
		case R.id.btn_drink_1:
			// Each drinking answer leads on to the pressure step.
			mInfo.drink = "1";
			showPressure();
			break;

		// 是否饮酒
		case R.id.btn_drink_2:
			mInfo.drink = "2";
			showPressure();
			break;

		// 是否饮酒
		case R.id.btn_drink_3:
			mInfo.drink = "3";
			showPressure();

			break;

		// 是否饮酒
		case R.id.btn_drink_4:
			mInfo.drink = "4";
			showPressure();
			break;

		// 是否饮酒
		case R.id.btn_drink_5:
			mInfo.drink = "5";
			showPressure();
			break;

		// 是否感觉精神压力大
		case R.id.btn_pressure_1:
			// Each pressure answer leads on to the family history step.
			mInfo.pressure = "1";
			showIsParent();
			break;

		// 是否感觉精神压力大
		case R.id.btn_pressure_2:
			mInfo.pressure = "2";
			showIsParent();
			break;

		// 是否感觉精神压力大
		case R.id.btn_pressure_3:
			mInfo.pressure = "3";
			showIsParent();
			break;

		case R.id.btn_pressure_4:
			mInfo.pressure = "4";
			showIsParent();
			break;

		// 家族中是否有高血压患者
		case R.id.btn_famiysugar0:
			// Each family answer leads on to the diabetes step.
			mInfo.isparent = "1";
			showSugar();
			break;

		// 家族中是否有高血压患者
		case R.id.btn_famiysugar1:
			mInfo.isparent = "2";
			showSugar();
			break;

		// 家族中是否有高血压患者
		case R.id.btn_famiysugar2:
			mInfo.isparent = "3";
			showSugar();

			break;

		// 是否患有糖尿病
		case R.id.btn_sugar_yes:
			// Each diabetes answer leads on to the high blood pressure step.
			mInfo.isdial = "1";
			showHighblood();
			break;

		case R.id.btn_sugar_no:
			mInfo.isdial = "2";
			showHighblood();
			break;

		// 是否曾经发现过高血压
		case R.id.btn_ishigh_yes:
			// The last answer sends the form instead of showing a new panel, so this panel stays
			// on screen behind the progress dialog until the reply arrives.
			mInfo.ishigh = "1";
			requestGuestReg();
			break;

		case R.id.btn_ishigh_no:
			mInfo.ishigh = "2";
			requestGuestReg();
			break;

		// 日常是否有嗜咸食的习惯
		case R.id.btn_eatsalt_yes:
			// Each salt answer leads on to the vegetable step.
			mInfo.eatsalt = "1";
			showEatveg();
			break;

		case R.id.btn_eatsalt_no:
			mInfo.eatsalt = "2";
			showEatveg();
			break;

		// 是否每天吃蔬菜，水果或浆果
		case R.id.btn_eatveg_yes:
			// Passing 1 sets flag for the step that follows.
			mInfo.iseatveg = "1";
			showDoSport(1);
			break;

		case R.id.btn_eatveg_no:
			mInfo.iseatveg = "2";
			showDoSport(1);
			break;
		}

	}

	private void onBackPress1() {
		layout_question0001.setVisibility(View.GONE);
		layout_relative1.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onBackPress() {
		// Branches mirror the forward order in reverse. Each one shows the previous step and then
		// hides the current panel, because show methods hide only the step before them. Example:
		// on the drinking step, showSmoke does not touch layoutDrink, so it is hidden right after.
		if (isLayoutVisible(layoutSexMan) || isLayoutVisible(layoutSexWoman)) {
			// The first step leaves the fragment.
			FragmentMrg.toBack(this);
		} else if (isLayoutVisible(layoutEatsalt)) {
			// showWaistline hides neither salt nor vegetable panels, so the salt panel must be
			// hidden here.
			showWaistline();
			layoutEatsalt.setVisibility(View.GONE);
		} else if (isLayoutVisible(layoutEatVeg)) {
			showEatsalt();
			layoutEatVeg.setVisibility(View.GONE);
		} else if (isLayoutVisible(layoutDoSport)) {
			showEatveg();
			layoutDoSport.setVisibility(View.GONE);
		} else if (isLayoutVisible(layoutSportType)) {
			// Passing 1 resets flag, since leaving the duration step means the smoking step will
			// be reached again through the frequency choice.
			showDoSport(1);
			layoutSportType.setVisibility(View.GONE);
		} else if (isLayoutVisible(layoutSmoke)) {
			// Example: after choosing btn_sport_once, showSportType(2) set flag to 2, so back from
			// smoking shows the duration question; after btn_sport_no, flag is still 1 and the
			// frequency question comes back.
			if (flag == 1) {
				showDoSport(1);
			} else if (flag == 2) {
				showSportType(2);
			}
			layoutSmoke.setVisibility(View.GONE);
		} else if (isLayoutVisible(layoutDrink)) {
			showSmoke();
			layoutDrink.setVisibility(View.GONE);
		} else if (isLayoutVisible(layoutPressure)) {
			showDrink();
			layoutPressure.setVisibility(View.GONE);
		} else if (isLayoutVisible(layoutFamilySugar)) {
			showPressure();
			layoutFamilySugar.setVisibility(View.GONE);
		} else if (isLayoutVisible(layoutSugar)) {
			showIsParent();
			layoutSugar.setVisibility(View.GONE);
		} else if (isLayoutVisible(layout_IsHigh)) {
			// While the form is being sent this panel is still visible, so back here returns to
			// the diabetes question.
			showSugar();
			layout_IsHigh.setVisibility(View.GONE);
		}
		// Returns true in every branch, including when no panel matched, so the back press counts
		// as handled here.
		return true;
	}

	private void requestGuestReg() {
		// The dialog stays up until onSuccess or onFailure closes it.
		showProDialog("请稍后...");
		PrivanoHttp http;

		// The same test flag decides the endpoint here and, in onSuccess, whether the session is
		// also stored as test data.
		if (ParamsConfig.IS_TEST_DATA) {
			http = new PrivanoHttp(getApplicationContext(),
					UrlMrg.GUEST_REG);
		} else {
			http = new PrivanoHttp(getApplicationContext(),
					UrlMrg.REG_FIRST_CREATE_MEMBER);
		}

		// Demographic values come from whatever was put into mInfo before this fragment was
		// created.
		http.setPostValueForKey("sex", mInfo.sex);
		http.setPostValueForKey("birthday", mInfo.birthday);
		http.setPostValueForKey("weight", mInfo.memberWeight);
		http.setPostValueForKey("height", mInfo.memberHeight);

		// Relation and callreason are also taken from mInfo as they were before this fragment.
		http.setPostValueForKey("relation", mInfo.relative);
		http.setPostValueForKey("callreason", mInfo.isTnb);

		// Questionnaire answers are sent as the code strings onClick wrote, for example dosport
		// "1" to "6".
		http.setPostValueForKey("iseatveg", mInfo.iseatveg);
		http.setPostValueForKey("dosport", mInfo.dosport);
		http.setPostValueForKey("eatsalt", mInfo.eatsalt);
		http.setPostValueForKey("waistline", mInfo.waistline);
		http.setPostValueForKey("sporttype", mInfo.sporttype);
		http.setPostValueForKey("smoke", mInfo.smoke);

		http.setPostValueForKey("drink", mInfo.drink);
		http.setPostValueForKey("pressure", mInfo.pressure);
		http.setPostValueForKey("isdial", mInfo.isdial);
		http.setPostValueForKey("ishigh", mInfo.ishigh);
		http.setPostValueForKey("isparent", mInfo.isparent);
		// REQUEST_CODE_1 is the tag that onSuccess switches on to recognise this response.
		http.setOnHttpListener(REQUEST_CODE_1, this);
		// Returns at once; the reply comes back through onSuccess or onFailure with the tag set
		// above.
		http.startAsynchronous();

	}

	/**
	 * Tag value 1; onSuccess handles only this tag and ignores any other.
	 */
	private static final int REQUEST_CODE_1 = 0x001;

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		// Closed before parsing so the dialog goes away whatever the outcome.
		cancelProDialog();
		switch (what) {
		case REQUEST_CODE_1:
			try {
				PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
				// Result code 0 is the only value treated as success; any other code goes to the
				// error handler.
				if (packet.getResultCode() == 0) {
					// Both ids are stored through UserMrg, along with auto login, before the
					// result screen is opened.
					String sessionId = packet.optString("sessionID");
					String sessionMemberID = packet.optString("sessionMemberID");
					UserMrg.setMemberSessionId(getApplicationContext(),
							sessionMemberID);
					UserMrg.setSessionId(getApplicationContext(),
							sessionId);
					UserMrg.setAutoLogin(getApplicationContext(), true);
					// In test mode the same ids are stored a second time under the test data keys.
					if (ParamsConfig.IS_TEST_DATA) {
						UserMrg.setTestData(getApplicationContext(), true);
						UserMrg.setTestDataSessionId(getApplicationContext(),
								sessionId);
						UserMrg.setTestDataMemberId(getApplicationContext(),
								sessionMemberID);
					}

					// If the packet has no body object, optJSONObject returns null and the next
					// line throws, which the catch below handles.
					JSONObject body = packet.optJSONObject("body");
					mInfo.diabetes_plan = body.optString("diabetes_plan");
					mInfo.score_describe = body.optString("score_describe");
					// optInt gives 0 when score is missing, and optString gives an empty string
					// for missing text fields.
					mInfo.score = body.optInt("score");
					mInfo.testMsg = body.optString("testMsg");
					// The same mInfo, now also holding the score fields, is handed to the result
					// screen.
					toFragment(FirstResultFragment.newInstance(mInfo), false,
							true);
				} else {
					// A nonzero result code is passed whole to the shared error handler.
					PrivanoHttpErrorControl.parseError(getActivity(), packet);
				}
			} catch (Exception e) {
				// Any parse or read error is only printed; the user stays on the last question
				// with the dialog already closed.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		// Network failures close the dialog and pass only the numeric error code to the shared
		// handler.
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

}
