/*
 * Base for the food lookup pages. A subclass names the layout, list view, URL and row layout and
 * says how one food fills a row; this class does the rest. On creation it posts an empty name, and
 * the OK button posts the trimmed box text. Each successful reply replaces listItems, which the
 * adapter reads directly, and then notifies the list. Row taps do nothing unless a subclass
 * overrides onItemClick.
 */
package com.privano.gxy.tool;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.HeatInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按名称查询食物的页面（GI 查询与热量查询共用）：打开时列出全部，输入名称后查询
 */
public abstract class FoodSearchFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnHttpListener {

	/**
	 * Shared with subclasses: positions from onItemClick index this list, which is also the
	 * adapter's data.
	 */
	protected ArrayList<HeatInfo> listItems = new ArrayList<HeatInfo>();
	private BaseAdapter mAdapter;
	private EditText edtName;

	protected abstract String getTitle();

	protected abstract int getLayoutId();

	protected abstract int getListId();

	protected abstract String getUrl();

	/** 一行的布局 */
	protected abstract int getRowLayout();

	/** 把一种食物填进一行 */
	protected abstract void bindRow(View row, HeatInfo info);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(getLayoutId(), container, false);
		setTitle(getTitle());
		edtName = (EditText) findViewById(R.id.edt_value);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		ListView listView = (ListView) findViewById(getListId());
		// The adapter keeps no copy of its own; getCount and getItem read listItems live, so it
		// must be notified after each change.
		mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return listItems.size();
			}

			@Override
			public HeatInfo getItem(int position) {
				return listItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Rows are inflated once and then reused, so bindRow must overwrite every
					// field it shows.
					convertView = View.inflate(getApplicationContext(), getRowLayout(), null);
				}
				bindRow(convertView, getItem(position));
				return convertView;
			}
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		requestFoods("");
		return mRoot;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			// Hides the keyboard before searching; an empty box sends "", the same request as on
			// creation.
			closeInputMethodManager(edtName.getWindowToken());
			requestFoods(edtName.getText().toString().trim());
		}
	}

	/**
	 * The default ignores taps; HeatFragment overrides this to open the detail page.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	private void requestFoods(String name) {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), getUrl());
		// No cache is asked for here, so every search is a new request.
		http.setPostValueForKey("name", name);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				JSONArray array = packet.getJSONObject("body").getJSONArray("rows");
				// Cleared only on a zero result code, so a failed search leaves the previous
				// results on screen.
				listItems.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					HeatInfo info = new HeatInfo();
					info.name = obj.optString("name");
					info.gi = obj.optString("gi");
					info.attri = obj.optString("attri");
					info.cate = obj.optString("cate");
					info.imgUrl = obj.optString("imgUrl");
					info.url = obj.optString("url");
					listItems.add(info);
				}
				mAdapter.notifyDataSetChanged();
				// An empty result leaves the list cleared and tells the user that nothing matched.
				if (listItems.isEmpty()) {
					showToast("没有找到相关食物");
				}
			} else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

	@Override
	public boolean onBackPress() {
		return false;
	}
}
