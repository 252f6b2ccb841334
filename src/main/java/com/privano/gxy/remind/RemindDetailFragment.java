/*
 * Shows one task's descriptions, its period and state, and its reminder schedule, all from the
 * RecommondInfo passed to setTaskInfo before the view is built. Without one, the layout keeps its
 * own texts.
 */
package com.privano.gxy.remind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.model.RecommondInfo;

/**
 * One task of the task list, as RemindMainFragment holds it: what to do, its period and its
 * reminder.
 */
public class RemindDetailFragment extends BaseFragment {

	private RecommondInfo mInfo;

	public static RemindDetailFragment newInstance() {
		return new RemindDetailFragment();
	}

	public void setTaskInfo(RecommondInfo info) {
		mInfo = info;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_remind_detail, container, false);
		setTitle("任务详情");
		if (mInfo != null) {
			((TextView) findViewById(R.id.tv_content)).setText(mInfo.taskDesc);
			((TextView) findViewById(R.id.tv_content_1)).setText(mInfo.actionDesc);
			((TextView) findViewById(R.id.tv_task_count)).setText(String.format("任务时间：%s 至 %s", MyTaskCenterFragment.day(mInfo.startDt), MyTaskCenterFragment.day(mInfo.endDt))
					+ (mInfo.status == 3 ? "（已完成）" : mInfo.status == 4 ? "（已过期）" : ""));
			((TextView) findViewById(R.id.tv_help)).setText(mInfo.isRemind ? String.format("提醒：%s %s", rate(mInfo), mInfo.remindTime) : "不提醒");
		}
		return mRoot;
	}

	/**
	 * Rate type 1 is daily, 2 is weekly on rateValue, and 3 is every rateValue days, so type 3
	 * with value 2 gives "每2天". Any other type means the start day only.
	 */
	private static String rate(RecommondInfo info) {
		switch (info.rateType) {
		case 1:
			return "每天";
		case 2:
			return "每周" + info.rateValue;
		case 3:
			return "每" + info.rateValue + "天";
		default:
			return "开始当天";
		}
	}
}
