/*
 * Shows the member's tasks and their reminders on one screen, switching a single ListView between
 * a task list and a calendar-driven reminder list. Tasks come from the server or its cache and are
 * written into the local FinalDb on a worker thread; the Handler then rebuilds the visible list
 * from the database, so each list reads stored rows rather than the response itself. In task mode,
 * a status toggle splits rows on whether status equals 3, and tapping a row slides out a menu
 * whose buttons open the task detail or confirm completion with a second request. In calendar
 * mode, the embedded CalendarFragment reports a chosen day, and the reminder adapter lists that
 * day's AlarmInfo rows with the time left; tapping one opens the task it belongs to. A completed
 * task clears the cached list, flips the status tab and fetches the list again.
 */
package com.privano.gxy.remind;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.FinalDb;
import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.assess.AssessFragment;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.AlarmInfo;
import com.privano.gxy.model.RecommondInfo;
import com.privano.gxy.widget.Panel;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.chenai.util.TimeUtil;
import org.chenai.util.Util;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the list's click, long-click and scroll listener, the HTTP listener for request ids 1
 * (task list) and 2 (task completion), and the calendar's choice listener.
 */
public class RemindMainFragment extends BaseFragment implements AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener, OnHttpListener,
        AdapterView.OnItemLongClickListener, CalendarFragment.OnChoiceCalendarListener {

    /**
     * Both adapters take turns on listView; the click handlers tell the current mode by testing
     * listView.getAdapter() instanceof TaskListAdapter.
     */
    private RemindListAdapter mRemindAdapter;
    private TaskListAdapter mTaskAdapter;
    private ListView listView;
    /**
     * Sliding drawer that holds the calendar; it is visible only while typeTab is 1.
     */
    private Panel mPanel;
    private CalendarFragment fragCalendar;
    private View mBottomBar;
    private TextView tvRemindCount;
    private View btnSetStatus;
    private ImageView btnSetType;//切换表格或者日历
    private View btnComplete;
    private View btnUncomplete;
    /**
     * Selected task tab: true lists rows with status 3 and highlights btnComplete, false lists all
     * other rows and highlights btnUncomplete.
     */
    private boolean status;
    /**
     * 0 shows the task list, 1 shows the calendar with that day's reminders; btn_set_type toggles
     * between the two.
     */
    private int typeTab;

    /**
     * Empty-state view for a calendar day with no AlarmInfo rows.
     */
    private View layoutCalendarNonDefault;
    /**
     * Empty-state view shown when the database holds no task rows at all; its button leads to the
     * assessment screen.
     */
    private View layoutNonDefault;

    /**
     * Task rows (RecommondInfo) and alarm rows (AlarmInfo) are both read from this one database
     * file. It is opened in onCreateView, once the fragment has its context.
     */
    private FinalDb db;

    public static RemindMainFragment newInstance() {
        return new RemindMainFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        if (ParamsConfig.IS_TEST_DATA) {
            MobclickAgent.onEvent(getActivity(), "160-isVisitor");
            MobclickAgent.onEvent(getActivity(), "161-isVisitor");
        } else {
            MobclickAgent.onEvent(getActivity(), "160-isLogin");
            MobclickAgent.onEvent(getActivity(), "161-isLogin");
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be opened before init, because init calls onChangeType, which immediately queries
        // db for tasks.
        db = FinalDb.create(getApplicationContext(), "tnb_remind.db");
        mRoot = inflater.inflate(R.layout.fragment_remind_main, container, false);
        init();
        return mRoot;
    }

    public void requestTaskList() {
        // The dialog stays up until the Handler's message 1 or 2, onFailure, or the error branch
        // of parseTaskList cancels it.
        showProDialog("请稍等...");
        String url = UrlMrg.REMIND_LIST;
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), url);
        http.setOnHttpListener(1, this);
        // 设置缓存
        http.setNeedGetCache(true, UserMrg.getCacheKey(url));
        http.startAsynchronous();
    }

    @Override
    public void onItemChoice(CalendarFragment frag, int viewPosition, Calendar calendar) {

        // Reloads the reminder list for the picked day and switches listView to the reminder
        // adapter, so the count text and empty state follow the chosen day.
        List<AlarmInfo> list = getAlarmInfoByCalendar(calendar);
        layoutCalendarNonDefault.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);

        mRemindAdapter.setData(list);
        tvRemindCount.setText(String.format("当天共有%d个提醒", list.size()));

        mRemindAdapter.notifyDataSetChanged();
        listView.setAdapter(mRemindAdapter);
        if (ParamsConfig.IS_TEST_DATA) {
            MobclickAgent.onEvent(getActivity(), "165-isVisitor");
        } else {
            MobclickAgent.onEvent(getActivity(), "165-isLogin");
        }
    }

    @Override
    public void onMonthChange(CalendarFragment frag, Calendar calendar) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // In task mode, a long press toggles the row's sliding menu; in reminder mode, it opens
        // the task that owns the reminder.
        if (listView.getAdapter() instanceof TaskListAdapter) {
            mTaskAdapter.select(view, position);
        } else {
            // The probe carries only the reminder's task id; indexOf returns -1 when no task in
            // the current task list equals it, and then nothing happens.
            RecommondInfo probe = new RecommondInfo();
            probe.setId(mRemindAdapter.getItem(position).getTaskId());
            int index = mTaskAdapter.getListInfos().indexOf(probe);
            if (index > -1) {
                toTaskDetail(index);
            }
        }
        // Returning true consumes the long press, so onItemClick is not also delivered for it.
        return true;
    }

    @Override
    public void onDestroyView() {
        hideRightButton();
        super.onDestroyView();
    }

    public List<RecommondInfo> getTaskList(boolean status) {
        // The two tabs partition the stored tasks: true matches status 3 and false matches every
        // other status value.
        String where = status ? "status=3" : "status!=3";
        List<RecommondInfo> infos = db.findAllByWhere(RecommondInfo.class, where);
        return infos;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_set_status:
                // onChangeTabUI only repaints the tab buttons; onChangeTab reloads the rows and
                // then stores the new status.
                onChangeTabUI(!status);
                onChangeTab(!status);
                break;
            case R.id.btn_set_type:
                // Any typeTab other than 0 switches to 0, so the button alternates between list
                // and calendar.
                onChangeType(typeTab == 0 ? 1 : 0);
                break;
            case R.id.btn_non_jump:
                toAssessFragment();
                break;
            case R.id.btn_top_right:
                toAssessFragment();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listView.getAdapter() instanceof TaskListAdapter) {
            // Rows with status 3 open the detail directly; every other row toggles its sliding
            // menu instead.
            RecommondInfo task = mTaskAdapter.getListInfos().get(position);
            if (task.status == 3) {
                toTaskDetail(task);
            } else {
                mTaskAdapter.select(view, position);
            }
        } else {
            // Same task lookup as in onItemLongClick, so tap and long press behave alike on
            // reminder rows.
            RecommondInfo probe = new RecommondInfo();
            probe.setId(mRemindAdapter.getItem(position).getTaskId());
            int index = mTaskAdapter.getListInfos().indexOf(probe);
            if (index > -1) {
                toTaskDetail(index);
            }

        }
    }

    @Override
    public void onSuccess(int what, byte[] data, boolean isCache) {
        switch (what) {
            case 1:
                // The dialog is not closed here, since parsing continues on a worker thread and
                // the Handler closes it when done.
                parseTaskList(data, isCache);
                break;
            case 2:
                // Completion replies close the dialog at once; parseTaskComplete may open a new
                // one through requestTaskList.
                cancelProDialog();
                parseTaskComplete(data);
                break;
        }
    }

    @Override
    public void onFailure(int what, int errorCode) {
        // Both request ids end here on failure, so the progress dialog is always released.
        cancelProDialog();
        PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
    }

    private void init() {
        layoutCalendarNonDefault = findViewById(R.id.layout_calendar_nodata);
        layoutNonDefault = findViewById(R.id.layout_non_default);
        TextView tvNonMsg = (TextView) findViewById(R.id.tv_non_msg);
        Button btnNonJump = (Button) findViewById(R.id.btn_non_jump);
        ImageView imgNonTag = (ImageView) findViewById(R.id.img_non_tag);
        // Prepares the empty-state message and its button before any data arrives, so the layout
        // is ready when the Handler shows it.
        tvNonMsg.setText(Html.fromHtml("结合您的健康评估结果，我们将为您制定<font color='#1a9293'>个性化的健康任务</font>"));
        btnNonJump.setOnClickListener(this);
        imgNonTag.setImageResource(R.drawable.non_task);
        btnNonJump.setText("先做一份健康评估");
        // Creates fragCalendar, which onChangeType needs when it switches to calendar mode.
        initCalendar();
        setTitle(UserMrg.DEFAULT_MEMBER.name + "的任务");
        mPanel = (Panel) findViewById(R.id.slidingdrawer);
        // Opens the drawer immediately; the drawer stays hidden until calendar mode makes mPanel
        // visible.
        mPanel.setOpen(true, true);

        mTaskAdapter = new TaskListAdapter(getApplicationContext());
        mRemindAdapter = new RemindListAdapter(getApplicationContext());

        listView = (ListView) findViewById(R.id.list_view);// 任务是表格 提醒也是表格

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The task adapter starts empty; onChangeType below fills it from rows stored by an
        // earlier fetch.
        listView.setAdapter(mTaskAdapter);
        listView.setVisibility(View.VISIBLE);
        // Scrolling closes any open row menu; see onScrollStateChanged.
        listView.setOnScrollListener(this);

        mBottomBar = findViewById(R.id.bottom_bar);
        tvRemindCount = (TextView) findViewById(R.id.tv_remind_count);

        btnSetStatus = findViewById(R.id.btn_set_status);
        btnUncomplete = findViewById(R.id.btn_uncomplete);
        btnComplete = findViewById(R.id.btn_complete);
        btnSetStatus.setOnClickListener(this);
        btnSetType = (ImageView) findViewById(R.id.btn_set_type);
        btnSetType.setOnClickListener(this);

        // The order matters: the UI first shows what the database already holds, and
        // requestTaskList then refreshes it when the reply is parsed.
        onChangeTabUI(status);
        onChangeType(typeTab);
        requestTaskList();
    }

    private void initCalendar() {

        // The calendar is embedded with replace, so only one CalendarFragment occupies
        // layout_calendar_content; registering this fragment as its listener delivers day choices
        // to onItemChoice.
        fragCalendar = CalendarFragment.newInstance(0);
        fragCalendar.setOnChoiceCalendarListener(this);
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.replace(R.id.layout_calendar_content, fragCalendar);
        tran.commit();
    }

    private void toTaskDetail(RecommondInfo task) {

        RemindDetailFragment frag = RemindDetailFragment.newInstance();
        frag.setTaskInfo(task);
        // The detail fragment receives the task object itself; a Umeng event, picked by
        // IS_TEST_DATA, is logged after navigating.
        toFragment(frag, true, true);
        if (ParamsConfig.IS_TEST_DATA) {
            MobclickAgent.onEvent(getActivity(), "162-isVisitor");
        } else {
            MobclickAgent.onEvent(getActivity(), "162-isLogin");
        }
    }

    private void toTaskDetail(int position) {
        // position indexes mTaskAdapter's current list, which holds only the tasks of the selected
        // status tab.
        toTaskDetail(mTaskAdapter.getItem(position));
    }

    private void toCompleteTask(int position) {
        toCompleteTask(mTaskAdapter.getItem(position));
    }

    private void toCompleteTask(final RecommondInfo info) {
        // One listener serves both buttons; it sends the completion request only when which equals
        // R.id.btn_ok, and any other value falls through to default.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case R.id.btn_ok:
                        showProDialog("请稍等...");
                        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.TASK_COMPLETE);
                        // The server identifies the task by its memberTaskId (stored as info.id)
                        // together with its vhActionId.
                        http.setPostValueForKey("memberTaskId", info.id);
                        http.setPostValueForKey("vhActionId", info.vhActionId);
                        // Id 2 routes the reply to parseTaskComplete in onSuccess.
                        http.setOnHttpListener(2, RemindMainFragment.this);
                        http.startAsynchronous();
                        break;

                    default:
                        break;
                }
            }
        };
        // Opening the dialog sends nothing; the request starts only from the listener above.
        CustomDialog dialog = new CustomDialog.Builder(getActivity()).setTitle("提示").setMessage("您确定完成该任务吗？完成后将不再提醒。")
                .setPositiveButton("确定", listener).setNegativeButton("取消", listener).create();
        dialog.show();
    }

    /**
     * 显示测试数据对话框
     */

    private void showTestDataDialog() {
        // Shown instead of the completion dialog while IS_TEST_DATA is set.
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage("您目前是游客，无法进行该操作，建议您注册/登录掌控高血压，获得权限。");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).toLoginFragment(true);
            }
        });
        builder.create().show();
    }

    /**
     * Formats a "yyyy-MM-dd HH:mm:ss" string as "今日 HH:mm" when it falls on the current day, and
     * as "yyyy-MM-dd HH:mm" otherwise; a parse failure is printed and yields "".
     */
    private String getRemindTime(String sTime) {
        String sRet = "";
        try {
            Calendar curCal = Calendar.getInstance();
            Calendar tempCal = Calendar.getInstance();
            long remindTime = TimeUtil.getUTC(sTime, "yyyy-MM-dd HH:mm:ss");
            tempCal.setTimeInMillis(remindTime);
            if (TimeUtil.isSameDay(curCal, tempCal)) {
                sRet = String.format("今日 %s", TimeUtil.fomateTime(remindTime, "HH:mm"));
            } else {
                sRet = String.format(TimeUtil.fomateTime(remindTime, "yyyy-MM-dd HH:mm"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRet;
    }

    /**
     * Returns the colored time-left text for a task, or an empty Spanned when status is not 0, the
     * end time has passed, or endDt fails to parse.
     */
    private Spanned getRemainderTime(RecommondInfo info) {

        try {
            long endtime = TimeUtil.getUTC(info.endDt, "yyyy-MM-dd HH:mm:ss");
            long curtime = System.currentTimeMillis();
            if (info.status != 0) {
                return Html.fromHtml("");
            } else {
                if (TimeUtil.isBefore(curtime, endtime)) {
                    if (TimeUtil.isOffer24hour(endtime, curtime)) {
                        // Worked example: 5,430,000 ms left gives hour = 1, and 1,830,000 ms
                        // remain, so minute = 30 + 1 = 31; with 30,000 ms left the text reads 0
                        // hours 1 minute, since the +1 rounds partial minutes up.
                        long remaining = endtime - curtime;
                        long hour = remaining / (60 * 60 * 1000);
                        long minute = remaining % (60 * 60 * 1000) / (60 * 1000) + 1;
                        return Html.fromHtml(String.format("还剩<font color='#fa5e5b'>%d</font>小时<font color='#fa5e5b'>%d</font>分钟", hour, minute));
                    } else {
                        // Outside the hour-and-minute case, the text shows whole days as computed
                        // by TimeUtil.getOfferDay.
                        long day = TimeUtil.getOfferDay(endtime, curtime);
                        return Html.fromHtml(String.format("还剩<font color='#fa5e5b'>%d</font>天", day));
                    }
                }
            }
            return Html.fromHtml("");
        } catch (Exception e) {
            return Html.fromHtml("");
        }
    }

    /**
     * Same countdown as the task overload but from raw millisecond times, with no status check;
     * the reminder rows use this one.
     */
    private Spanned getRemainderTime(long endtime, long curtime) {

        try {
            if (TimeUtil.isBefore(curtime, endtime)) {

                if (TimeUtil.isOffer24hour(endtime, curtime)) {
                    long remaining = endtime - curtime;
                    long hour = remaining / (60 * 60 * 1000);
                    long minute = remaining % (60 * 60 * 1000) / (60 * 1000) + 1;
                    return Html.fromHtml(String.format("还剩<font color='#fa5e5b'>%d</font>小时<font color='#fa5e5b'>%d</font>分钟", hour, minute));
                } else {
                    long day = TimeUtil.getOfferDay(endtime, curtime);
                    return Html.fromHtml(String.format("还剩<font color='#fa5e5b'>%d</font>天", day));
                }

            }
            // Times at or past the end produce empty text rather than a negative count.
            return Html.fromHtml("");
        } catch (Exception e) {
            return Html.fromHtml("");
        }
    }

    /**
     * 解析任务完成
     *
     * @param data 服务器返回的数据
     */
    private void parseTaskComplete(byte[] data) {
        // Runs on the thread that delivered onSuccess; any parse exception is only printed, and
        // the dialog has already been cancelled in onSuccess.
        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) {

                showToast(packet.getResultMsg());
                // 任务完成 删除缓存
                PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.REMIND_LIST));
                // Flips the status tab, showing the other status group right after a completion.
                onChangeTabUI(!status);
                onChangeTab(!status);
                // Refetches so the database, and through it both lists, pick up the new task
                // status.
                requestTaskList();
                if (ParamsConfig.IS_TEST_DATA) {
                    MobclickAgent.onEvent(getActivity(), "164-isVisitor");
                } else {
                    MobclickAgent.onEvent(getActivity(), "164-isLogin");
                }
            } else {
                // A non-zero result code is shown through the shared error handler, and the list
                // is left unchanged.
                PrivanoHttpErrorControl.parseError(getActivity(), packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Constructed without a Looper, so it runs on the thread that creates the fragment; the worker
     * thread in parseTaskList posts here to touch views safely.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success: closes the dialog, redraws the current mode from the database, then
                // chooses between the empty state and the bottom bar by the total number of stored
                // tasks of either status.
                case 1:
                    cancelProDialog();
                    onChangeType(typeTab);
                    if (db.findAll(RecommondInfo.class).size() == 0) {
                        layoutNonDefault.setVisibility(View.VISIBLE);
                        mBottomBar.setVisibility(View.GONE);
                    } else {
                        mBottomBar.setVisibility(View.VISIBLE);
                        layoutNonDefault.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    cancelProDialog();
                    break;
                // Shows the progress dialog from a posted message; the select method also posts
                // its delayed scroll through this Handler.
                case 3:
                    showProDialog("请稍等....");
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * 解析数据
     *
     * @param data 服务器返回的数据
     */
    private void parseTaskList(final byte[] data, final boolean fromCache) {
        // Only the result-code check runs on the calling thread; parsing and database writes run
        // on a new thread, which reports back through mHandler.
        try {
            final PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // A cached reply carries rows already saved by an earlier fetch, so
                            // only the redraw is needed.
                            if (!fromCache) {
                                JSONArray jsonArray = packet.getJSONObject("body").getJSONArray("rows");
                                int rows = jsonArray.length();
                                ArrayList<RecommondInfo> lstRemindInfo = new ArrayList<RecommondInfo>();
                                for (int i = 0; i < rows; i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    RecommondInfo info = new RecommondInfo();
                                    info.updateStatusDt = obj.optString("updateStatusDt");
                                    info.endDt = obj.optString("endDt");
                                    info.startDt = obj.optString("startDt");
                                    info.taskDesc = obj.optString("taskDesc");
                                    // isRemind is true only when the JSON value is exactly 1; a
                                    // missing key reads as 0 through optInt.
                                    info.isRemind = obj.optInt("isRemind") == 1;
                                    info.id = obj.optString("memberTaskId");
                                    info.status = obj.optInt("status");
                                    info.vhActionId = obj.optString("vhActionId");
                                    info.rateType = obj.optInt("rateType");
                                    info.rateValue = obj.optString("rateValue");
                                    info.remindTime = obj.optString("remindTime");
                                    info.actionDesc = obj.optString("actionDesc");// 任务描述
                                    lstRemindInfo.add(info);

                                }

                                // The stored task rows are replaced with this reply's rows before
                                // the reminders are rescheduled from the database.
                                db.deleteByWhere(RecommondInfo.class, "");
                                db.saveList(lstRemindInfo);
                                // RemindMrg is called after saveList, so it reads the freshly
                                // written rows.
                                RemindMrg.getInstance(getApplicationContext()).startRemindInfoAlarm();
                                // The raw response is cached only when it contains rows, so an
                                // empty reply leaves no cache entry and the next request goes to
                                // the server.
                                if (!lstRemindInfo.isEmpty()) {
                                    PrivanoHttp.setCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.REMIND_LIST), 600000L, data);
                                }

                            }
                            // Sent after every successful pass, including cache replays.
                            mHandler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse or database failure only closes the dialog, leaving the
                            // previous list on screen.
                            mHandler.sendEmptyMessage(2);
                        }

                    }
                }).start();

            } else {
                // The dialog must be closed here because no worker thread was started.
                cancelProDialog();
                PrivanoHttpErrorControl.parseError(getActivity(), packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only changes the tab highlights; the data is loaded by onChangeTab.
     */
    private void onChangeTabUI(boolean status) {
        if (status) {
            btnComplete.setBackgroundResource(R.drawable.remind_tab_bg);
            btnUncomplete.setBackgroundResource(0);
        } else {
            btnUncomplete.setBackgroundResource(R.drawable.remind_tab_bg);
            btnComplete.setBackgroundResource(0);
        }
    }

    private void onChangeTab(boolean status) {
        // Clears the menu state because the rows are about to be replaced and any open-row views
        // would no longer match their positions.
        mTaskAdapter.currentPosition = -1;
        mTaskAdapter.curView = null;
        mTaskAdapter.oldView = null;
        List<RecommondInfo> list = getTaskList(status);
        mTaskAdapter.setData(list);
        mTaskAdapter.notifyDataSetChanged();
        // Stored last, so onChangeTab can be called with the current status to simply reload.
        RemindMainFragment.this.status = status;
    }

    private void onChangeType(int type) {
        // Task mode: hides the calendar drawer and count line, shows the status toggle and reloads
        // the current status tab into listView.
        if (type == 0) {
            mPanel.setVisibility(View.GONE);
            btnSetStatus.setVisibility(View.VISIBLE);
            mTaskAdapter.currentPosition = -1;
            onChangeTab(status);
            listView.setAdapter(mTaskAdapter);
            tvRemindCount.setVisibility(View.GONE);
            setTitle(UserMrg.DEFAULT_MEMBER.name + "的任务");
        } else if (1 == type) {
            setTitle(UserMrg.DEFAULT_MEMBER.name + "的任务");
            btnSetStatus.setVisibility(View.GONE);
            mPanel.setVisibility(View.VISIBLE);
            tvRemindCount.setVisibility(View.VISIBLE);

            List<AlarmInfo> list = getAlarmInfoByCalendar(Calendar.getInstance());
            layoutCalendarNonDefault.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);

            mRemindAdapter.setData(list);
            tvRemindCount.setText(String.format("当天共有%d个提醒", list.size()));
            mRemindAdapter.notifyDataSetChanged();
            listView.setAdapter(mRemindAdapter);

            // fragCalendar.update() redraws the calendar on entering this mode; the task empty
            // state is also hidden because this mode uses layoutCalendarNonDefault instead.
            fragCalendar.update();
            layoutNonDefault.setVisibility(View.GONE);
            hideRightButton();
        }
        // The icon shows the mode the button switches to: tab_alarm while tasks are listed,
        // tab_task while the calendar is shown; typeTab is stored last.
        btnSetType.setImageResource(type == 0 ? R.drawable.tab_alarm : R.drawable.tab_task);
        typeTab = type;

    }

    /**
     * 获取当天的列表数据
     */
    private List<AlarmInfo> getAlarmInfoByCalendar(Calendar cal) {
        // The SQL date() call drops the time part on both sides, so every AlarmInfo whose time
        // falls on the same calendar day as cal matches, regardless of the hour.
        List<AlarmInfo> infos = db.findAllByWhere(AlarmInfo.class,
                String.format("date(time)=date('%s')", TimeUtil.fomateTime(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss")));
        return infos;
    }

    /**
     * Lists one day's AlarmInfo rows with their message, time and countdown; its rows never show
     * the sliding menu.
     */
    class RemindListAdapter extends BaseAdapter {

        private List<AlarmInfo> mAlarmInfos = new ArrayList<AlarmInfo>();
        private LayoutInflater inflater;

        public RemindListAdapter(Context context) {

            mAlarmInfos = new ArrayList<AlarmInfo>();
            inflater = LayoutInflater.from(context);
        }

        public RemindListAdapter(Context context, ArrayList<AlarmInfo> list) {
            mAlarmInfos = list;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the caller's list rather than copying it; notifyDataSetChanged must follow for the
         * ListView to redraw.
         */
        public void setData(List<AlarmInfo> list) {
            mAlarmInfos = list;
        }

        @Override
        public int getCount() {
            return mAlarmInfos.size();
        }

        public int getItemViewType(int pos) {
            return pos;
        }

        @Override
        public AlarmInfo getItem(int position) {
            return mAlarmInfos.get(position);
        }

        @Override
        public long getItemId(int pos) {
            return pos;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            // Inflates and binds a holder only for new views; recycled views reuse the holder
            // stored in their tag.
            if (convertView == null) {

                view = inflater.inflate(R.layout.item_remind, parent, false);
                holder = new ViewHolder();

                holder.layoutMenu = (LinearLayout) view.findViewById(R.id.layout_hide_menu);
                holder.status = (ImageView) view.findViewById(R.id.img_sgin);
                holder.name = (TextView) view.findViewById(R.id.tv_content);
                holder.time = (TextView) view.findViewById(R.id.tv_value);
                holder.desc = (TextView) view.findViewById(R.id.tv_decs);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            try {
                AlarmInfo remindInfo = mAlarmInfos.get(position);
                holder.name.setText(remindInfo.getMsg());
                holder.time.setText(remindInfo.getTime());
                long curTime = System.currentTimeMillis();
                // Reminder times are parsed with minute precision; a failure is printed, and the
                // row keeps whatever text was already set.
                long rmdTime = TimeUtil.getUTC(remindInfo.getTime(), "yyyy-MM-dd HH:mm");
                holder.desc.setText(getRemainderTime(rmdTime, curTime));
                // Hidden on each bind, because recycled rows may come from the task adapter layout
                // with a visible menu.
                holder.layoutMenu.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Shared by both adapters, which inflate the same item layout. Only the reminder rows fill
     * desc, and only the task rows fill layoutContent, menu1 and menu2.
     */
    class ViewHolder {
        public View layoutContent;
        public TextView name;
        public TextView time;
        public TextView desc;
        public ImageView status;
        public ImageView icon;
        public ImageView menu1;
        public ImageView menu2;
        public ImageView menu3;
        public LinearLayout layoutMenu;
    }

    /**
     * Lists tasks and manages one sliding menu at a time: currentPosition and curView mark the row
     * being opened, and oldView marks the row whose menu must be animated closed.
     */
    class TaskListAdapter extends BaseAdapter implements View.OnClickListener, Animation.AnimationListener {
        private List<RecommondInfo> mTaskInfos;
        private LayoutInflater inflater;

        public TaskListAdapter(Context context) {

            mTaskInfos = new ArrayList<RecommondInfo>();
            inflater = LayoutInflater.from(context);
        }

        public TaskListAdapter(Context context, ArrayList<RecommondInfo> list) {
            mTaskInfos = list;
            inflater = LayoutInflater.from(context);
        }

        public void setData(List<RecommondInfo> list) {
            mTaskInfos = list;
        }

        @Override
        public int getCount() {
            return mTaskInfos.size();
        }

        public int getItemViewType(int pos) {
            return pos;
        }

        @Override
        public RecommondInfo getItem(int position) {
            return mTaskInfos.get(position);
        }

        @Override
        public long getItemId(int pos) {
            return pos;

        }

        /**
         * Index of the row whose menu is open, or -1 for none; getView uses it to restore the menu
         * on recycled views.
         */
        public int currentPosition = -1;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            if (convertView == null) {

                view = inflater.inflate(R.layout.item_remind, parent, false);
                holder = new ViewHolder();
                holder.layoutMenu = (LinearLayout) view.findViewById(R.id.layout_hide_menu);
                holder.layoutContent = view.findViewById(R.id.layout_content);
                holder.menu1 = (ImageView) view.findViewById(R.id.btn_browse);
                holder.menu2 = (ImageView) view.findViewById(R.id.btn_complete);
                holder.status = (ImageView) view.findViewById(R.id.img_sgin);
                holder.name = (TextView) view.findViewById(R.id.tv_content);
                holder.time = (TextView) view.findViewById(R.id.tv_value);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            try {
                RecommondInfo taskInfo = mTaskInfos.get(position);
                holder.name.setText(taskInfo.taskDesc);

                // Rows with status 4 get the sgin_time_over mark and no date; all other rows clear
                // the mark and show their end date.
                if (taskInfo.status == 4) {
                    holder.status.setImageResource(R.drawable.sgin_time_over);
                    holder.menu1.setImageResource(R.drawable.btn_browse);
                    holder.time.setText("");

                } else {
                    holder.status.setImageBitmap(null);
                    holder.menu1.setImageResource(R.drawable.btn_browse);
                    try {
                        // Keeps only the part before the first space (the date); if endDt has no
                        // space, substring throws and the full string is shown instead.
                        holder.time.setText("任务完成时间：" + taskInfo.endDt.substring(0, taskInfo.endDt.indexOf(" ")));
                    } catch (Exception e) {
                        holder.time.setText("任务完成时间：" + taskInfo.endDt);
                    }

                }
                // Re-applies the open menu when its row is rebound, and records that view as
                // oldView so the next select can close it.
                if (position == currentPosition) {
                    holder.layoutMenu.setVisibility(View.VISIBLE);
                    holder.menu1.setTag(position);
                    holder.menu2.setTag(position);
                    holder.menu1.setOnClickListener(this);
                    holder.menu2.setOnClickListener(this);
                    // The view may be recycled, so oldView always follows the latest bind of the
                    // open row.
                    oldView = view;
                } else {
                    holder.layoutMenu.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        public void addFootItem(RecommondInfo info) {

            mTaskInfos.add(info);
        }

        public List<RecommondInfo> getListInfos() {

            return mTaskInfos;
        }

        /**
         * Row view whose menu is currently open, or null; onAnimationEnd promotes it to oldView.
         */
        public View curView;

        /**
         * Does nothing unless a menu is marked open; it resets currentPosition at once, but
         * animates only when the menu is still visible.
         */
        public void closeMenu(View item, int position) {
            if (position != -1 && item != null) {
                currentPosition = -1;
                ViewHolder holder = (ViewHolder) item.getTag();
                if (holder.layoutMenu.getVisibility() == View.VISIBLE) {
                    // The menu is 142 dp wide; the content and the menu slide by this many pixels
                    // in opposite directions.
                    int menuWidth = Util.dip2px(getApplicationContext(), 142);
                    // Disabling the buttons stops taps while the menu slides away.
                    holder.menu1.setEnabled(false);
                    holder.menu2.setEnabled(false);
                    translateAnimation(holder.layoutContent, menuWidth, 0, 0, 0, 300, null, true);
                    translateAnimation(holder.layoutMenu, 0, -menuWidth, 0, 0, 300, this, false);

                    curView = null;
                }
            }
        }

        /**
         * Toggles the tapped row: selecting the open row again clears the marks, while a new row
         * gets its buttons tagged with its position and slides its menu in as the content moves
         * right.
         */
        public void select(View item, final int position) {
            int menuWidth = Util.dip2px(getApplicationContext(), 142);

            // No animation runs in this branch; the oldView block below slides the row closed when
            // oldView points at it.
            if (position == currentPosition) {
                currentPosition = -1;
                curView = null;

            } else {
                currentPosition = position;
                ViewHolder holder = (ViewHolder) item.getTag();
                View menuLayout = holder.layoutMenu;
                menuLayout.setVisibility(View.VISIBLE);
                curView = item;
                holder.menu1.setTag(position);
                holder.menu2.setTag(position);
                holder.menu1.setEnabled(true);
                holder.menu2.setEnabled(true);
                holder.menu1.setOnClickListener(this);
                holder.menu2.setOnClickListener(this);

                // Both animations keep their end state through fillAfter, so the menu stays drawn
                // in place after sliding in.
                translateAnimation(menuLayout, -menuWidth, 0, 0, 0, 300, null, true);
                translateAnimation(holder.layoutContent, 0, menuWidth, 0, 0, 300, null, true);

            }

            // Closes the previously open row; its closing animation reports to onAnimationEnd,
            // which hides that menu and moves curView into oldView.
            if (oldView != null) {
                ViewHolder holder = (ViewHolder) oldView.getTag();
                holder.menu1.setEnabled(false);
                holder.menu2.setEnabled(false);
                translateAnimation(holder.layoutContent, menuWidth, 0, 0, 0, 300, null, true);
                translateAnimation(holder.layoutMenu, 0, -menuWidth, 0, 0, 300, this, false);
            } else {
                oldView = item;
            }

            // Scrolls the opened row into view after 100 ms, once the slide has begun.
            if (currentPosition != -1) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(position);
                    }
                }, 100);

            }

        }

        /**
         * A TranslateAnimation moves only the drawing, not the view's layout; fillAfter decides
         * whether the end position is kept once the animation ends.
         */
        private void translateAnimation(View view, int fromX, int toX, int fromY, int toY, int duration, Animation.AnimationListener l, boolean fillAfter) {
            Animation anim = new TranslateAnimation(fromX, toX, fromY, toY);
            anim.setDuration(duration);
            anim.setFillAfter(fillAfter);
            anim.setAnimationListener(l);
            view.startAnimation(anim);
        }

        @Override
        public void onClick(View v) {
            // The tag is the row position set in select or getView; it indexes the current tab's
            // list.
            int position = (Integer) v.getTag();
            switch (v.getId()) {
                // 完成
                case R.id.btn_complete:
                    if (ParamsConfig.IS_TEST_DATA) {
                        showTestDataDialog();
                    } else {
                        toCompleteTask(position);
                    }
                    break;
                case R.id.btn_browse:
                    toTaskDetail(position);
                    break;
            }
            // Clears the mark without animating, so the menu is still drawn until the next rebind
            // or select.
            currentPosition = -1;
        }

        /**
         * Row whose menu is closing or was opened last; the select method and onAnimationEnd hand
         * this value over in turn.
         */
        public View oldView;

        /**
         * Runs for closing animations only, since those are the only ones given this listener; it
         * hides the closed menu and makes the currently open row the next to close.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            if (oldView != null) {
                ViewHolder holder = (ViewHolder) oldView.getTag();
                holder.layoutMenu.setVisibility(View.GONE);
                oldView = curView;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    private void toAssessFragment() {
        toFragment(AssessFragment.newInstance(), true, true);
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change closes the open menu, because rows are about to be recycled and
        // positions would no longer match.
        mTaskAdapter.closeMenu(mTaskAdapter.curView, mTaskAdapter.currentPosition);

    }

}
