/*
 * Runs a questionnaire one question per page. onCreateView hides the root and requests the
 * questions for questionType, and the first one shows once they arrive. Each answer lives in its
 * QuestionInfo.realValue, written by the text watcher or by item taps, so paging back and forth
 * keeps it. On the last question, next starts two more requests sharing onSuccess: WHAT_CHECK
 * sends the answers and, once accepted, at once fires WHAT_COMMIT, whose response replaces this
 * page with the new report.
 */
package com.privano.gxy.assess;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.QuestionInfo;
import com.privano.gxy.model.QuestionItemInfo;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;

import java.util.ArrayList;

import org.chenai.util.Util;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评估问卷：按问卷类型（1未患高血压，2患高血压）加载题目，一页一题；必答题未答不能进入下一题，选答题可跳过。
 * 答完后由服务端检查并算分，再提交，随后显示本次的评估报告。
 */
public class AssessQuestionFragment extends BaseFragment implements View.OnClickListener, OnHttpListener {
	/**
	 * Tags that match each request to its branch in onSuccess.
	 */
	private static final int WHAT_LIST = 1, WHAT_CHECK = 2, WHAT_COMMIT = 3;

	/**
	 * Must be set through setQuestionType before the view is created, since requestQuestions posts
	 * it at once; unset, it is 0.
	 */
	private int questionType;
	private final ArrayList<QuestionInfo> questions = new ArrayList<QuestionInfo>();
	/**
	 * Position of the question on screen; only showQuestion changes it.
	 */
	private int index;
	private LinearLayout layoutContent;
	private TextView btnNext;
	private View btnPre, btnJump;

	public static AssessQuestionFragment newInstance() {
		return new AssessQuestionFragment();
	}

