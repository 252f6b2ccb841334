/*
 * Fetches a list of people, each with a hospital, department and position, and shows it under the
 * title 专家团队. Each time the view is created, the fragment sets up an image loader and the list,
 * then starts one asynchronous request tagged 1. loadFinished parses the body's list array into
 * DocInfo rows in listItems. The inner adapter binds those rows to item views and loads each photo
 * through FinalBitmap. The progress dialog opened before the request is closed in both the success
 * and the failure callback.
 */
package com.privano.gxy.ask;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.ImageDialogActivity;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.DocInfo;
import com.privano.http.KWHttpRequest;
import com.privano.tool.UrlMrg;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocListFragment extends BaseFragment implements View.OnClickListener,
		KWHttpRequest.KwHttpRequestListener, DialogInterface.OnClickListener {
	private ListView listView;
	private FinalBitmap mImgLoader;
	private ArrayList<DocInfo> listItems = new ArrayList<DocInfo>();
	private AskContentAdapter mAdapter;

	public static DocListFragment newInstance() {
		DocListFragment fragment = new DocListFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new loader is made on every view creation, and icon_head is shown both while a photo
		// loads and when it fails.
		mImgLoader = MainActivity.createImgLoader(getApplicationContext());
		mImgLoader.configLoadingImage(R.drawable.icon_head);
		mImgLoader.configLoadfailImage(R.drawable.icon_head);
		mRoot = inflater.inflate(R.layout.fragment_server_apply, container,
				false);
		init();
		setTitle("专家团队");
		// A request is sent every time the view is created. Its rows replace those in listItems,
		// which outlives the view.
		requestDocList();
		return mRoot;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void init() {
		listView = (ListView) findViewById(R.id.list_view);
		listView.setSelector(R.drawable.server_item_doc_line);
		mAdapter = new AskContentAdapter();
		listView.setAdapter(mAdapter);

	}

	private void requestDocList() {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.ASK_DOC_LIST);
		// Tag 1 routes the response to case 1 in loadFinished; any other tag is ignored there.
		http.setListener(1, this);
		http.startAsynchronous();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

	@Override
	public void loadFailed(int what, int errorCode) {
		// Every error code gets the same time-out toast, and listItems keeps its previous rows.
		cancelProDialog();
		showToast(R.string.time_out);
	}

	@Override
	public void loadFinished(int what, byte[] data) {
		cancelProDialog();
		switch (what) {
		case 1:
			try {
				PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
				// A result code of 0 means success; any other code shows the server's message and
				// leaves the old rows in place.
				if (packet.getResultCode() == 0) {
					JSONArray list = packet.getJSONObject("body").getJSONArray("list");
					int len = list.length();
					// Clearing happens only after body and list were read, so a response without
					// them throws first and the previous rows survive.
					listItems.clear();
					for (int i = 0; i < len; i++) {
						JSONObject obj = list.getJSONObject(i);
						DocInfo info = new DocInfo();
						// optString yields an empty string for missing keys, so absent fields show
						// as blank text instead of failing the parse.
						info.userId = obj.optString("USER_ID");
						info.perName = obj.optString("PER_NAME");
						info.perSpecial = obj.optString("PER_SPACIL");
						// The photo address joins two fields; if PER_PER_REAL_PHOTO is absent, the
						// result is just the PER_REAL_PHOTO value.
						info.photoUrl = obj.optString("PER_PER_REAL_PHOTO") + obj.optString("PER_REAL_PHOTO");
						info.hosName = obj.optString("HOS_NAME");
						info.hospitalId = obj.optString("HOSPITAL_ID");
						info.department = obj.optString("DEPARTMENT");
						info.perPosition = obj.optString("PER_POSITION");
						listItems.add(info);
					}
					mAdapter.notifyDataSetChanged();
				} else {
					showToast(packet.getResultMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Malformed JSON or a missing key lands here and shows the generic error toast.
				showToast(R.string.error);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	/**
	 * Reads the outer listItems directly, so notifyDataSetChanged after refilling that list is
	 * enough to refresh the rows.
	 */
	class AskContentAdapter extends BaseAdapter implements View.OnClickListener {

		public AskContentAdapter() {
		}

		@Override
		public int getCount() {
			return listItems == null ? 0 : listItems.size();
		}

		@Override
		public DocInfo getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; only a null convertView inflates a new item layout.
			if (null == convertView)
				convertView = View.inflate(getApplicationContext(), R.layout.item_ask_doc, null);
			ImageView imgPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
			TextView tvDocName = (TextView) convertView.findViewById(R.id.tv_doc_name);
			TextView tvPosition = (TextView) convertView.findViewById(R.id.tv_position);
			TextView tvHos = (TextView) convertView.findViewById(R.id.tv_hos);
			TextView tvSpec = (TextView) convertView.findViewById(R.id.tv_spec);
			TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_decs);

			DocInfo info = getItem(position);
			// Loads asynchronously by address; an empty address falls back to the configured
			// icon_head images.
			mImgLoader.display(imgPhoto, info.photoUrl);
			tvDocName.setText(info.perName);
			tvPosition.setText(info.perPosition);
			tvHos.setText(info.hosName);
			// tvSpec shows the department, while the PER_SPACIL text goes to tvDesc below.
			tvSpec.setText(info.department);
			tvDesc.setText(info.perSpecial);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_content:
				// Expects the clicked view's tag to hold the image address; a null tag would throw
				// on toString.
				ImageDialogActivity.showImg(getActivity(), v.getTag().toString());
				break;
			}
		}
	}

}
