/*
 * Shows the member's asked questions in a paged list, fetching 100 rows per request from
 * UrlMrg.ASK_LIST. init wires the list and the empty-state panel, then asks for page 1. Each
 * response comes back through onSuccess under request id 1, and parseMemberAskList turns the JSON
 * rows into AskInfo objects with their AskDocInfo answers, appends them to listItems and refreshes
 * AskAdapter. Load-more asks for the page after pageNum, and onFailure steps pageNum back so that
 * page is asked for again. Tapping a row opens AskContentFragment for that question, and the
 * empty-state button opens AskQuestionFragment.
 */
package com.privano.gxy.ask;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.AskDocInfo;
import com.privano.gxy.model.AskInfo;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.privano.ui.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 函数说明：咨询列表
 */
public class AskListFragment extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener, AdapterView.OnItemClickListener, OnHttpListener, DialogInterface.OnClickListener {

    private XListView listView;

    /**
     * The adapter reads listItems directly, so every change to listItems has to be followed by
     * notifyDataSetChanged.
     */
    private AskAdapter mAdapter;

    /**
     * 存放 AskInfo 的集合
     */
    private ArrayList<AskInfo> listItems = new ArrayList<AskInfo>();


    /**
     * 当前页：最后请求的页（失败后退回上一页，0 为尚无）
     */
    private int pageNum = 1;

    /**
     * Empty-state panel. parseMemberAskList shows it when a successful response leaves the adapter
     * with no rows, and hides it otherwise.
     */
    private View layoutNonDefault;


    public static AskListFragment newInstance() {
        AskListFragment fragment = new AskListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        ParamsConfig.setAnswerNew(getApplicationContext(), false);
        mRoot = inflater.inflate(R.layout.fragment_ask_list, container, false);
        // The root stays hidden until parseMemberAskList runs, so nothing is shown while the first
        // request is in flight.
        mRoot.setVisibility(View.GONE);
        init();
        setTitle("咨询记录");
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view and data references. listItems is cleared and set to null here, so
        // nothing may read it after this point.
        listView = null;
        mAdapter = null;
        listItems.clear();
        listItems = null;
        layoutNonDefault = null;
    }

    @Override
    public void onAttach(Activity activity) {
        // One of two analytics events is sent, chosen by ParamsConfig.IS_TEST_DATA, before the
        // attach is passed to super.
        if (ParamsConfig.IS_TEST_DATA)
            MobclickAgent.onEvent(getActivity(), "126-isVisitor");//游客登陆
        else
            MobclickAgent.onEvent(getActivity(), "126-isLogin");//有效会员登陆
        super.onAttach(activity);
    }

    /**
     * 描述：初始化
     */
    private void init() {
        layoutNonDefault = findViewById(R.id.layout_non_default);
        TextView tvNonMsg = (TextView) findViewById(R.id.tv_non_msg);
        Button btnNonJump = (Button) findViewById(R.id.btn_non_jump);
        ImageView imgNonTag = (ImageView) findViewById(R.id.img_non_tag);

        // Html.fromHtml turns the small and font tags into styled spans, so the doctor titles
        // stand out in colour between two runs of smaller text.
        tvNonMsg.setText(Html.fromHtml("<small>各大医院的</small>" + "<font color='#1a9293'>主治医生,副主任医师,主任医师</font><small>" + "在线为您提供最专业的健康意见</small>"));
        btnNonJump.setOnClickListener(this);

        imgNonTag.setImageResource(R.drawable.non_ask);
        btnNonJump.setText("立即咨询");
        listView = (XListView) findViewById(R.id.list_view);

        // Only load-more is switched on. Pull-refresh is off, and onRefresh is left empty to
        // match.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        mAdapter = new AskAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        requestAskList(1);
    }

    /**
     * 描述：咨询列表
     *
     * @param pageNum
     */
    private void requestAskList(int pageNum) {
        // The progress dialog is cancelled by both onSuccess and onFailure.
        showProDialog("请稍候...");

        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.ASK_LIST);
        // Request id 1 must match the case in onSuccess that routes to parseMemberAskList.
        http.setOnHttpListener(1, this);
        http.setPostValueForKey("page", pageNum + "");
        http.setPostValueForKey("rows", "100");

