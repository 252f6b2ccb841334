/*
 * Shows one level of a health-knowledge directory loaded from the server. onCreateView sets the
 * title from the parent entry, wires the list to the adapter, then posts the parent id. onSuccess
 * rebuilds listItems from body.list and refreshes the adapter. Tapping an entry whose hasNode is
 * exactly "true" opens a new instance of this fragment with that entry as its parent; any other
 * entry opens its url in WebFragment. A fresh newInstance() has no parent, so it shows the root.
 */
package com.privano.gxy.book;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.BookIndex;
import com.privano.gxy.more.WebFragment;
import com.privano.tool.UrlMrg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 健康知识：目录（hasNode 为 "true" 的条目还有下级目录），文章在 WebFragment 中打开
 */
public class BookIndexRootFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnHttpListener {

	/** 上级目录，null 为根目录 */
	private BookIndex mParent;
	/**
	 * Backs both the adapter and onItemClick, so a list position is always an index into this
	 * list.
	 */
	private ArrayList<BookIndex> listItems = new ArrayList<BookIndex>();
	private BookAdapter mAdapter;

	public static BookIndexRootFragment newInstance() {
		BookIndexRootFragment fragment = new BookIndexRootFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_book_index, container, false);
		// The title and the request in requestBookList both read mParent, so it must be set before
		// the view is created; onItemClick sets it before calling toFragment.
		setTitle(mParent == null ? "健康知识" : mParent.title);
		ListView listView = (ListView) findViewById(R.id.lv_directory);
		mAdapter = new BookAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		requestBookList();
		return mRoot;
	}

	private void requestBookList() {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.BOOK_LIST);
		// The root level is requested with parentId "0".
		http.setPostValueForKey("parentId", mParent == null ? "0" : mParent.id);
		// The what code 1 comes back to onSuccess and onFailure, which do not check it.
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BookIndex item = listItems.get(position);
		// Only the exact string "true" counts. An empty hasNode, which is what optString gives
		// when the field is missing, opens the entry as an article.
		if ("true".equals(item.hasNode)) {
			BookIndexRootFragment frag = newInstance();
			frag.mParent = item;
			toFragment(frag, true, true);
		} else {
			toFragment(WebFragment.newInstance(item.title, item.url), true, true);
		}
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				// A missing "body" or "list" throws and lands in the catch below, which only
				// prints the stack trace and leaves the previous entries showing.
				JSONArray array = packet.getJSONObject("body").getJSONArray("list");
				// The list is cleared before parsing so a repeated response does not duplicate
				// entries; an empty array gives an empty list.
				listItems.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					BookIndex info = new BookIndex();
					// optString returns "" for absent fields, so parsed entries never hold null
					// strings.
					info.id = obj.optString("id");
					info.title = obj.optString("title");
					info.url = obj.optString("url");
					info.imgUrl = obj.optString("imgUrl");
					info.hasNode = obj.optString("hasNode");
					info.digest = obj.optString("digest");
					info.parentId = obj.optString("parentId");
					listItems.add(info);
				}
				mAdapter.notifyDataSetChanged();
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

	class BookAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public BookIndex getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a row is inflated only when no convertView is passed in, and both
			// text fields are always overwritten after that.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.item_book_index, null);
			}
			BookIndex info = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(info.title);
			((TextView) convertView.findViewById(R.id.tv_decs)).setText(info.digest);
			return convertView;
		}
	}
}
