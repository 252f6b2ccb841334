/*
 * Builds a horizontally scrolling row of tabs, one per TendencyInputModel handed in through
 * setTabs, inside a TitleTabLayout. setTabs must be called before the view is created, or no tabs
 * are built. The starting tab comes from the "index" argument. TitleTabLayout reports each
 * selection to onItemClick, which restyles the old and new tabs, scrolls the new one into view and
 * forwards real clicks to the CanTitleSeleteable set through setMain. The add button calls
 * onLoadMore on that same object.
 */
package com.privano.gxy.tendency;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.CanTitleSeleteable;
import com.privano.gxy.R;
import com.privano.gxy.model.TendencyInputModel;
import com.privano.gxy.widget.OnItemClickListener;
import com.privano.gxy.widget.TitleTabLayout;

import java.util.ArrayList;

import org.chenai.util.Util;

/**
* 添加数据标题头
*/
public class TendencyAddDataTitleBarFragment extends BaseFragment implements View.OnClickListener, OnItemClickListener {

	private TitleTabLayout layoutTab;
	private ArrayList<TendencyInputModel> inputModels;// 需要显示的数据
	private CanTitleSeleteable main;
	private HorizontalScrollView scrollBar;
	private int curIndex;// 当前选中的项目

	public static TendencyAddDataTitleBarFragment newInstance(int index) {
		TendencyAddDataTitleBarFragment fragment = new TendencyAddDataTitleBarFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_tendency_add_title_bar, container, false);
		init();
		return mRoot;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void init() {
		// getArguments is non-null only when the fragment is made through newInstance.
		curIndex = getArguments().getInt("index", 0);
		View btnMore = findViewById(R.id.btn_add);
		btnMore.setOnClickListener(this);// 加载更多

		layoutTab = (TitleTabLayout) findViewById(R.id.layout_title_tab);
		scrollBar = (HorizontalScrollView) findViewById(R.id.scroll_bar);

		scrollBar.setHorizontalScrollBarEnabled(false);
		scrollBar.setHorizontalFadingEdgeEnabled(true);

		layoutTab.setOnItemClickListener(this);
		// Clears tabs left over from an earlier view, so a recreated view does not show
		// duplicates.
		layoutTab.removeAllViews();

		// 每屏显示三个标签
		int tabWidth = (Util.getScreenWidth(getApplicationContext()) - Util.dipToPx(getApplicationContext(), 30)) / 3;

		if (inputModels != null) {
			for (TendencyInputModel input : inputModels) {
				TextView tv = new TextView(getApplicationContext());
				tv.setGravity(Gravity.CENTER);
				tv.setText(input.label);
				tv.setSingleLine();
				// For example, a six-character label is cut to its first four characters plus
				// "...". A label of exactly five characters is shown whole.
				if (input.label.length() > 5) {
					int maxLength = 4;
					String label = input.label.substring(0, maxLength).concat("...");
					tv.setText(label);
					tv.setTextSize(18);
				} else {
					tv.setTextSize(18);
					tv.setText(input.label);
				}

				layoutTab.addView(tv, tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			// Called after every tab has been added.
			layoutTab.initTabLayout();
			// 选中当前项目
			if (!inputModels.isEmpty()) {
				// curIndex is not checked against the tab count.
				setSelect(curIndex);
			}

		}

	}

	public void setTabs(ArrayList<TendencyInputModel> inputModels) {
		this.inputModels = inputModels;
	}

	public void setSelect(int index) {
		// Before onCreateView, layoutTab is null and the call is ignored.
		if (layoutTab != null) {
			layoutTab.setSelect(index);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_add:
			// main must already be set through setMain, or this throws a NullPointerException.
			main.onLoadMore();
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(ViewGroup fatherView, View v, int position, int oldPosition, boolean fromClick) {
		TextView tv = (TextView) v;
		// oldPosition must be the index of an existing child, or oldTv is null and the next line
		// throws.
		TextView oldTv = (TextView) fatherView.getChildAt(oldPosition);

		oldTv.setTextColor(getResources().getColor(R.color.text_defualt));
		oldTv.setBackgroundResource(0);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundResource(R.drawable.tendency_add_data_tab);
		int w = v.getMeasuredWidth();
		// This assumes all tabs share the clicked tab's width. With 330-pixel tabs, position 2
		// scrolls to x = 660, which puts that tab at the left edge.
		int x = w * position;
		scrollBar.setSmoothScrollingEnabled(true);
		scrollBar.scrollTo(x, 0);
		curIndex = position;
		// Selections not flagged as clicks only restyle and scroll, so main hears only of user
		// choices.
		if (fromClick) {
			main.onSelect(position);
		}
	}

	/**
	 * 设置标题头点击事件的实现类
	 * 
	 * @param main
	 */
	public void setMain(CanTitleSeleteable main) {
		this.main = main;
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

}
