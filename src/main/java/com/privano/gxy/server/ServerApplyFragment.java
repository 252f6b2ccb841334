/*
 * Lists the service packages a user can apply for, shows the parts of a package in a dialog, and
 * sends an apply request for a chosen package. init sets up a list with a header image and an
 * empty adapter, then starts the list request. onSuccess sends each response to a parser by
 * request code: 1 for the list and 2 for an apply. The list response may come from a three-hour
 * cache, which this class writes on a fresh fetch. A successful apply clears that cache and the
 * service-center cache, so both screens load fresh data next time.
 */
package com.privano.gxy.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.ServerApplyInfo;
import com.privano.gxy.model.ServerApplyItem;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请服务
 */
public class ServerApplyFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, OnHttpListener {
    private ListView mListView;

    private ServerApplyAdapter mAdapter;
    private boolean isEdit;

    public static ServerApplyFragment newInstance() {
        ServerApplyFragment fragment = new ServerApplyFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root stays hidden until parseServerList succeeds, so a failed or rejected list
        // request leaves the screen blank.
        mRoot = inflater.inflate(R.layout.fragment_server_apply, container, false);
        mRoot.setVisibility(View.GONE);
        init();
        setTitle("申请服务");
        // The listener is this fragment, so a tap on this button reaches onClick below, where the
        // btn_top_right case opens the activity notice.
        setRightButton(null, R.drawable.btn_info, this);

        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the setRightButton call made in onCreateView.
        hideRightButton();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }



