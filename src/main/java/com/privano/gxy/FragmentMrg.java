/*
 * Swaps the page in the activity's middle container and handles going back. toFragment replaces
 * the container content, either pushing it onto the back stack or first clearing the stack so the
 * new page becomes the root. onKeyBack lets the visible BaseFragment consume the key before the
 * stack is popped. The container is chosen by which id the activity's layout contains.
 */
package com.privano.gxy;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * 中间页面的切换与返回
 * 
 * 中间容器：MainActivity 为 R.id.frame_center（布局 frame_center），BaseFragmentActivity 为 R.id.content（布局 act_fragment_frame）。
 */
public class FragmentMrg {

	/**
	 * frame_center is checked first; any activity without it is taken to host R.id.content.
	 */
	private static int getContainerId(FragmentActivity act) {
		if (act.findViewById(R.id.frame_center) != null) {
			return R.id.frame_center;
		}
		return R.id.content;
	}

	/**
	 * 显示页面
	 * 
	 * @param canBack 能否返回：是则加入返回栈，否则作为根页面（清空返回栈）
	 * @param anim 是否使用推入动画
	 */
	public static void toFragment(FragmentActivity act, Fragment f, boolean canBack, boolean anim) {
		if (f == null) {
			return;
		}
		int id = getContainerId(act);
		FragmentManager fm = act.getSupportFragmentManager();
		if (!canBack && fm.getBackStackEntryCount() > 0 && f.getFragmentManager() == fm && !f.isAdded()) {
			// f 在返回栈里：退出整个返回栈即回到 f（再用 f 替换 f 会丢掉它的容器），立即退出后看是否已是当前页面
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			if (fm.findFragmentById(id) == f) {
				return;
			}
		} else if (!canBack && fm.getBackStackEntryCount() > 0) {
			// 根页面：先退出整个返回栈（与下面的切换一样异步，按顺序执行）
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (f.isAdded() && fm.findFragmentById(id) == f) {
			return;// 已是当前页面
		}
		// The four resources are the enter and exit animations for this switch, then those used
		// when the entry is popped.
		FragmentTransaction t = fm.beginTransaction();
		if (anim) {
			t.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in,
					R.anim.push_right_out);
		}
		t.replace(id, f);
		if (canBack) {
			t.addToBackStack(null);
		}
		// Allowing state loss lets the switch go through even after the activity has saved its
		// state.
		t.commitAllowingStateLoss();
	}

	/**
	 * 返回键：先由当前页面处理，否则退出返回栈
	 * 
	 * @return false 表示没有处理，由调用者处理
	 */
	public static boolean onKeyBack(FragmentActivity act) {
		FragmentManager fm = act.getSupportFragmentManager();
		Fragment top = fm.findFragmentById(getContainerId(act));
		// The page consumes the key only if it is a BaseFragment that is still added and its
		// onBackPress returns true.
		if (top instanceof BaseFragment && top.isAdded() && ((BaseFragment) top).onBackPress()) {
			return true;
		}
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return true;
		}
		return false;
	}

	/**
	 * 返回上一页面（异步）
	 */
	public static void toBack(Fragment f) {
		// getFragmentManager is null once f is no longer attached, and then nothing happens.
		FragmentManager fm = f.getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}
}
