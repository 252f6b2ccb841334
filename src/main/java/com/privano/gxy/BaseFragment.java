/*
 * Abstract base for the app's fragments that adds shared helpers on top of the support Fragment
 * lifecycle. It caches the application context in onCreate and reports page start and end to the
 * analytics agent in onResume and onPause. When attached, it tries to put a back button on the
 * host's title bar. The title, navigation and title-bar helpers all cast the host activity to
 * CommonActivity and forward to it, so every host must be one. Progress feedback comes in two
 * independent forms: an inline view with id pro found in the activity layout, and a lazily created
 * CustomProgressDialog kept in a field.
 */
package com.privano.gxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.common.CommonActivity;
import com.privano.gxy.dialog.CustomProgressDialog;
import com.privano.gxy.widget.TitleBarView;
import com.umeng.analytics.MobclickAgent;

import org.chenai.util.NetStatusManager;
import org.chenai.util.Util;

public abstract class BaseFragment extends Fragment{
	/**
	 * Application context set in onCreate; it outlives the activity, so the toasts and the network
	 * check use it.
	 */
	protected Context mContext;
	/**
	 * Never assigned here: subclasses must set it before findViewById is called, or that call
	 * throws NullPointerException.
	 */
	protected View mRoot;
	/**
	 * Cached inline progress view; stays null if the activity layout has no view with id pro.
	 */
	private View pro;
	private CustomProgressDialog mProDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 mContext = getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// Any failure here, such as a host that is not a MainActivity, is printed and ignored,
			// so the fragment still attaches without a back button.
			getTitleBar().setLeftButton(0,R.drawable.top_menu_back, (MainActivity)activity);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		// Keyed by the runtime subclass name, so each concrete fragment is tracked as its own
		// page; it pairs with onPageEnd in onPause.
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		super.onPause();
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void onChoice(){}

	@Override
	public void onDetach() {
		super.onDetach();
	}


	/**
	 * 获得getApplicationContext()的Context
	 */
	protected Context getContext() {
		return mContext;
	}
	
	/**
	 * 获得getApplicationContext()的Context
	 */
	protected Context getApplicationContext() {
		return mContext;
	}
	
	/**                                          
	 * 关闭软键盘
	 */
	public void closeInputMethodManager(IBinder tokenId) {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(tokenId , 0);
	}
	
	/**
	 * 根據id查找view
	 * @param id
	 * @return
	 */
	public View findViewById(int id) {
		return mRoot.findViewById(id);
	}
	
	protected boolean checkNetWork() {
		boolean isConnected = true;
		// When offline it shows the dialog and returns false, so callers should stop on false. The
		// positive button opens network settings through dialogListener; the negative one only
		// closes the dialog.
		if (!NetStatusManager.isNetWorkStatus(getApplicationContext())) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setMessage("你当前没有可用网络，是否进入手动设置网络？").setTitle("提醒")
					.setPositiveButton("确定", dialogListener).setNegativeButton("取消", null);
			dialog.create().show();
			isConnected = false;
		}
		return isConnected;
	}
	
	public void showToast(String string) {
		Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();		
	}

	
	public void showToast(int stringId) {
		// getResources() needs an attached fragment, so a detached fragment drops the message
		// instead of throwing.
		if (isAdded()) {
			showToast(getResources().getString(stringId));
		}
	}
	
	private final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface d, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Util.goToSetNetwork(getActivity());
				break;
			}
			d.dismiss();
		}
	};
	
	/**
	 * 开始加载进度条
	 */
	protected void startPro() {
		// Looked up only while still null, so a missing view is searched for again on the next
		// call. stopPro never looks it up, so calling it first does nothing.
		if (pro == null) {
			pro = getActivity().findViewById(R.id.pro);
		}
		if (pro != null) {
			pro.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 加载进度条停止
	 */
	protected void stopPro() {
		if (pro != null) {
			pro.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * 加载自定义进度条是否显示
	 * 
	 * @return
	 */
	protected boolean isProShowing() {
		return mProDialog != null && mProDialog.isShowing();
	}

	protected void showProDialog(String str) {
		// One dialog is reused: repeated calls only change the message and never stack dialogs.
		if (mProDialog == null) {
			mProDialog = CustomProgressDialog.createDialog(getActivity());
			mProDialog.setCanceledOnTouchOutside(false);
		}
		mProDialog.setMessage(str);
		if (!mProDialog.isShowing()) {
			mProDialog.show();
		}

	}

	protected void cancelProDialog() {
		try {
			if (mProDialog != null) {
				mProDialog.dismiss();
				// Nulled so the next showProDialog builds a fresh dialog; exceptions from
				// dismissing are printed and swallowed.
				mProDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Throws ClassCastException if the host is not a CommonActivity; the same holds for all the
	 * title-bar and navigation helpers below.
	 */
	public final void setTitle(CharSequence title) {
		((CommonActivity) getActivity()).setTitle(title);
	}
	
	public final void toFragment(Fragment fragment,boolean isAddStack){
		((CommonActivity)getActivity()).toFragment(fragment,isAddStack);
	}
	
	public final void toFragment(Fragment fragment,boolean isAddStack,boolean useAnimation){
		((CommonActivity)getActivity()).toFragment(fragment,isAddStack,useAnimation);
	}
	
	public void hideRightButton() {
		((CommonActivity) getActivity()).getTitleBar().hideRightButton();
	}

	public void hideLeftButton() {
		((CommonActivity) getActivity()).getTitleBar().hideLeftButton();
	}
	
	public void setRightButton(String text, int resId, View.OnClickListener listener) {
		((CommonActivity) getActivity()).getTitleBar().setRightButton(text, resId, listener);
	}

	public void setRightButton(String title, View.OnClickListener listener) {
		((CommonActivity) getActivity()).getTitleBar().setRightButton(title, listener);
	}
	
	public void setLeftButton(String title, int resId, View.OnClickListener listener) {
		((CommonActivity) getActivity()).getTitleBar().setLeftButton(title, resId, listener);
		
	}
	
	public void setLeftButton(String title, View.OnClickListener listener) {
		((CommonActivity) getActivity()).getTitleBar().setLeftButton(title, listener);
	}
	
	public TitleBarView getTitleBar(){
		return ((CommonActivity) getActivity()).getTitleBar();
	}
	
	/**
	 * Returns false in every case here; subclasses override it to give their own answer.
	 */
	public boolean onBackPress(){
		return false;
	}
	


}
