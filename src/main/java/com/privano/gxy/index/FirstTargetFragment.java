/*
 * Lets the user pick a goal score from 0 to 100 by scrolling a horizontal ruler, then either
 * continues the first-launch flow or sends the goal to the server. init wires the views and calls
 * showChooseScore, which draws the ruler labels and scrolls to the starting score. Every scroll
 * then runs onScrollChanged, which turns the scroll offset back into mScore, turns the dial, swaps
 * the figure icon and stores the score in mInfo.goal. Pressing next reads that stored goal, and
 * the server reply returns through onSuccess with flag 2.
 */
package com.privano.gxy.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.MemberInfo;
import com.privano.gxy.more.WebFragment;
import com.privano.gxy.widget.OnScrollChangedListener;
import com.privano.gxy.widget.RotateImageView;
import com.privano.gxy.widget.RuleHorizontalScrollView;
import com.privano.tool.UITool;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import org.chenai.util.Util;

/**
 * 设置目标
 */
@SuppressLint("ValidFragment")
public class FirstTargetFragment extends BaseFragment implements OnHttpListener,
		OnScrollChangedListener, View.OnClickListener {

	private RuleHorizontalScrollView mRuleHorizontalScrollView;
	private TextView tvScore, tvTitle;
	/**
	 * Starting score that showChooseScore scrolls to; after that, each scroll overwrites it with
	 * the score under the ruler's centre.
	 */
	private int mScore = 80; // 当前分数
	private RotateImageView ivTarget;
	private Button btnNext;
	private ImageView ivIcon;
	/**
	 * Resource id of the icon now shown; it starts at 0, so the first scroll always sets an image,
	 * and later scrolls reload it only when the score enters another band.
	 */
	private int iconResid_current;
	private MemberInfo mInfo;
	private boolean isLauncher;

	/**
	 * The no-arg constructor lets the system recreate the fragment; mInfo and isLauncher then come
	 * back from the arguments that newInstance sets.
	 */
	public FirstTargetFragment() {
	}

	public FirstTargetFragment(MemberInfo mInfo, boolean isLauncher) {
		this.mInfo = mInfo;
		this.isLauncher = isLauncher;
	}

	public void setTargetScore(int score) {
		mScore = score;
	}

	/**
	 * Build the fragment through here, because onCreateView reads mInfo and isLauncher back from
	 * these arguments and would fail without them.
	 */
	public static FirstTargetFragment newInstance(MemberInfo mInfo,
			boolean isLauncher) {
		FirstTargetFragment fragment = new FirstTargetFragment(mInfo,
				isLauncher);
		Bundle args = new Bundle();
		args.putSerializable("mInfo", mInfo);
		// onCreateView reads this key with the same spelling, so both must change together.
		args.putBoolean("isLuancher", isLauncher);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInfo = (MemberInfo) getArguments().getSerializable("mInfo");
		isLauncher = getArguments().getBoolean("isLuancher");
		mRoot = inflater.inflate(R.layout.fragment_first_target, container,
				false);
		getTitleBar().setVisibility(View.GONE);
		init();
		return mRoot;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * The ruler spans 30 steps of 10 points each, tick i standing for score i*10-30, so score s
	 * sits (s+30)*cel pixels from the ruler's left edge, cel being pixels per point.
	 */
	public void showChooseScore() {
		mRuleHorizontalScrollView.setEnabled(true);
		if (!isLauncher) {
			btnNext.setText("完成");
		}
		btnNext.setVisibility(View.VISIBLE);
		ivIcon = (ImageView) findViewById(R.id.iv_man);
		View vRule = findViewById(R.id.v_rule2);
		int width = UITool.getViewWidth(vRule);
		// Example: a 3000 px ruler gives cel = 3000/30/10 = 10 px per point.
		final double cel = width / 30d / 10;
		System.out.println("===============" + width +"==============="+cel);
		ImageView iv = (ImageView) findViewById(R.id.v_rule3);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mRuleHorizontalScrollView.setLayerType(View.LAYER_TYPE_SOFTWARE,
					null);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bitmap);
		cv.save(Canvas.ALL_SAVE_FLAG);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);// 创建画笔
		paint.setColor(getResources().getColor(R.color.text_defualt));
		paint.setAntiAlias(true);// 抗锯齿
		paint.setStrokeWidth(2f);
		paint.setTextSize(28);
		for (int i = 0; i < 30; i++) {
			// Each label starts 15 px left of its tick; with cel 10, tick 11 (score 80) is drawn
			// at x = 1085.
			float x = (float) (i * cel * 10 - 15);
			int score = i * 10 - 30;
			// Only ticks 3 to 13 get labels, so the first three and last sixteen steps stay blank
			// as padding on either side.
			if (score >= 0 && score <= 100)
				cv.drawText(score + "", x, 28, paint);
		}
		iv.setImageBitmap(bitmap);
		// The score is read at half of this 260 dp width, the same width used in scrollToScore and
		// onScrollChanged.
		final int pwidth = Util.dip2px(getApplicationContext(), 260);
		// The first scroll is posted to run 200 ms later on the main thread rather than at once.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// With cel 10, mScore 80 and 260 dp being 520 px, this scrolls to ceil(1100 - 260)
				// = 840, putting score 80 under the centre.
				mRuleHorizontalScrollView.scrollTo((int) (Math.ceil(cel
						* (mScore + 30) - pwidth / 2)), 0);
			}
		}, 200);
	}

	public void scrollToScore(int score) {
		View vRule = findViewById(R.id.v_rule2);
		final double cel = vRule.getWidth() / 30d / 10;
		int pwidth = Util.dip2px(getApplicationContext(), 260);
		mRuleHorizontalScrollView.smoothScrollTo(
				(int) (Math.ceil((score + 30) * cel - pwidth / 2)), 0);
	}

	private void init() {
		findViewById(R.id.btn_help).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		// Any relative code other than CBYBRGX001 gets a message naming that relative; a null
		// mInfo or that code gets the self-directed message.
		tvTitle.setText(mInfo != null && !"CBYBRGX001".equals(mInfo.relative) ? ("给你的" + mInfo.getRelativeChinese()
				+ "一些鼓励和支持，\n指导你的" + mInfo.getRelativeChinese()
				+ "下一个决心，\n你选择的分值有多高，\n你的决心就有多大，\n让我们一起成为抗压斗士吧！")
				: "你选择的分值有多高，\n决心就有多大，\n让我们下定决心成为降压斗士吧！");
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);

		tvScore = (TextView) findViewById(R.id.tv_score);
		mRuleHorizontalScrollView = (RuleHorizontalScrollView) findViewById(R.id.v_scroll2);
		mRuleHorizontalScrollView.setOnScrollChangedListener(this);
		ivTarget = (RotateImageView) findViewById(R.id.iv_target);
		// showChooseScore uses the views found above, so this call must stay last.
		showChooseScore();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:// 设定目标
			// On first launch the goal stays in mInfo.goal and goes on to the photo step instead
			// of being sent now.
			if (isLauncher) {
				toFragment(FirstIconPhotoFragment.newInstance(mInfo, true),
						true, true);
			} else {
				requestSubmitGoal();
			}
			break;
		case R.id.btn_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.btn_help:// 帮助说明
			getTitleBar().setVisibility(View.VISIBLE);
			// Needs a non-null mInfo for its score description.
			toFragment(WebFragment.newInstance("目标及分数构成",
					mInfo.score_describe), true, true);
			break;
		}
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		int pwidth = Util.dip2px(getApplicationContext(), 260);
		View vRule = findViewById(R.id.v_rule2);
		double cel = vRule.getWidth() / 30d / 10;
		// Reverses the scroll mapping: with cel 10 and a 520 px width, scrollX 840 gives
		// rint(1100/10) - 30 = 80.
		mScore = (int) (Math.rint((mRuleHorizontalScrollView.getScrollX() + pwidth / 2d)
				/ cel) - 30);
		tvScore.setText(mScore + "");
		tvScore.invalidate();
		int iconResid;
		// The dial turns 0.9 degrees per point below 60 (0 to 53.1), 3.6 per point from 60 to 79
		// (54 to 122.4), and runs from 126 at 80 up to 180 at 100.
		if (mScore < 60) {
			ivTarget.setAngle(mScore / 2f * 1.8f);
			iconResid = R.drawable.icon_man03;
		} else if (mScore > 79) {// 超过80分,每分2.7度
			ivTarget.setAngle(90 + 36 + (mScore - 80) * 1.5f * 1.8f);
			iconResid = R.drawable.icon_man02;
		} else {
			ivTarget.setAngle(90 - 36 + (mScore - 60) * 2 * 1.8f);
			iconResid = R.drawable.icon_man01;
		}
		if (iconResid_current != iconResid) {
			ivIcon.setImageResource(iconResid);
			iconResid_current = iconResid;
		}
		// Scores past either end are pulled back by a smooth scroll, whose own scroll callbacks
		// bring mScore back inside 0 to 100.
		if (mScore < 0) {
			scrollToScore(0);
		} else if (mScore > 100) {
			scrollToScore(100);
		}
		// The goal is written on every scroll, and this is the value that next submits or hands
		// on.
		mInfo.goal = mScore;
	}

	/**
	 * Only flag 2, the goal submission, is handled; other flags just close the dialog.
	 */
	@Override
	public void onSuccess(int flag, byte[] responseBody, boolean isCache) {
		cancelProDialog();
		switch (flag) {
		case 2:
			try {
				parseSubmitGoal(responseBody);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onFailure(int flag, int error) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), error);
	}

	private void requestSubmitGoal() {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
				UrlMrg.MEMBER_SET_GOAL);
		http.setPostValueForKey("goal", mInfo.goal + "");
		// Flag 2 routes the reply to parseSubmitGoal in onSuccess.
		http.setOnHttpListener(2, this);
		http.startAsynchronous();
	}

	/**
	 * A result code of 0 clears the cached index response so it is not served from cache, then
	 * asks the host, which must be a MainActivity, to show the index; any other code goes to the
	 * shared error handler.
	 */
	private final void parseSubmitGoal(byte[] responseBody) {
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(responseBody);
			if (packet.getResultCode() == 0) {
				PrivanoHttp.clearCache(getApplicationContext(),
						UserMrg.getCacheKey(UrlMrg.INDEX));
				((MainActivity) getActivity()).toIndexFragment();
			}else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}
	}
}
