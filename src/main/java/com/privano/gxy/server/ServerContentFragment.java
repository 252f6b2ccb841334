/*
 * Service-center screen that lists service entries with doctor name, position, speciality, two
 * star ratings and a hire count. In test-data mode it skips the request and shows the empty
 * layout, and otherwise it loads the list through a three-hour cache keyed by the list URL. A tap
 * on a row opens ServerDetailFragment with that entry. The top-right button opens
 * ServerApplyFragment, whose successful apply clears this screen's cache so the next load is
 * fresh. The top-left button toggles the MainActivity menu or closes a different host.
 */
package com.privano.gxy.server;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.ServerInfo;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务內容
 */
public class ServerContentFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, OnHttpListener {
    private ListView mListView;
    
    private ServerListAdapter mAdapter;
    private boolean isEdit;
    /**
     * Shown instead of the list when the response has no rows, or from the start in test-data
     * mode.
     */
    private View layoutNoServer;

    public static ServerContentFragment newInstance() {
        ServerContentFragment fragment = new ServerContentFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_server_center, container, false);
        init();
        setTitle("服务中心");
        // Both title-bar buttons use this fragment as listener, and their taps reach onClick
        // through the btn_top_left and btn_top_right cases.
        getTitleBar().setLeftButton(R.drawable.btn_bottom_left, 0,this);
        getTitleBar().setRightButton(0, R.drawable.top_menu_list, this);
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideRightButton();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    
    /**
     * The adapter starts empty and the list request is sent only outside test-data mode, so in
     * test-data mode the list is never filled.
     */
    private void init() {
        mListView = (ListView) findViewById(R.id.list_view);
        ArrayList<ServerInfo> infos= new ArrayList<ServerInfo>();
        mAdapter= new ServerListAdapter(infos);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        layoutNoServer = findViewById(R.id.layout_no_server);
        View btnWhatPrivano =findViewById(R.id.btn_what_privano);
        btnWhatPrivano.setOnClickListener(this);
        if(ParamsConfig.IS_TEST_DATA){
            layoutNoServer.setVisibility(View.VISIBLE);
        }else{
            requestServerList();
        }
    }
    private void toEdit(){
        isEdit = !isEdit;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id =v.getId();
        switch (id) {
            case R.id.btn_edt:
                toEdit();
                break;
                
            case R.id.btn_what_privano:
                ServerInfoFragment frag =ServerInfoFragment.newInstance();
                toFragment(frag,true,true);
                break;
            case R.id.btn_top_left:
                // Hosted in MainActivity, this toggles its menu. In any other host it closes the
                // activity.
                if (getActivity() instanceof MainActivity) ((MainActivity)getActivity()).toggle();
                else getActivity().finish();
                break;
            case R.id.btn_top_right:
                ServerApplyFragment fragment= ServerApplyFragment.newInstance();
                toFragment(fragment,true,true);
                break;
            default:
                break;
        }
        
    }
    /**
     * 服务列表
     */
    class ServerListAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<ServerInfo> mInfos;
        public void setListItems(ArrayList<ServerInfo> infos){
            this.mInfos=infos;
        }
        private ServerListAdapter(ArrayList<ServerInfo> infos){
            mInfos=infos;
        }
        @Override
        public int getCount() {
            return mInfos.size();
        }

