/*
 * Lists text entries supplied by the server and opens the full text of a tapped one. onCreateView
 * wires an adapter over listItems and starts a single request. onSuccess refills listItems from
 * the response's body.list and notifies the adapter; onItemClick hands the stored title and
 * content to a TextFragment. The progress dialog shown before the request is cancelled on both
 * success and failure.
 */
package com.privano.gxy.more;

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
import com.privano.tool.UrlMrg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更多：服务器提供的说明文字（/info/textInfo），点击查看全文
 */
public class MoreFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnHttpListener {

	/**
	 * Each entry is {title, content} taken from one body.list object; the list shows element 0 and
	 * a tap passes both. It stays empty until the request succeeds.
	 */
	private ArrayList<String[]> listItems = new ArrayList<String[]>();
	private BaseAdapter mAdapter;

	public static MoreFragment newInstance() {
		MoreFragment fragment = new MoreFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_more, container, false);
		setTitle("更多");
		ListView listView = (ListView) findViewById(R.id.list_view);
		mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return listItems.size();
			}

			@Override
			public String[] getItem(int position) {
				return listItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row the ListView offers back is reused; only missing rows are inflated.
				if (convertView == null) {
					convertView = View.inflate(getApplicationContext(), R.layout.item_tool, null);
				}
				((TextView) convertView.findViewById(R.id.tv_text)).setText(getItem(position)[0]);
				return convertView;
			}
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.MORE_TEXT_INFO);
		// onSuccess never checks request code 1, because this fragment sends only this one
		// request.
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
		return mRoot;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextFragment frag = TextFragment.newInstance();
		frag.setContent(listItems.get(position)[0], listItems.get(position)[1]);
		toFragment(frag, true, true);
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				JSONArray array = packet.getJSONObject("body").getJSONArray("list");
				// The list is cleared only after a result code of 0, so a failed response keeps
				// the current rows. A missing title or content field becomes an empty string
				// through optString.
				listItems.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					listItems.add(new String[] { obj.optString("title"), obj.optString("content") });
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
		// Returning false means this fragment takes no action of its own on back, unlike
		// WebFragment, which returns true after stepping back in its page history.
		return false;
	}
}
