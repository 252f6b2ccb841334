/*
 * Shows one food's energy and nutrients. onCreateView shows the name at once and posts it to
 * UrlMrg.HEAT_DETAIL. onSuccess fills the energy line and the protein, fat and carbohydrate lines
 * from the reply body. Error replies and failures go to PrivanoHttpErrorControl, and the name
 * stays on screen.
 */
package com.privano.gxy.tool;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.HeatInfo;
import com.privano.tool.UrlMrg;

import org.json.JSONObject;

/**
 * 一种食物的热量与营养成分（每100克）
 */
public class HeatDetailFragment extends BaseFragment implements OnHttpListener {

	/**
	 * Set only by newInstance, not through the arguments bundle; onCreateView needs it to be
	 * non-null.
	 */
	private HeatInfo mInfo;

	public static HeatDetailFragment newInstance(HeatInfo info) {
		HeatDetailFragment fragment = new HeatDetailFragment();
		fragment.mInfo = info;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_heat_detail, container, false);
		setTitle(mInfo.name);
		((TextView) findViewById(R.id.tv_name)).setText(mInfo.name);
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.HEAT_DETAIL);
		// The detail is looked up by the food's name only.
		http.setPostValueForKey("name", mInfo.name);
		http.setOnHttpListener(1, this);
		http.startAsynchronous();
		return mRoot;
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				JSONObject body = packet.getJSONObject("body");
				((TextView) findViewById(R.id.tv_value)).setText(String.format("热量：%s千卡/100克", body.optString("energy")));
				((TextView) findViewById(R.id.tv_content)).setText(String.format("蛋白质：%s克\n脂肪：%s克\n碳水化合物：%s克",
						body.optString("protein"), body.optString("fat"), body.optString("carbohydrate")));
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
