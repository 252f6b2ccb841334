/*
 * Shows the member's history as a timeline grouped by year. onCreateView inflates the layout,
 * hides the shared title bar and starts an asynchronous request to UrlMrg.MY_HISTORY. onSuccess
 * parses the packet body into year groups, then builds one year block per group with one row per
 * entry. onDestroyView shows the title bar again, so the hide and the show must stay paired. The
 * back button returns through FragmentMrg.
 */
package com.privano.gxy.member;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.tool.UrlMrg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistroyFragment extends BaseFragment implements View.OnClickListener, OnHttpListener{
    /**
     * Returns a new instance on every call; no shared instance is kept.
     */
    public static HistroyFragment getInstance() {
        return new HistroyFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_myhistory, container, false);
        getTitleBar().setVisibility(View.GONE);
        init();
        // The request starts only after init has set layoutRoot, which onSuccess fills with the
        // year blocks.
        requestMyHistory();
        return mRoot;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the title bar that onCreateView hid, so other screens sharing it see it again.
        getTitleBar().setVisibility(View.VISIBLE);
    }
    private void init() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            FragmentMrg.toBack(this);
            break;

        default:
            break;
        }
    }
    
    private void requestMyHistory() {
        String url = UrlMrg.MY_HISTORY;
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), url);
        
        // The id 1 comes back as "what" in the callbacks, and onSuccess does not check it.
        http.setOnHttpListener(1, this);
        http.startAsynchronous();
    }
    @Override
    public void onSuccess(int what, byte[] result, boolean isCache) {
        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(result);
            // A result code of 0 means success. Other codes go to
            // PrivanoHttpErrorControl.parseError, and any exception thrown while parsing or
            // building views ends in the catch block's error toast.
            if (packet.getResultCode() == 0) {
                JSONArray array = packet.getJSONArray("body");
                
                ArrayList<String> hisYear = new ArrayList<String>();
                ArrayList<ArrayList<HistroyInfo>> hisData = new ArrayList<ArrayList<HistroyInfo>>();
                ArrayList<HistroyInfo> yearEntries = null;
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    HistroyInfo info = new HistroyInfo();
                    JSONObject item = array.getJSONObject(i);
                    info.content = item.optString("content");
                    info.imgUrl = item.optString("imgUrl");
                    info.insertDt = item.optString("insertDt");// 格式：2014-09-10
                    info.jump = item.optString("jump");
                    // The year is the first four characters, so "2014-09-10" gives "2014". An
                    // insertDt shorter than four characters throws here and ends in the error
                    // toast.
                    String year = info.insertDt.substring(0, 4);
                    // Entries must arrive with each year contiguous. A year already seen is added
                    // to yearEntries, the group opened most recently.
                    if(hisYear.indexOf(year)==-1){
                        hisYear.add(year);
                        yearEntries = new ArrayList<HistroyInfo>();
                        hisData.add(yearEntries);
                        yearEntries.add(info);
                    }else{
                        yearEntries.add(info);
                    }
                }
                //添加布局
                for (int i = 0 ;i<hisData.size();i++) {
                    View rootView =  View.inflate(getApplicationContext(), R.layout.layout_history_1, null);
                    layoutRoot.addView(rootView);
                    TextView tv_year = (TextView) rootView.findViewById(R.id.tv_year);
                    tv_year.setText(hisYear.get(i));
                    
                    LinearLayout layout_content = (LinearLayout) rootView.findViewById(R.id.layout_content);
                    ArrayList<HistroyInfo> entries = hisData.get(i);
                    for (int j = 0;j<entries.size();j++) {
                        HistroyInfo info = entries.get(j);
                        rootView =  View.inflate(getApplicationContext(), R.layout.layout_history_2, null);
                        layout_content.addView(rootView);
                        TextView tv_left = (TextView) rootView.findViewById(R.id.tv_left);
                        TextView tv_right = (TextView) rootView.findViewById(R.id.tv_right);
                        // Rows alternate sides: even positions put the date on the left and the
                        // content on the right, and odd positions swap them. substring(5) drops
                        // the year and dash, so "2014-09-10" shows as "09-10".
                        if(j%2==0){
                            tv_left.setText(info.insertDt.substring(5));
                            tv_right.setText(info.content);
                        }else{
                            tv_right.setText(info.insertDt.substring(5));
                            tv_left.setText(info.content);
                        }
                    }
                }
            } else {
                PrivanoHttpErrorControl.parseError(getActivity(), packet);
            }
        } catch (Exception e) {
        	e.printStackTrace();
            showToast(R.string.error);
        }
    }
    @Override
    public void onFailure(int what, int errorCode) {
        cancelProDialog();
        showToast(R.string.error);
    }
    
 /**
  * Container for the year blocks; set in init and filled in onSuccess.
  */
 private LinearLayout layoutRoot;


 /**
  * Holds one parsed entry from the body array.
  */
 class HistroyInfo{
     String content;
     String imgUrl; 
     String insertDt; 
     String jump;
 }
}