        // Page 1 starts over: earlier rows are dropped and the response cache is used, keyed by
        // UserMrg.getCacheKey for this URL. Later pages append their rows and don't use the cache.
        if (pageNum == 1) {
            listItems.clear();
            http.setNeedGetCache(true, UserMrg.getCacheKey(UrlMrg.ASK_LIST));
        }
        // pageNum is set before the request starts, so onFailure can step it back and onLoadMore
        // can build the next page from it.
        this.pageNum = pageNum;
        http.startAsynchronous();
    }

    /**
     * 描述：解析咨询列表
     *
     * @param fromCache
     */
    private void parseMemberAskList(byte[] data, boolean fromCache) {
        try {

            // These run before any parsing. The list becomes visible and the load-more footer
            // stops even when the body fails to parse or reports an error.
            mRoot.setVisibility(View.VISIBLE);
            listView.stopLoadMore();

            PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) { // 查询成功
                ArrayList<AskInfo> infos = new ArrayList<AskInfo>();
                JSONArray array = packet.getJSONObject("body").getJSONArray("rows");

                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    AskInfo info = new AskInfo();

                    // optString and optInt give an empty string or 0 for a missing field. A row
                    // without isAnswer therefore shows the unanswered icon.
                    info.questionCon = obj.optString("questionCon");
                    info.attachUrl = obj.optString("attachUrl");
                    info.fromUserName = obj.optString("fromUserName");
                    info.fromUserUrl = obj.optString("fromUserUrl");
                    info.questionId = obj.optString("questionId");
                    info.isAnswer = obj.optInt("isAnswer");
                    info.insertDt = obj.optString("insertDt");
                    info.newAnswer = obj.optInt("newAnswer");

                    ArrayList<AskDocInfo> docs = new ArrayList<AskDocInfo>();
                    // The answer array is optional. Without it, info.list is still set, to an
                    // empty list.
                    JSONArray docArray = obj.optJSONArray("list");
                    if (docArray != null) {
                        int count = docArray.length();

                        for (int j = 0; j < count; j++) {
                            JSONObject o = docArray.getJSONObject(j);

                            AskDocInfo doc = new AskDocInfo();
                            doc.answerCon = o.optString("answerCon");
                            doc.answerIp = o.optString("answerIp");
                            doc.answerUserId = o.optString("answerUserId");
                            doc.answerUserName = o.optString("answerUserName");
                            doc.answerUserType = o.optInt("answerUserType");
                            doc.insertDt = o.optString("insertDt");
                            doc.questionId = o.optString("questionId");
                            doc.questionAnswerId = o.optString("questionAnswerId");

                            docs.add(doc);
                        }
                    }
                    info.list = docs;

                    infos.add(info);
                }

                listItems.addAll(infos);
                mAdapter.notifyDataSetChanged();

                // Load-more is switched off once every row is held. With totalRows 150, page 1
                // brings 100 rows (100 < 150, stays on) and page 2 brings 50 (150 ≥ 150, off). A
                // missing totalRows reads as 0, which turns it off at once.
                int total = packet.getJSONObject("body").getJSONObject("pager").optInt("totalRows");
                packet.getJSONObject("body").getJSONObject("pager").optInt("currentPage");

                if (listItems.size() >= total) {
                    listView.setPullLoadEnable(false);
                }

                if (mAdapter.getCount() == 0) {
                    layoutNonDefault.setVisibility(View.VISIBLE);
                } else {
                    layoutNonDefault.setVisibility(View.GONE);
                }

            } else { // 查询错误
                showToast(packet.getResultMsg());
            }
        } catch (Exception e) {
            // Any JSON error is only printed. An error inside the row loop happens before addAll,
            // so nothing is appended. An error at the pager step comes after the rows were added
            // and shown, but before load-more and the empty panel are updated.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_non_jump:
                toFragment(new AskQuestionFragment(), true);
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped and never reach super.
        if (resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AskContentFragment frag = AskContentFragment.newInstance();
        // The clicked position is reduced by one before indexing listItems, so list position 1
        // opens the first question.
        frag.setAskInfo(listItems.get(position - 1));
        toFragment(frag, true, true);
    }

    @Override
    public void onSuccess(int what, byte[] data, boolean fromCache) {
        cancelProDialog();
        switch (what) {
            case 1://会员提问列表

                parseMemberAskList(data, fromCache);
                break;
            default:
                break;
        }

    }

    @Override
    public void onFailure(int what, int errorCode) {
        cancelProDialog();
        // The failed page is asked for again on the next load-more; listView is null once destroyed.
        pageNum--;
        if (listView != null) {
            listView.stopLoadMore();
        }
        PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // After page 2 succeeds, pageNum is 2 and this asks for page 3. If that request fails,
        // onFailure returns pageNum to 2, so the next load-more asks for page 3 again.
        requestAskList(pageNum + 1);
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    class AskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public AskInfo getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is refilled in full below, with text, sign icon and photo each set on
            // every call, so values from an earlier question don't carry over.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_ask, null);
            }

            TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_value);

            ImageView imgPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
            ImageView imgSign = (ImageView) convertView.findViewById(R.id.img_sgin);

            AskInfo info = getItem(position);

            tvContent.setText(info.questionCon);
            tvTime.setText(info.insertDt);

            // A new answer takes priority over the answered flag. newAnswer 1 shows the new-answer
            // sign whatever isAnswer holds. Otherwise isAnswer 1 picks the answered sign and any
            // other value the unanswered one.
            if (info.newAnswer == 1) {
                imgSign.setImageResource(R.drawable.ask_sgin_newask);
            } else {
                imgSign.setImageResource(info.isAnswer == 1 ? R.drawable.ask_sgin_ask : R.drawable.ask_sgin_unask);
            }
            // The photo is loaded only for a non-empty URL that isn't the text "null", which
            // optString returns for a JSON null; otherwise a reused row shows the layout's head icon.
            if (!TextUtils.isEmpty(info.fromUserUrl) && !info.fromUserUrl.equalsIgnoreCase("null")) {
                MainActivity.IMG_LOADER.display(imgPhoto, info.fromUserUrl);
            } else {
                imgPhoto.setImageResource(R.drawable.icon_head);
            }

            return convertView;
        }
    }

}
