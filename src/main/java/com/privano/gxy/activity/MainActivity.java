/*
 * Runs the main screen of the app as a sliding-menu activity with a left and a right menu fragment
 * around a centre area whose content fragment is swapped through FragmentMrg. onCreate builds the
 * menus, then picks the first screen: guide, login, trial data or home. It also starts the rating
 * prompt and the meter-reading listener. A broadcast receiver and jump() turn push messages into
 * dialogs or fragment switches. Meter readings and blood-pressure pushes go to the server through
 * PrivanoHttp, whose replies come back to listeners that clear caches, send a refresh broadcast or
 * show a dialog.
 */
package com.privano.gxy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.ask.AskListFragment;
import com.privano.gxy.ask.AskQuestionFragment;
import com.privano.gxy.assess.AssessFragment;
import com.privano.gxy.common.CommonActivity;
import com.privano.gxy.db.DBManager;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.index.FirstFragment1;
import com.privano.gxy.index.FirstIconPhotoFragment;
import com.privano.gxy.index.FirstTargetFragment;
import com.privano.gxy.index.IndexFragment;
import com.privano.gxy.index.LeftFragment;
import com.privano.gxy.index.RightFragment;
import com.privano.gxy.member.MemberCenterFragment;
import com.privano.gxy.model.MemberInfo;
import com.privano.gxy.model.PushInfo;
import com.privano.gxy.more.FeedbackFragment;
import com.privano.gxy.more.GuideFragment;
import com.privano.gxy.more.WebFragment;
import com.privano.gxy.record.RecordCalendarFragment;
import com.privano.gxy.remind.MyTaskCenterFragment;
import com.privano.gxy.task.CheckTaskFragment;
import com.privano.gxy.task.DoctorRecommendFragment;
import com.privano.gxy.task.TaskCenterFragment;
import com.privano.gxy.task.TaskDetailFragment;
import com.privano.gxy.tendency.TendencyAddFragment;
import com.privano.gxy.tool.blood.BloodUtil;
import com.privano.gxy.user.LoginFragment;
import com.privano.gxy.view.SingleInputItemWindow;
import com.privano.gxy.widget.TitleBarView;
import com.privano.http.KWHttpRequest;
import com.privano.tool.BloodListener;
import com.privano.tool.PrivanoDialogMrg;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

import net.tsz.afinal.FinalBitmap;

