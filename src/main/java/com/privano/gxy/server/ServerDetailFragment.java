/*
 * Shows one service package: a header with the doctor's name, title, specialty, ratings and hire
 * count, taken from the ServerInfo passed to setServerInfo, above a list of the package's service
 * items loaded from the server. onCreateView builds the header and an empty adapter, then
 * requestServerDetail posts the package id. The HTTP result comes back through loadFinished or
 * loadFailed, and parseServerDetail fills the adapter and adds the hospital name to the shared
 * mInfo. Clicking the header's label button opens a full-screen dialog of doctor details built
 * from that same mInfo.
 */
package com.privano.gxy.server;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.ServerApplyItem;
import com.privano.gxy.model.ServerInfo;
import com.privano.http.KWHttpRequest;
import com.privano.tool.UrlMrg;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerDetailFragment extends BaseFragment implements View.OnClickListener, KWHttpRequest.KwHttpRequestListener {

    /**
     * Request tag given to PrivanoHttp and handed back as "what" in loadFinished and loadFailed,
     * so the response is routed to parseServerDetail.
     */
    private static final int WHAT_REQUEST_SERVER_DETAIL = 2;

    private ListView mListView;
    private PackageItemAdapter mAdapter;
    /** 编辑模式 */
    private boolean isEdit;

    /**
     * Package and doctor data shown in the header and the detail dialog; restored from the
     * arguments in onCreateView and later given hospitalName by parseServerDetail.
     */
    private ServerInfo mInfo;

    public ServerDetailFragment() {

    }

    public static ServerDetailFragment newInstance() {
        ServerDetailFragment fragment = new ServerDetailFragment();
        return fragment;
    }

    /**
     * Must be called before the view is created: onCreateView reads the "info" argument and uses
     * its memberPackageId at once, so a fragment shown without it fails there.
     */
    public void setServerInfo(ServerInfo info) {
        mInfo = info;
        Bundle args = new Bundle();
        args.putSerializable("info", info);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_server_detail, container, false);
        setTitle("套餐详情");
        // setServerInfo keeps the info in the arguments too, so a fragment the system recreates
        // still has it; its memberPackageId and every header field are read here.
        mInfo = (ServerInfo) getArguments().getSerializable("info");
        init();
        // The list starts empty and is filled only when this request's response arrives.
        requestServerDetail(mInfo.memberPackageId);
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Logs a Umeng analytics event each time the fragment attaches to an activity.
        MobclickAgent.onEvent(getActivity(), "43-isVisitor");
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    private void init() {
        initHead();
        mListView = (ListView) findViewById(R.id.list_view);
        // The header is added before setAdapter, which older Android versions require for header
        // views.
        mListView.addHeaderView(initHead());
        ArrayList<ServerApplyItem> infos = new ArrayList<ServerApplyItem>();
        mAdapter = new PackageItemAdapter(infos);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Inflates a fresh header on each call and binds it to mInfo, so it only works once
     * onCreateView has restored mInfo.
     */
    private View initHead() {
        View layout = View.inflate(getApplicationContext(), R.layout.item_server_doc, null);
        ServerInfo info = mInfo;
        layout.findViewById(R.id.btn_dir_right).setVisibility(View.GONE);
        TextView tvName = (TextView) layout.findViewById(R.id.tv_package_name);
        ImageView ivPhoto = (ImageView) layout.findViewById(R.id.img_photo);
        // 态度评分
        TextView tvTD = (TextView) layout.findViewById(R.id.tv_score_td);
        // 疗效评分
        TextView tvZL = (TextView) layout.findViewById(R.id.tv_score_zl);
        // 职称
        TextView tvPosition = (TextView) layout.findViewById(R.id.tv_position);
        TextView tvDocName = (TextView) layout.findViewById(R.id.tv_docname);
        TextView tvDesc = (TextView) layout.findViewById(R.id.tv_decs);
        TextView tvPq = (TextView) layout.findViewById(R.id.tv_pq);
        // 态度星星
        RatingBar rbTD = (RatingBar) layout.findViewById(R.id.room_td);
        RatingBar rbZL = (RatingBar) layout.findViewById(R.id.room_zl);
        // Scores are halved for the stars, e.g. an attitude of 7 gives 3.5 stars, while the label
        // reads "7.0分" because the float cast adds the decimal.
        rbTD.setRating((float) info.attitude / 2);
        rbZL.setRating((float) info.efficacy / 2);
        tvTD.setText((float) info.attitude + "分");
        tvZL.setText((float) info.efficacy + "分");
        // The newline splits the hire count and its caption onto two lines.
        tvPq.setText(info.employNum + "人\n聘请");
        tvPosition.setText(info.position);
        tvDocName.setText(info.perName);
        tvDesc.setText(info.perSpecial);
        tvName.setText(info.packageName);
        MainActivity.IMG_LOADER.display(ivPhoto, info.photo);
        View btnToDetail = layout.findViewById(R.id.btn_label);
        // The label button reports to this fragment's onClick, whose btn_label case opens
        // showDocDetail.
        btnToDetail.setOnClickListener(this);
        return layout;
    }

    /**
     * Opens a full-screen-styled dialog centred on screen that closes on btn_close or on a touch
     * outside it.
     */
    private void showDocDetail(String name, String desc, String content, String spec, String hospital) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.window_spec_detail);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.btn_close:
                        dialog.cancel();
                        break;

                    default:
                        break;
                }
            }
        };
        View btnClose = dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(onClick);
        TextView tvHospital = (TextView) dialog.findViewById(R.id.tv_hospital);
        TextView tvName = (TextView) dialog.findViewById(R.id.tv_name);
        TextView tvSpec = (TextView) dialog.findViewById(R.id.tv_spec);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tv_decs);
        TextView tvContent = (TextView) dialog.findViewById(R.id.tv_content);
        tvName.setText(name);
        // Each field shows a coloured caption, a full-width colon and then the value; the value is
        // formatted into the same HTML string, so any markup it holds is rendered too.
        tvDesc.setText(Html.fromHtml(String.format("<font color=\"#5dbfef\">%s：</font>%s", "医生擅长", desc)));
        tvContent.setText(Html.fromHtml(String.format("<font color=\"#5dbfef\">%s：</font>%s", "医生简介", content)));
        tvSpec.setText(Html.fromHtml(String.format("<font color=\"#5dbfef\">%s：</font>%s", "所在科室", spec)));
        tvHospital.setText(Html.fromHtml(String.format("<font color=\"#5dbfef\">%s：</font>%s", "所在医院", hospital)));
        MobclickAgent.onEvent(getActivity(), "44-isLogin");
    }

    /**
     * Flips edit mode and redraws the rows through notifyDataSetChanged.
     */
    private void toEdit() {
        isEdit = !isEdit;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_edt:
                // 编辑
                toEdit();
                break;
            case R.id.btn_what_privano: {
                ServerInfoFragment frag = ServerInfoFragment.newInstance();
                toFragment(frag, true, true);
                break;
            }
            case R.id.btn_label:
                // 展示医生详情
                showDocDetail(mInfo.perName, mInfo.perSpecial, mInfo.perContent, mInfo.departmentName, mInfo.hospitalName);
                break;
            case R.id.btn_top_right:
                ServerApplyFragment fragment = ServerApplyFragment.newInstance();
                toFragment(fragment, true, true);
                break;
        }
    }

    private String filterNumString(String value) {
        return null;
    }

    /**
     * Adapter over the service items; setListItems swaps in a new list without redrawing, so
     * callers follow it with notifyDataSetChanged, as parseServerDetail does.
     */
    class PackageItemAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<ServerApplyItem> mInfos;

        private PackageItemAdapter(ArrayList<ServerApplyItem> infos) {
            mInfos = infos;
        }

        public void setListItems(ArrayList<ServerApplyItem> infos) {
            mInfos = infos;
        }

        @Override
        public int getCount() {
            return mInfos.size();
        }

        @Override
        public ServerApplyItem getItem(int position) {
            return mInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when ListView offers one and inflates a new row only
            // otherwise; every field is rebound on each call, so a reused row shows no old values.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_package_item1, null);
            }
            ServerApplyItem info = mInfos.get(position);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_server_name);
            TextView tvTotalNum = (TextView) convertView.findViewById(R.id.tv_total_num);
            ImageView imgPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
            MainActivity.IMG_LOADER.configLoadingImage(null);
            MainActivity.IMG_LOADER.configLoadfailImage(null);
            MainActivity.IMG_LOADER.display(imgPhoto, info.photo);
            tvName.setText(info.serverTitle);
            tvTotalNum.setText(info.totalMemo);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
            }
        }
    }

    @Override
    public void loadFailed(int what, int code) {
        // Closes the progress dialog opened by requestServerDetail; nothing else changes, so the
        // list stays as it was.
        cancelProDialog();
    }

    @Override
    public void loadFinished(int what, byte[] data) {
        cancelProDialog();
        // Closes the progress dialog first, then routes the bytes by request tag.
        switch (what) {
            case WHAT_REQUEST_SERVER_DETAIL:
                parseServerDetail(data);
                break;
        }
    }

    /**
     * Only a result code of 0 counts as success; otherwise the server's message is shown as a
     * toast. Any exception, such as a missing "body" or "server" key, is printed and ignored,
     * leaving the list unchanged.
     */
    private void parseServerDetail(byte[] data) {
        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) {
                ArrayList<ServerApplyItem> list = new ArrayList<ServerApplyItem>();
                JSONArray array = packet.getJSONObject("body").getJSONArray("server");
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ServerApplyItem info = new ServerApplyItem();
                    info.memo = obj.optString("serverMemo");
                    info.startDt = obj.optString("startDt");
                    info.serverCode = obj.optString("serverCode");
                    info.serverId = obj.optString("serverId");
                    info.usesNum = obj.optInt("usesNum");
                    info.totalNum = obj.optInt("totalNum");
                    info.serverTitle = obj.optString("serverTitle");
                    info.photo = obj.optString("serverImgUrl");
                    info.totalMemo = obj.optString("totalMemo");
                    info.usesMemo = obj.optString("usesMemo");
                    info.leaveMemo = obj.optString("leaveMemo");
                    String endTime = obj.optString("endDt");
                    // Keeps the text before the first space, so a date-time value keeps only its
                    // date part; an empty or spaceless endDt leaves info.endDt at its default.
                    if (!TextUtils.isEmpty(endTime) && endTime.contains(" ")) {
                        info.endDt = endTime.substring(0, endTime.indexOf(" "));
                    }
                    list.add(info);
                }
                // Replaces the whole list at once, then redraws it.
                mAdapter.setListItems(list);
                mAdapter.notifyDataSetChanged();
                // Runs after the list is updated, so if "doctor" is missing the new rows still
                // show and the exception only skips the hospital name.
                mInfo.hospitalName = packet.getJSONObject("body").getJSONObject("doctor").optString("hospitalName");
            }
            else {
                showToast(packet.getResultMsg());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestServerDetail(String id) {
        // This progress dialog is closed in both loadFinished and loadFailed.
        showProDialog("请稍候...");
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.SERVER_DETAIL);
        http.setPostValueForKey("memberPackageId", id);
        http.setListener(WHAT_REQUEST_SERVER_DETAIL, this);
        http.startAsynchronous();
    }

}
