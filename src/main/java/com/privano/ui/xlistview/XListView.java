/*
 * A ListView with a header row and a load-more footer. The footer is hidden until
 * setPullLoadEnable(true). After that, a footer click, or scrolling that stops with the last row
 * visible, calls startLoadMore. That call notifies the listener once and shows progress; further
 * loads stay blocked until the caller calls stopLoadMore.
 */
package com.privano.ui.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.R;

/**
 * 可加载更多的列表：列表头一行（下拉刷新区，关闭时不显示），列表尾“查看更多”，点击或滑到底部时加载下一页。
 * 列表头占第 0 行，点击位置需减 1 才是数据的下标。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private View mHeaderContent;
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;
	private boolean mPullLoading;
	private boolean mEnablePullLoad;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		View header = View.inflate(context, R.layout.privano_xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		// The header is added as not selectable, but it still takes position 0.
		addHeaderView(header, null, false);
		View footer = View.inflate(context, R.layout.privano_xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// Load-more is off until the caller enables it.
		setPullLoadEnable(false);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
				// getCount includes the header and footer, so this fires when the footer row is in
				// view after scrolling stops.
				if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(android.widget.AbsListView view, int first, int visible, int total) {
			}
		});
	}

	public void setPullRefreshEnable(boolean enable) {
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void stopLoadMore() {
		mPullLoading = false;
		// The caller must call this after each load finishes, or startLoadMore stays blocked.
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// A load already in progress, a disabled footer or a missing listener all turn the call
		// into a no-op, so a click plus a scroll stop still gives one onLoadMore.
		if (!mEnablePullLoad || mPullLoading || mListener == null) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		mListener.onLoadMore();
	}
}
