/*
 * Shows one page in a WebView under a title and, when opened with a task id, tells the server that
 * task was read. mTitle, mUrl, mTaskId and isSliding are set before the view exists and are read
 * only in onCreateView, which also sets the side menu's touch mode for this page. A successful
 * read report drops the cached home data. Back presses walk the WebView history first.
 */
package com.privano.gxy.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.slidingmenu.lib.SlidingMenu;

/**
 * 网页：标题 + WebView。带任务id打开时（任务、推送），把该任务标记为已读
 */
public class WebFragment extends BaseFragment implements OnHttpListener {
	private String mTitle;
	private String mUrl;
	private String mTaskId;
	/**
	 * Read only in onCreateView, so calling setSliding after the view is built changes nothing
	 * until the view is rebuilt.
	 */
	private boolean isSliding;
	private WebView mWebView;

	public static WebFragment newInstance(String title, String url) {
		WebFragment fragment = new WebFragment();
		fragment.mTitle = title;
		fragment.mUrl = url;
		return fragment;
	}

	public void setTaskId(String taskId) {
		mTaskId = taskId;
	}

	/** true：此页可滑出侧边菜单 */
	public void setSliding(boolean sliding) {
		isSliding = sliding;
	}

	public String getUrl() {
		return mUrl;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(isSliding ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
		mRoot = inflater.inflate(R.layout.fragment_web, container, false);
		getTitleBar().setVisibility(View.VISIBLE);
		setTitle(mTitle == null ? "" : mTitle);
		final View pro = findViewById(R.id.pro_loading);
		mWebView = (WebView) findViewById(R.id.web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open in this same WebView; returning true keeps them from being handed to
				// another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The loading indicator hides when any page finishes, including pages reached by
				// following links.
				pro.setVisibility(View.GONE);
			}
		});
		if (!TextUtils.isEmpty(mUrl)) {
			mWebView.loadUrl(mUrl);
		} else {
			// With no URL, no page would ever finish loading, so the indicator is hidden at once.
			pro.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mTaskId)) {
			requestReadTask();
		}
		return mRoot;
	}

	private void requestReadTask() {
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.INDEX_TASK_LOOK);
		// The task id is sent as memberJobDetailId; code 1 is the only request this fragment
		// sends.
		http.setPostValueForKey("memberJobDetailId", mTaskId);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
	}

	@Override
	public boolean onBackPress() {
		// Returns true when it stepped back in the page history, and false when no history is
		// left.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		try {
			if (PrivanoPacket.fromJsonString(data).getResultCode() == 0) {
				// 已读状态变了，首页缓存作废
				PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.INDEX));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
	}
}