import org.chenai.util.NetStatusManager;
import org.chenai.util.TimeUtil;
import org.chenai.util.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener, OnHttpListener,
        CommonActivity {

    /**
     * Shared image loader set by initImgLoader during onCreate; it stays null until then.
     */
    public static FinalBitmap IMG_LOADER;
    private static IntentFilter MAIN_FILTER = new IntentFilter(
            // 用于接收某个应用,跳去的dialog
            "com.baidu.pushdemo.action.ACTION_PUSH_CLICK");
    /**
     * True between onResume and onPause, so other code can check whether this screen is in the
     * foreground.
     */
    public static boolean isStart;
    private boolean beCreated;

    /**
     * isCreated returns true from the first call of this method on, whatever argument is passed.
     */
    public void setCreate(boolean beFirstCreate) {
        this.beCreated = true;
    }

    public boolean isCreated() {
        return beCreated;
    }

    /**
     * Builds a new loader that caches under ParamsConfig.IMG_CACHE_PATH when an SD card exists,
     * and in the default location otherwise. Unlike initImgLoader it sets no loading or failure
     * image and does not touch IMG_LOADER.
     */
    public static FinalBitmap createImgLoader(Context cxt) {
        FinalBitmap imgload;
        if (!Util.SDCardExists()) {
            imgload = FinalBitmap.create(cxt);
        } else {
            imgload = FinalBitmap.create(cxt, ParamsConfig.IMG_CACHE_PATH);
        }
        imgload.configCompressFormat(Bitmap.CompressFormat.PNG);
        return imgload;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrivanoHttp.DEBUG = true;
        UrlMrg.checkHostAddr(this);
        MobclickAgent.openActivityDurationTrack(false);// 禁止默认的页面统计方式
        mReceiver = new MainReceiver();
        // Adds the "dialog" action next to the push-click action, so MainReceiver can tell the two
        // apart by action.
        MAIN_FILTER.addAction("dialog");
        // Because of the permission argument, only senders that hold this permission reach the
        // receiver. onDestroy unregisters it.
        registerReceiver(mReceiver, MAIN_FILTER, "com.privano.gxy.permission.PUSH", null);// 只收本应用发出的广播

        setContentView(R.layout.frame_center);
        initImgLoader();

        KWHttpRequest.DEBUG = true;
        init();
        MobclickAgent.onError(this);// 加入错误统计

        // The transaction committed in init() is asynchronous; running the pending transactions
        // first attaches mLeftFragment before its method is called.
        getSupportFragmentManager().executePendingTransactions();// LeftFragment needs its context for checkUpdate
        mLeftFragment.checkUpdate();
        ParamsConfig.updateConfig(getApplicationContext());
        DBManager.checkDbVersion(getApplicationContext());
        // The rating popup is anchored on the title bar, so it is shown after a delay rather than
        // during onCreate.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                initCheckGrade();
            }
        }, 1500);// 延迟1.5秒
        // Runs on every onCreate, while onStop closes the meter connection.
        waitBloodData();
    }

    // 等待接收血糖数据
    private void waitBloodData() {
        // Sets a listener on the BloodUtil singleton. Each reading opens a confirmation dialog,
        // and only the positive button uploads the value through saveBloodData.
        BloodUtil bd = BloodUtil.getInstance();

        final BloodListener listener = new BloodListener() {
            @Override
            public void onConnectSuccess() {
                Toast.makeText(getApplicationContext(), "与仪器连接成功！",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectFail() {

            }

            // Value may be called with any reading; it is passed on as its Double string form, for
            // example 6.5 becomes "6.5".
            @Override
            public void onChangeValue(final Double value) {

                CustomDialog.Builder builder = new CustomDialog.Builder(
                        MainActivity.this);
                builder.setMessage("检测到来自血糖仪器的数据，是否上传？");
                builder.setPositiveButton("是",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // 上传
                                System.out.println("========血糖值："
                                        + String.valueOf(value) + "=======");
                                try {
                                    // A JSONException from building the request is turned into a
                                    // toast, so the dialog click never throws.
                                    saveBloodData(value.toString());
                                } catch (JSONException e) {
                                    Toast.makeText(getApplicationContext(), "血糖采集错误！", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }

                            }
                        });
                builder.setNegativeButton("否", null);
                builder.create().show();
            }
        };
        bd.setListener(listener);

    }

    /**
     * 保存血糖数据
     */
    public void saveBloodData(String bsv) throws JSONException {
        // 早餐前（空腹）、早餐后、
        // 中餐前（空腹）、中餐后、
        // 晚餐前（空腹）晚餐后、睡觉前
        String[] mTimeArray = {"00:00", "08:00", "10:00", "12:00", "14:00",
                "18:00", "20:00"};
        String[] mTimeCode = {"beforeBreakfast", "afterBreakfast",
                "beforeLunch", "afterLunch", "beforeDinner", "afterDinner",
                "beforeSleep"};
        // The default is the last slot. Each pass of the loop overwrites it, so when no slot start
        // lies before now, index ends at 0.
        int index = mTimeArray.length - 1;
        // Scans slot starts from latest to earliest and stops at the first that is strictly
        // earlier than now. For example, at 13:30 the loop skips 20:00, 18:00 and 14:00, stops at
        // 12:00 (i=3) and gives "afterLunch". At exactly 08:00 the comparison is not strict-less,
        // so the loop falls to 00:00 and gives "beforeBreakfast".
        for (int i = mTimeArray.length - 1; i >= 0; i--) {
            try {
                long slotStart = TimeUtil.getUTC(mTimeArray[i], "HH:mm");
                // Now is cut to HH:mm and parsed the same way as the slot starts, so only time of
                // day is compared and the date drops out.
                long now = TimeUtil.getUTC(TimeUtil.fomateTime(System.currentTimeMillis(), "HH:mm"),
                        "HH:mm");
                // Set after both parses. If a parse throws, index keeps the value from the
                // previous pass.
                index = i;
                if (now > slotStart) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String code = mTimeCode[index];
        JSONArray arr = new JSONArray();
        // The record time keeps the full date to the minute, unlike the slot comparison above.
        String time = TimeUtil.fomateTime(System.currentTimeMillis(),
                "yyyy-MM-dd HH:mm");

        JSONObject obj = new JSONObject();
        obj.put("time", time);
        obj.put("code", code);
        obj.put("value", bsv);
        arr.put(obj);

        String paramStr = arr.toString();
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
                UrlMrg.TENDENCY_INPUT);

        http.setPostValueForKey("paramStr", paramStr);
        http.setOnHttpListener(1, new OnHttpListener() {

            @Override
            public void onSuccess(int what, byte[] data, boolean fromCache) {
                try {
                    PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
                    // Result code 0 means the reading was stored. The home and trend-point caches
                    // are cleared so those screens refetch, and "ACTION_BLOOD" tells any
                    // registered receiver to refresh.
                    if (packet.getResultCode() == 0) {
                        PrivanoHttp.clearCache(getApplicationContext(),
                                UserMrg.getCacheKey(UrlMrg.INDEX));
                        PrivanoHttp.clearCache(getApplicationContext(),
                                UserMrg.getCacheKey(UrlMrg.TENDENCY_POINT_LIST));
                        sendBroadcast(new Intent("ACTION_BLOOD"));
                    } else {
                        // Any other result code is handed to the shared error handler with this
                        // activity as context.
                        PrivanoHttpErrorControl.parseError(MainActivity.this, packet);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int what, int errorCode) {
                Toast.makeText(getApplicationContext(), "与服务器连接失败！", Toast.LENGTH_LONG)
                        .show();
            }
        });
        http.startAsynchronous();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the activity start to the push library. onStop reports the matching stop.
        PushManager.activityStarted(this);
    }

    /**
     * 推送启动
     */
    public void startPush() {
        PushConstants.restartPushService(this);
        PushManager.startWork(getApplicationContext(),
                0,
                "YOUR_BAIDU_PUSH_API_KEY");
    }

    /**
     * Same storage choice as createImgLoader, but assigns the shared IMG_LOADER and shows the head
     * icon while loading and on failure.
     */
    private void initImgLoader() {
        if (!Util.SDCardExists()) {
            IMG_LOADER = FinalBitmap.create(getApplicationContext());
        } else {
            IMG_LOADER = FinalBitmap.create(getApplicationContext(),
                    ParamsConfig.IMG_CACHE_PATH);
        }

        IMG_LOADER.configCompressFormat(Bitmap.CompressFormat.PNG);
        IMG_LOADER.configLoadingImage(R.drawable.icon_head);
        IMG_LOADER.configLoadfailImage(R.drawable.icon_head);
    }

    private TitleBarView mTitleBar;
    private RightFragment mRightFragment;
    private IndexFragment mIndex;

    /**
     * 返回标题栏
     */
    @Override
    public TitleBarView getTitleBar() {
        return mTitleBar;
    }

    /**
     * Exceptions are swallowed, so a null title or a call before init() has found mTitleBar leaves
     * the bar unchanged instead of crashing.
     */
    @Override
    public void setTitle(CharSequence title) {
        try {
            mTitleBar.setTitle(title.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MainReceiver mReceiver;

    /**
     * Handles push intents that carry a PushInfo under the "push" extra; intents without it are
     * ignored. With the "dialog" action, type 1 only shows an info dialog. Other types open the
     * blood-pressure request for busi_type 19, or a dialog whose "查看" button calls jump(). With
     * any other action the receiver calls jump() directly, with no dialog.
     */
    class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable obj = intent.getSerializableExtra("push");
            System.out.println("onReceive");
            if (obj != null) {
                System.out.println("onReceive--->obj");
                // Cast without a type check, so a Serializable of another class under "push" would
                // throw here.
                final PushInfo info = (PushInfo) obj;
                Log.i("aa", info.busi_type + "");
                if ("dialog".equals(intent.getAction())) {
                    System.out.println("onReceive--->obj---》dialog");
                    if (info.type != 1) {
                        if (info.busi_type == 19) {// 推送落地页
                            requestHighPressBlood(info.id + "");

                        } else {
                            CustomDialog.Builder builder = new CustomDialog.Builder(
                                    MainActivity.this);
                            builder.setMessage(info.decs);
                            builder.setTitle(info.title);

                            builder.setPositiveButton("查看",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            jump(info.busi_type, info.id + "",
                                                    info.url, info.title, null);

                                        }
                                    });
                            builder.setNegativeButton("我知道了", null);
                            builder.create().show();
                        }

                    } else {
                        CustomDialog.Builder builder = new CustomDialog.Builder(
                                MainActivity.this);
                        builder.setMessage(info.decs);
                        builder.setTitle(info.title);
                        builder.setNegativeButton("我知道了", null);
                        builder.create().show();

                    }
                } else {
                    jump(info.busi_type, info.id + "", info.url, info.title,
                            null);
                }

            }
        }
    }

    /**
     * Sets up both sliding menus, commits the left and right fragments in one transaction, and
     * picks the first centre fragment. The order of checks matters: trial data with a saved
     * session goes straight to the home screen; otherwise the first launch shows the guide; later
     * launches show login when auto-login is set, or mark the trial-data flag and open
     * FirstFragment1.
     */
    private void init() {

        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);// 左右两侧菜单
        getSlidingMenu().setShadowDrawable(R.drawable.shadow);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);// 直接在代码中加右边缩影
        setBehindContentView(R.layout.frame_left);

        getSlidingMenu().setSecondaryMenu(R.layout.frame_right);// 直接在代码中加右边的view
        getSlidingMenu().setFadeDegree(0.35f);
        getSlidingMenu().setShadowWidth(
                Util.dip2px(getApplicationContext(), 100));
        // Applied after setShadowWidth, so this resource value is the shadow width that stays in
        // effect.
        getSlidingMenu().setShadowWidthRes(R.dimen.slidingmenu_offset);// 直接设置缩影宽度
        getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset); // 距离右边的距离
        mTitleBar = (TitleBarView) findViewById(R.id.layout_top);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        mLeftFragment = new LeftFragment();
        t.replace(R.id.frame_left, mLeftFragment);
        mRightFragment = new RightFragment();
        t.replace(R.id.frame_right, mRightFragment);
        t.commit();

        /**
         * 创建快捷方式
         */
        if (Util.checkFirst(getApplicationContext(), "first")) {
            Util.shortcut(getApplicationContext());
        }

        /**
         * 登录后测试
         */
        if (UserMrg.getTestData(getApplicationContext())
                && !TextUtils.isEmpty(UserMrg
                .getSessionId(getApplicationContext()))) {
            ParamsConfig.IS_TEST_DATA = true;
            toIndexFragment();
            // Returns early so the guide and login checks below are skipped.
            return;
        }
        if (Util.checkFirst(getApplicationContext(), "first_luacher")) {
            toFragment(GuideFragment.newInstance(), false);
        } else {
            if (UserMrg.isAutoLogin(getApplicationContext())) {
                LoginFragment frag = LoginFragment.newInstance();
                toFragment(frag, false);
                // Marked as launched from startup after the fragment has been handed to
                // FragmentMrg.
                frag.setLauncher(true);
            } else {
                // Both the stored flag and the static flag are set, so the next launch takes the
                // trial-data branch above once a session id exists.
                UserMrg.setTestData(getApplicationContext(), true);
                ParamsConfig.IS_TEST_DATA = true;
                toFragment(FirstFragment1.newInstance(), false);
            }
        }
    }

    /**
     * 去登陆
     *
     * @param canBack
     */
    public void toLoginFragment(boolean canBack) {
        LoginFragment frag = LoginFragment.newInstance();
        toFragment(frag, canBack);
    }

    /**
     * False before toIndexFragment has ever run, since mIndex is then null.
     */
    public boolean isIndexFragment() {
        return mIndex == null ? false : mIndex.isVisible();
    }

    /**
     * Creates a new home fragment every time, replaces the current content without a back step,
     * and asks the right menu to reload members.
     */
    public void toIndexFragment() {
        mIndex = IndexFragment.newInstance();
        toFragment(mIndex, false);
        updateMemberList();
    }

    public IndexFragment getIndexFragment() {
        return mIndex;
    }

    /**
     * 打开成员中心
     */
    public void toMemberCenter(final MemberInfo info) {
        MemberCenterFragment frag = MemberCenterFragment.newInstance();
        toFragment(frag, true);
    }

    /**
     * Resets the centre to the home screen first, so the pushed fragment, added with canBack true,
     * goes back to home.
     */
    public final void toFragmentAfterIndex(Fragment frag, boolean anim) {
        toIndexFragment();
        toFragment(frag, true, anim);
    }

    /**
     * 使用Fragment
     *
     * @param fragment
     * @param canBack  能否退到登陆后的主页
     */
    @Override
    public final void toFragment(Fragment fragment, boolean canBack) {
        toFragment(fragment, canBack, false);
    }

    /**
     * 使用Fragment
     *
     * @param frag
     * @param canBack
     * @param anim
     */
    @Override
    public final void toFragment(Fragment frag, boolean canBack, boolean anim) {
        FragmentMrg.toFragment(this, frag, canBack, anim);
        closeRight();
        closeLeft();

    }

    /**
     * 向右推动画
     *
     * @param mTran
     */
    public void postToRightAnim(FragmentTransaction mTran) {
        // Enter and exit animations for moving forward; postToLeftAnim uses the mirrored pair.
        mTran.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 向左推动画
     *
     * @param mTran
     */
    public void postToLeftAnim(FragmentTransaction mTran) {
        mTran.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
    }

    private LeftFragment mLeftFragment;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);// 友盟
        isStart = true;
    }

    @Override
    protected void onPause() {
        isStart = false;
        super.onPause();
        MobclickAgent.onPause(this);// 友盟
    }

    /**
     * On each focus gain, the top of the visible display frame is saved as the status bar height
     * under "top_height" in the "setting" preferences, overwriting the old value, for code that
     * needs the offset.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Rect rect = new Rect();
            View view = getWindow().getDecorView();
            view.getWindowVisibleDisplayFrame(rect);
            int topBarHeight = rect.top; // 顶部状态栏高度
            SharedPreferences sp = getApplicationContext().getSharedPreferences(
                    "setting", Context.MODE_PRIVATE);
            sp.edit().putInt("top_height", topBarHeight).commit();
        }
    }

    private int oldTabId;

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The title bar's left button acts like the hardware back key: FragmentMrg gets the first
        // chance, and the default back runs only if it does not handle the event.
        if (R.id.btn_top_left == id) {
            if (!FragmentMrg.onKeyBack(this)) {
                super.onBackPressed();
            }

        } else if (oldTabId == id) {

        }

    }

    private void exit() {
        finish();// 退出
    }

    /**
     * 退出程序
     */
    private int exitCount = 0;

    /**
     * Uses post-increment, so the first press sees 0, shows a toast and schedules a reset to 0 one
     * second later. A second press within that second sees a value above 0 and finishes the
     * activity.
     */
    public void tryExit() {
        if (this.exitCount++ > 0) {
            exit();
        } else {
            Toast.makeText(this, "再按一次“返回”退出", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exitCount = 0;
                }
            }, 1000);
        }
    }

    /**
     * 更新首页界面
     */
    public void updateIndex() {
        // Does nothing until the home fragment has been created.
        if (mIndex != null) {
            mIndex.update();
        }
    }

    /**
     * toggle() closes whichever menu is open, so it is called only when the secondary (right) menu
     * is showing; closeLeft does the same for the main menu.
     */
    public void closeRight() {
        if (getSlidingMenu().isSecondaryMenuShowing())
            getSlidingMenu().toggle();
    }

    public void closeLeft() {
        if (getSlidingMenu().isMenuShowing())
            getSlidingMenu().toggle();
    }

    @Override
    public void onBackPressed() {
        // FragmentMrg handles back within the fragment stack first; the activity's default back,
        // which finishes it, runs only when FragmentMrg returns false.
        if (!FragmentMrg.onKeyBack(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PushManager.activityStoped(this);
        closeLeft();
        closeRight();
        // Closes the meter connection whose listener was set in onCreate. Only onCreate sets that
        // listener again, so readings are not handled after a stop and restart.
        BloodUtil.getInstance().close();
    }

    /**
     * 显示左边
     */
    public void showLeftView() {
        getSlidingMenu().showMenu();
    }

    /**
     * 现实右边
     */
    public void showRightView() {

        // Opening the member list also leaves its edit mode, so it always opens in normal view.
        getSlidingMenu().showSecondaryMenu();
        closeMembersListEditStatus();
    }

    public void updateMemberList() {
        // The right fragment is committed asynchronously; the isAdded check skips the reload until
        // it is attached.
        if (mRightFragment != null && mRightFragment.isAdded()) {
            mRightFragment.requestMembersList();

        }
    }

    /**
     * 关闭右侧成员列表编辑状态
     */
    public void closeMembersListEditStatus() {
        if (mRightFragment != null && mRightFragment.isAdded()) {
            mRightFragment.setEditStatus(false);

        }
    }

    public LeftFragment getLeftFragment() {
        return mLeftFragment;
    }

    public RightFragment getRightFragment() {
        return mRightFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 跳转
     */
    public void jump(int jumpType, String id, String url, String title,
                     String jobDetailType) {
        switch (jumpType) {
            case 1:// 健康任务
                TaskDetailFragment frag = TaskDetailFragment.newInstance();
                frag.setTaskId(id);
                toFragment(frag, true, true);
                break;
            case 2:// 医生建议
                toFragment(DoctorRecommendFragment.newInstance(), true, true);
                break;
            case 3:// 更多健康
                WebFragment web = WebFragment.newInstance(title, url);
                web.setTaskId(id);
                toFragment(web, true, true);
                break;
            case 4:// 血压血糖
                toFragment(TendencyAddFragment.newInstance(), true, true);
                break;
            case 5:// 自我评估
                toFragment(AssessFragment.newInstance(), true, true);
                break;
            case 6:// 去登录
                toFragment(LoginFragment.newInstance(), true, true);
                break;
            case 7:// 医生回复
                // Clears the cached question list first, so the list fragment loads fresh and
                // shows the new reply.
                PrivanoHttp.clearCache(getApplicationContext(),
                        UserMrg.getCacheKey(UrlMrg.ASK_LIST));
                toFragment(AskListFragment.newInstance(), true, true);
                break;
            case 8:// 医嘱提醒、转达
                toFragment(DoctorRecommendFragment.newInstance(), true, true);
                break;
            case 9:// 指定H5页面
                toFragment(WebFragment.newInstance(title, url), true, true);
                break;
            case 10:// 检查安排、复查安排
                toFragment(CheckTaskFragment.newInstance(), true, true);
                break;
            case 11:// 糖护师叮咛
                TaskCenterFragment taskCenter = TaskCenterFragment.newInstance();
                taskCenter.setType(jobDetailType);
                toFragment(taskCenter, true, true);
                break;
            case 12:// 医生回复提问
                toFragment(AskQuestionFragment.newInstance(), true, true);
                break;
            case 13:// 任务提醒
                toFragment(MyTaskCenterFragment.newInstance(), true, true);
                break;
            case 14:// 头像提醒
                toFragment(
                        FirstIconPhotoFragment.newInstance(
                                UserMrg.DEFAULT_MEMBER, false), true, true);
                break;
            case 15:// 看某月的糖桔日历
                toFragment(RecordCalendarFragment.newInstance(), true, true);
                break;
            case 16:// 健康目标
                toFragment(
                        FirstTargetFragment.newInstance(UserMrg.DEFAULT_MEMBER,
                                false), true, true);
                break;
            case 19:// 高血压测量
                // Does not switch fragments. The server reply is shown as a dialog by onSuccess.
                requestHighPressBlood(id + "");
                break;
        }
    }

    /**
     * Posts the push log id and registers this activity as listener with what=1, so the result
     * reaches onSuccess/onFailure below. Only this request uses the activity as its listener.
     */
    public void requestHighPressBlood(String id) {
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
                UrlMrg.PUSH_BLOOD_PRESS);
        http.setPostValueForKey("paramLogId", id);
        http.setOnHttpListener(1, this);
        http.startAsynchronous();
    }

    /**
     * 检查评分
     */
    private void initCheckGrade() {
        final SharedPreferences sp = getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        final int launchCount = sp.getInt("launchCount", 0);
        Log.i("启动次数", launchCount + "");
        if (launchCount == 2) {
            String[] items = {"顶一下", "踩一下", "以后再说"};
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:// 去评分
                            // With no network the toast is shown and the count is left alone, so
                            // the prompt is not shown again once the count has moved past 2.
                            if (NetStatusManager
                                    .isNetWorkStatus(getApplicationContext())) {
                                try {
                                    // The store link is built from this app's package name. If no
                                    // app handles it, the exception path shows a toast and logs a
                                    // "no_market" event, and the count is still set to 8 below.
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW);
                                    intent.setData(Uri
                                            .parse("market://details?id="
                                                    + getPackageName()));
                                    startActivity(intent);
                                    MobclickAgent.onEvent(
                                            getApplicationContext(),
                                            "comment");
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(),
                                            "未找到可用的应用市场！", Toast.LENGTH_SHORT)
                                            .show();
                                    MobclickAgent.onEvent(
                                            getApplicationContext(),
                                            "no_market");
                                    e.printStackTrace();
                                }
                                sp.edit()
                                        .putInt("launchCount", 8)
                                        .commit();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "未发现网络连接！", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:// 去反馈
                            sp.edit().putInt("launchCount", 8)
                                    .commit();
                            toFragment(new FeedbackFragment(), true, true);
                            break;
                        case 2:// 以后再评
                            sp.edit().putInt("launchCount", 8)
                                    .commit();
                            break;
                    }
                }
            };
            SingleInputItemWindow popItem = new SingleInputItemWindow(this,
                    items, "你喜欢这款软件吗？如果喜欢请给我们好评，这是对我们工作的最大支持！", -1, 0, 0);
            popItem.setOnItemClick(listener);
            popItem.setOutTouchCancel(true);
            // The count is raised only when the popup is shown. If showing throws, the count stays
            // 2 and the prompt is tried again on the next launch.
            try {
                popItem.showAtLocation(getTitleBar(), Gravity.CENTER, 0, 0);
                sp.edit().putInt("launchCount", launchCount + 1)
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (launchCount < 4) {
            sp.edit().putInt("launchCount", launchCount + 1)
                    .commit();
        }
    }

    @Override
    public void onSuccess(int what, byte[] data, boolean fromCache) {
        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) {
                PrivanoDialogMrg.showBloodPressDialog(this, packet);
            } else {
                PrivanoHttpErrorControl.parseError(this, packet);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onFailure(int what, int errorCode) {
        PrivanoHttpErrorControl.parseError(this, errorCode);
    }

}