    /**
     * The header is added before setAdapter and the adapter starts empty, so the list shows only
     * the image until requestServerList returns.
     */
    private void init() {
        ImageView iv = new ImageView(getApplicationContext());
        iv.setImageResource(R.drawable.server_title_bg);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        iv.setLayoutParams(params);
        mListView = (ListView) findViewById(R.id.list_view);


        // The header is not selectable and sits at list position 0, so adapter rows start at list
        // position 1; onItemClick subtracts one for this.
        mListView.addHeaderView(iv, null, false);

        ArrayList<ServerApplyInfo> infos= new ArrayList<ServerApplyInfo>();
        mAdapter= new ServerApplyAdapter(infos);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        requestServerList();
    }
    /**
     * Builds a full-screen dialog with one inflated row per ServerApplyItem. Each row shows the
     * title plus the total memo as its name and the item memo as its text. Only the close button
     * is wired, and a tap outside the dialog also cancels it.
     */
    private void showDetail(final ServerApplyInfo info) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.window_server_detail);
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
        TextView tvName = (TextView) dialog.findViewById(R.id.tv_name);
        tvName.setText("个性化服务内容");
        ScrollView vScroll = (ScrollView) dialog.findViewById(R.id.view_scroll);
        vScroll.setVerticalScrollBarEnabled(false);
        vScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout layoutContent = (LinearLayout) dialog.findViewById(R.id.layout_tv_content);
        for (ServerApplyItem item : info.items) {
            String memo = item.memo;
            String name=item.serverTitle+" "+item.totalMemo;
            View view = View.inflate(getApplicationContext(), R.layout.item_server_detail, null);
            ImageView imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
            TextView tName = (TextView) view.findViewById(R.id.tv_name);
            TextView tMemo = (TextView) view.findViewById(R.id.tv_decs);
            // IMG_LOADER is a static shared with other screens, and ServerContentFragment sets its
            // placeholders to icon_server. They are cleared here before each display so detail
            // photos show no placeholder.
            MainActivity.IMG_LOADER.configLoadingImage(null);
            MainActivity.IMG_LOADER.configLoadfailImage(null);
            MainActivity.IMG_LOADER.display(imgPhoto, item.photo);
            tName.setText(name);
            tMemo.setText(memo);
            layoutContent.addView(view);

        }
        MobclickAgent.onEvent(getActivity(), "43-isLogin");
    }

    private void toEdit() {
        isEdit = !isEdit;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_edt:
                toEdit();
                break;

            case R.id.btn_top_right:
                showAlertDialog();

                break;
            default:
                break;
        }

    }

    /**
     * Adapter over a list that setListItems replaces as a whole. It is also the click listener for
     * every row's apply button and finds the row from the button's tag.
     */
    class ServerApplyAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<ServerApplyInfo> mInfos;

        private void setListItems(ArrayList<ServerApplyInfo> infos) {
            this.mInfos = infos;
        }

        private ArrayList<ServerApplyInfo> getListItems() {
            return mInfos;
        }

        private ServerApplyAdapter(ArrayList<ServerApplyInfo> infos) {
            mInfos = infos;
        }

        @Override
        public int getCount() {
            return mInfos.size();
        }

        @Override
        public ServerApplyInfo getItem(int position) {
            return mInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old views, so every field below is set again on each call
            // to avoid showing another package's data.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_server, null);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            ImageView view = (ImageView) convertView.findViewById(R.id.img_photo);
            TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_decs);
            TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            TextView tvSaleNum = (TextView) convertView.findViewById(R.id.tv_sale_num);
            Button btnApply = (Button) convertView.findViewById(R.id.btn_apply);
            // Both branches attach the same tag and listener and differ only in label, so taps on
            // already-applied packages still reach onClick and are refused there with a toast.
            if(mInfos.get(position).memberIsBuy==1){
                btnApply.setText("已申请");
                btnApply.setTag(position);
                btnApply.setOnClickListener(this);
            }else{
                btnApply.setText("免费申请");
                btnApply.setTag(position);
                btnApply.setOnClickListener(this);
            }
            tvDesc.setText(mInfos.get(position).desc);
            tvName.setText(mInfos.get(position).packageName);
            tvPrice.setText(mInfos.get(position).saleFeeMemo);
            // For example, hasSale 12 gives the text "已有12人申请" with the 12 shown in red once
            // Html.fromHtml renders the font tag.
            String strSaleNum = String.format("已有<font color='#FF0000'>%d</font>人申请", mInfos.get(position).hasSale);
            tvSaleNum.setText(Html.fromHtml(strSaleNum));
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The tag holds the adapter position set in getView, which has no header offset, so it
            // indexes mInfos directly.
            int position = (Integer) v.getTag();
            switch (id) {
                case R.id.btn_apply:
                    if (ParamsConfig.IS_TEST_DATA) {
                        showTestDataDialog();
                    } else {
                        // A memberIsBuy value of 1 marks a package as already applied and stops a
                        // second request.
                        if(mInfos.get(position).memberIsBuy==1){
                            showToast("该套餐已申请！");
                        }else{
                            if (ParamsConfig.IS_TEST_DATA) {
                                MobclickAgent.onEvent(getActivity(), "30-isVisitor");
                            } else {
                                MobclickAgent.onEvent(getActivity(), "30-isLogin");
                            }
                            // getListItems returns the same list as mInfos, so this sends the
                            // packageOwnerId of the tapped row.
                            requestApplyServer(mAdapter.getListItems().get(position).packageOwnerId);
                        }

                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * 弹出框提示用户当前为测试数据，引导定患者登录并申请服务
     */
    private void showTestDataDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage("您目前是游客，无法申请套餐，建议您注册/登录掌控糖尿病，获得权限。（掌控糖尿病活动期间，注册用户可以免费申请套餐哦！）");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).toLoginFragment(true);
                else getActivity().finish();
            }
        });
        builder.create().show();
    }

    private void showAlertDialog() {

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage("关爱糖尿病人，掌控糖尿病现开展免费申请会员服务活动，活动期间：注册用户可免费申请体验会员服务哦！");
        builder.setTitle("活动公告");
        builder.setPositiveButton("确定", null);
        builder.create().show();
    }

    /**
     * Request code 1, with cache lookup keyed by the list URL. The cached copy is delivered
     * through onSuccess with fromCache set to true.
     */
    private void requestServerList() {
        showProDialog("请稍候...");
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.SERVER_APPLY_LIST);
        http.setNeedGetCache(true, UrlMrg.SERVER_APPLY_LIST);
        http.setOnHttpListener(1, this);
        http.startAsynchronous();
    }

    /**
     * Request code 2 posts the package's owner id. No cache is involved, so every apply goes to
     * the server.
     */
    private void requestApplyServer(String packageOwnerId) {
        showProDialog("请稍候...");
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.SERVER_APPLY);
        http.setPostValueForKey("packageOwnerId", packageOwnerId);
        http.setOnHttpListener(2, this);
        http.startAsynchronous();
    }

    /**
     * Expects a "packages" object and a "server" array. Missing either one throws JSONException
     * and aborts the whole list parse, while missing fields inside them fall back to 0 or an empty
     * string. desc joins one "title totalMemo" line per item with newlines and adds no trailing
     * newline. For example, items A with "3次" and B with "1次" give "A 3次\nB 1次".
     */
    private ServerApplyInfo getServerInfo(JSONObject json) throws JSONException {
        JSONObject obj = json.getJSONObject("packages");
        ServerApplyInfo info = new ServerApplyInfo();
        info.hasSale = obj.optInt("hasSale");
        info.packageName = obj.optString("packageName");
        info.memo = obj.optString("memo");
        info.packageOwnerId = obj.optString("packageOwnerId");
        info.saleFeeMemo = obj.optString("saleFeeMemo");
        info.memberIsBuy = obj.optInt("memberIsBuy");
        StringBuffer sb = new StringBuffer();
        JSONArray array = json.getJSONArray("server");
        ArrayList<ServerApplyItem> items = new ArrayList<ServerApplyItem>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject o = array.getJSONObject(i);
            ServerApplyItem item = new ServerApplyItem();
            item.memo = o.optString("memo");
            item.serverTitle = o.optString("serverTitle");
            item.totalNum = o.optInt("freqNum");
            item.photo = o.optString("serverImgUrl");
            item.totalMemo=o.optString("totalMemo");
            item.usesMemo=o.optString("usesMemo");
            item.leaveMemo=o.optString("leaveMemo");
            items.add(item);

            sb.append(item.serverTitle + " "+item.totalMemo);
            if (i != len - 1) {
                sb.append("\n");
            }
        }
        info.items = items;
        info.desc = sb.toString();
        return info;
    }

    /**
     * On result code 0 it leaves this screen, shows the server message and clears both list
     * caches. Other codes go to the shared error handler, and exceptions are only printed.
     */
    private void parseApply(byte[] data) {
        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) {
                FragmentMrg.toBack(this);

                showToast(packet.getResultMsg());
                // ServerContentFragment reads its list from the SERVER_LIST cache, so clearing it
                // makes that screen fetch a list that includes the new application.
                PrivanoHttp.clearCache(getApplicationContext(), UrlMrg.SERVER_LIST);
                PrivanoHttp.clearCache(getApplicationContext(), UrlMrg.SERVER_APPLY_LIST);
            } else {
                PrivanoHttpErrorControl.parseError(getActivity(), packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses every element of the body array with getServerInfo before any change to the adapter,
     * so one bad element leaves the old list and the hidden root in place. Only a fresh response
     * is cached, for 10800000 ms, which is three hours. A cache hit is never written back, so its
     * expiry is not extended.
     */
    private void parseServerList(byte[] data, boolean fromCache) {
        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) {
                JSONArray array = packet.getJSONArray("body");
                ArrayList<ServerApplyInfo> infos = new ArrayList<ServerApplyInfo>();
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    infos.add(getServerInfo(array.getJSONObject(i)));
                }
                mAdapter.setListItems(infos);
                mAdapter.notifyDataSetChanged();

                if (!fromCache) {
                    PrivanoHttp.setCache(getApplicationContext(), UrlMrg.SERVER_APPLY_LIST, 10800000L, data);
                }
                mRoot.setVisibility(View.VISIBLE);
            } else {
                PrivanoHttpErrorControl.parseError(getActivity(), packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(int what, byte[] data, boolean fromCache) {
        // The progress dialog opened by either request is dismissed before dispatch, whatever the
        // request code.
        cancelProDialog();
        switch (what) {
            case 1:

                parseServerList(data, fromCache);
                break;
            case 2:
                // 申请服务
                parseApply(data);
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(int what, int errorCode) {
        PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
        cancelProDialog();
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, a tap on the first package arrives as position 1 and maps to adapter item
        // 0.
        showDetail(mAdapter.getItem(position - 1));
    }
}