	/** 问卷类型：1未患高血压，2患高血压 */
	public void setQuestionType(int type) {
		questionType = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_assess_question, container, false);
		setTitle("健康评估");
		layoutContent = (LinearLayout) findViewById(R.id.layout_content);
		btnPre = findViewById(R.id.btn_pre);
		btnNext = (TextView) findViewById(R.id.btn_next);
		btnJump = findViewById(R.id.btn_jump);
		btnPre.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnJump.setOnClickListener(this);
		// Stays hidden until the questions arrive, so the buttons cannot act on an empty list.
		mRoot.setVisibility(View.GONE);
		requestQuestions();
		return mRoot;
	}

	private void requestQuestions() {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.ASSESS_QUESTION_LIST);
		http.setPostValueForKey("quesType", String.valueOf(questionType));
		http.setOnHttpListener(WHAT_LIST, this);
		http.startAsynchronous();
	}

	/**
	 * Only answered questions are included. Example: q1 answered with item a and q2 skipped give
	 * one entry, with qid q1 and value a.
	 */
	private String answers() throws Exception {
		JSONArray array = new JSONArray();
		for (QuestionInfo q : questions) {
			if (!TextUtils.isEmpty(q.realValue)) {
				array.put(new JSONObject().put("qid", q.qid).put("value", q.realValue));
			}
		}
		return array.toString();
	}

	/** 服务端检查答案并算分；通过后提交 */
	private void requestCheck() throws Exception {
		// Check and commit post the same quesType and answers, each rebuilt from questions when
		// sent.
		showProDialog("正在计算评估结果...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.ASSESS_QUESTION_CHECK_SUBMIT);
		http.setPostValueForKey("quesType", String.valueOf(questionType));
		http.setPostValueForKey("answers", answers());
		http.setOnHttpListener(WHAT_CHECK, this);
		http.startAsynchronous();
	}

	private void requestCommit() throws Exception {
		showProDialog("正在提交...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.ASSESS_QUESTION_SUBMIT);
		http.setPostValueForKey("quesType", String.valueOf(questionType));
		http.setPostValueForKey("answers", answers());
		http.setOnHttpListener(WHAT_COMMIT, this);
		http.startAsynchronous();
	}

	/**
	 * Rebuilds questions from the list payload, and a question without items gets an empty
	 * itemList. If the list is empty, showQuestion(0) throws and onSuccess shows the generic
	 * error.
	 */
	private void parseQuestions(JSONArray array) throws Exception {
		questions.clear();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			QuestionInfo q = new QuestionInfo();
			q.qid = obj.optString("qid");
			q.con = obj.optString("con");
			q.help = obj.optString("help");
			// Only isNeed equal to 1 makes a question required; a missing or other value makes it
			// optional.
			q.isNeed = obj.optInt("isNeed") == 1;
			q.showSeq = obj.optInt("showSeq");
			q.quesType = obj.optInt("quesType");
			q.itemType = obj.optInt("itemType");
			q.itemList = new ArrayList<QuestionItemInfo>();
			JSONArray items = obj.optJSONArray("items");
			for (int j = 0; items != null && j < items.length(); j++) {
				JSONObject it = items.getJSONObject(j);
				QuestionItemInfo item = new QuestionItemInfo();
				// Each item keeps its question's id.
				item.qid = q.qid;
				item.itemId = it.optString("itemId");
				item.item = it.optString("item");
				item.value = it.optString("value");
				q.itemList.add(item);
			}
			questions.add(q);
		}
		mRoot.setVisibility(View.VISIBLE);
		showQuestion(0);
	}

	/**
	 * Rebuilds the whole content area from question i's saved realValue, so coming back to a page
	 * restores the typed text or the marked choices.
	 */
	private void showQuestion(int i) {
		index = i;
		final QuestionInfo q = questions.get(i);
		layoutContent.removeAllViews();
		// quesType 1 is free text; every other value uses the selectable item layout.
		View view = View.inflate(getActivity(), q.quesType == 1 ? R.layout.item_quetion_input : R.layout.item_quetion_select, null);
		((TextView) view.findViewById(R.id.tv_qestion_name)).setText((i + 1) + "、" + q.con);
		((TextView) view.findViewById(R.id.tv_qestion_decs)).setText(String.format("第%d/%d题%s", i + 1, questions.size(), q.isNeed ? "（必答）" : "（选答）"));
		TextView tvHelp = (TextView) view.findViewById(R.id.tv_qestion_help);
		tvHelp.setVisibility(TextUtils.isEmpty(q.help) ? View.GONE : View.VISIBLE);
		tvHelp.setText(q.help);
		if (q.quesType == 1) {
			// The watcher is added after setText, so restoring the saved value does not trigger
			// it; every later edit stores the trimmed text.
			EditText edt = (EditText) view.findViewById(R.id.btn_set_value);
			edt.setText(q.realValue);
			edt.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					q.realValue = s.toString().trim();
				}
			});
		} else {
			final LinearLayout layoutItems = (LinearLayout) view.findViewById(R.id.layout_items);
			int pad = Util.dip2px(getApplicationContext(), 12);
			for (final QuestionItemInfo item : q.itemList) {
				TextView tv = new TextView(getActivity());
				tv.setText(item.item);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				tv.setPadding(pad, pad, pad, pad);
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// quesType 3 allows several choices, toggled in a comma list; other select
						// types keep only the last tapped itemId.
						q.realValue = q.quesType == 3 ? toggle(q.realValue, item.itemId) : item.itemId;
						markItems(layoutItems, q);
					}
				});
				layoutItems.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// Marks the saved choice before the page appears.
			markItems(layoutItems, q);
		}
		layoutContent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		btnPre.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
		btnJump.setVisibility(q.isNeed ? View.GONE : View.VISIBLE);
		// On the last question the button reads submit, and toNext turns it into the check
		// request.
		btnNext.setText(i == questions.size() - 1 ? "提交" : "下一题");
	}

	/** 多选：逗号连起的选项id中加入或去掉一项 */
	private static String toggle(String value, String itemId) {
		// Example: value a,b with itemId b gives a; with itemId c it gives a,b,c; an empty value
		// with itemId a gives a.
		ArrayList<String> ids = new ArrayList<String>();
		if (!TextUtils.isEmpty(value)) {
			for (String id : value.split(",")) {
				ids.add(id);
			}
		}
		if (!ids.remove(itemId)) {
			ids.add(itemId);
		}
		return TextUtils.join(",", ids);
	}

	private static void markItems(LinearLayout layoutItems, QuestionInfo q) {
		// Commas around the value make ids match only as whole entries: for realValue 1,12 the
		// text is ,1,12, so id 2 is not found while 12 is.
		String value = "," + (q.realValue == null ? "" : q.realValue) + ",";
		// Child views follow the order of itemList, as showQuestion added them.
		for (int j = 0; j < layoutItems.getChildCount(); j++) {
			boolean checked = value.contains("," + q.itemList.get(j).itemId + ",");
			TextView tv = (TextView) layoutItems.getChildAt(j);
			tv.setSelected(checked);
			tv.setBackgroundColor(checked ? Color.rgb(0x2e, 0x9d, 0x5b) : Color.TRANSPARENT);
			tv.setTextColor(checked ? Color.WHITE : Color.rgb(0x33, 0x33, 0x33));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			if (index > 0) {
				showQuestion(index - 1);
			}
			break;
		case R.id.btn_jump:
			// Skipping clears any earlier answer, so answers() leaves this question out.
			questions.get(index).realValue = null;
			toNext();
			break;
		case R.id.btn_next:
			QuestionInfo q = questions.get(index);
			// Optional questions may go on unanswered; their empty value is also left out of
			// answers().
			if (q.isNeed && TextUtils.isEmpty(q.realValue)) {
				showToast("本题为必答题，请先回答！");
				return;
			}
			toNext();
			break;
		}
	}

	private void toNext() {
		if (index < questions.size() - 1) {
			showQuestion(index + 1);
		} else {
			try {
				requestCheck();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() != 0) {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				return;
			}
			JSONObject body = packet.getJSONObject("body");
			switch (what) {
			case WHAT_LIST:
				parseQuestions(body.getJSONArray("list"));
				break;
			case WHAT_CHECK:
				// Nothing from the check body is used; a zero result code is enough to start the
				// commit.
				requestCommit();
				break;
			case WHAT_COMMIT:
				// 有新的评估报告（成员中心显示角标）
				ParamsConfig.setReportNew(getApplicationContext(), true);
				AssessListFragment frag = AssessListFragment.newInstance();
				// If the response lacks iid this is an empty string, and the report page then
				// loads the list instead.
				frag.setReportId(body.optString("iid"));
				// This page is popped before the report is pushed, so back from the report skips
				// the finished questionnaire; both steps run in order.
				FragmentMrg.toBack(this);
				toFragment(frag, true, true);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}
}