        @Override
        public ServerInfo getItem(int position) {
            return mInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebuilt fully below, so no field keeps data from an earlier entry.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_server_doc, null);
            }
            ServerInfo info = mInfos.get(position);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_package_name);// 套餐名称
            ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
            TextView tvTD = (TextView) convertView.findViewById(R.id.tv_score_td);// 态度
            TextView tvZL = (TextView) convertView.findViewById(R.id.tv_score_zl);// 疗效
            TextView tvPosition= (TextView) convertView.findViewById(R.id.tv_position);
            TextView tvDocName= (TextView) convertView.findViewById(R.id.tv_docname);
            TextView tvDesc= (TextView)convertView.findViewById(R.id.tv_decs);
            TextView tvPq= (TextView)convertView.findViewById(R.id.tv_pq);
            RatingBar rbTD= (RatingBar)convertView.findViewById(R.id.room_td);
            RatingBar rbZL= (RatingBar)convertView.findViewById(R.id.room_zl);
            // The bars get half the score while the text shows the full score. For example,
            // attitude 9 gives 4.5 stars and the text "9.0分".
            rbTD.setRating((float) info.attitude/2);
            rbZL.setRating((float) info.efficacy/2);
            tvTD.setText((float) info.attitude+"分");
            tvZL.setText((float) info.efficacy+"分");
            // For example, employNum 25 shows "25人" above "聘请".
            tvPq.setText(info.employNum+"人\n聘请");
            tvPosition.setText(info.position);
            tvDocName.setText(info.perName);
            tvDesc.setText(info.perSpecial);
            tvName.setText(info.packageName);
            // The shared loader's placeholders are set to icon_server for every row, because
            // ServerApplyFragment sets them to null for its detail photos.
            MainActivity.IMG_LOADER.configLoadingImage(R.drawable.icon_server);
            MainActivity.IMG_LOADER.configLoadfailImage(R.drawable.icon_server);
            MainActivity.IMG_LOADER.display(ivPhoto, info.photo);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int id=v.getId();
            switch (id) {
                default:
                    break;
            }
        }

    }

    /**
     * Request code 1 with cache lookup, so a cached list within its three-hour life is delivered
     * through onSuccess with fromCache set to true.
     */
    private void requestServerList() {
        showProDialog("请稍候...");
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.SERVER_LIST);
        http.setNeedGetCache(true, UrlMrg.SERVER_LIST);
        http.setOnHttpListener(1, this);
        http.startAsynchronous();
    }

    /**
     * 解析服务中心列表
     */
    private void parseServerList(byte[] data, boolean fromCache) {

        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) {
                ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();
                JSONObject jObj=packet.getJSONObject("body");
                JSONArray array=jObj.getJSONArray("rows");
                int len=array.length();
                // Visibility is switched by the row count before the rows are parsed, so an empty
                // response shows the no-service layout and hides the list.
                if(len==0){
                    layoutNoServer.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }else{
                    mListView.setVisibility(View.VISIBLE);
                    layoutNoServer.setVisibility(View.GONE);
                }
                for(int i=0;i<len;i++){
                    JSONObject obj = array.getJSONObject(i);
                    ServerInfo info = new ServerInfo();
                    info.attitude = obj.optDouble("attitude");
                    info.efficacy = obj.optDouble("efficacy");
                    info.memberPackageId = obj.optString("memberPackageId");
                    info.departmentName = obj.optString("departmentName");
                    info.perContent = obj.optString("perContent");
                    info.perName = obj.optString("perName");
                    info.perSpecial = obj.optString("perSpacil");
                    info.employNum = obj.optInt("employNum");
                    info.position = obj.optString("position");
                    info.packageName=obj.optString("packageName");
                    info.photo=obj.optString( "perRealPhoto");
                    list.add(info);
                }
                
                mAdapter.setListItems(list);
                mAdapter.notifyDataSetChanged();
                // Only fresh responses are cached, for 10800000 ms, which is three hours. A cached
                // copy is never rewritten, so its expiry is not extended.
                if (!fromCache) {
                    PrivanoHttp.setCache(getApplicationContext(), UrlMrg.SERVER_LIST, 10800000L, data);
                }
            } else {
                showToast(packet.getResultMsg());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This list has no header view, so the click position indexes the adapter directly.
        ServerDetailFragment frag=ServerDetailFragment.newInstance();
        frag.setServerInfo(mAdapter.getItem(position));
        toFragment(frag,true,true);
    }

    @Override
    public void onSuccess(int what, byte[] data, boolean fromCache) {
        // The progress dialog from requestServerList is dismissed before any parsing.
        cancelProDialog();
        switch (what) {
            case 1:
                parseServerList(data,fromCache);
                break;

            default:
                break;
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
