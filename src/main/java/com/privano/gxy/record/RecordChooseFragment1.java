/*
 * Menu screen for choosing which kind of health log to view. init attaches the click listener to
 * the buttons, and which buttons are shown depends on UserMrg.isTnb(). onClick opens a
 * RecordTableFragment1 with a type code from 1 to 6, or 0 for all data; the top-right button opens
 * the calendar. onAttach logs one of two analytics events, depending on ParamsConfig.IS_TEST_DATA.
 * Of the HTTP listener callbacks, loadFailed closes the progress dialog and shows an error, and
 * loadFinished only closes the dialog.
 */
package com.privano.gxy.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.task.DoctorRecommendFragment;
import com.privano.http.KWHttpRequest;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UserMrg;
import com.umeng.analytics.MobclickAgent;

import org.chenai.util.Util;

/**
 * 健康日志记录类型选择
 */
@SuppressLint("ValidFragment")
public class RecordChooseFragment1 extends BaseFragment implements View.OnClickListener, KWHttpRequest.KwHttpRequestListener {
    private boolean isFromCalendar;

    public RecordChooseFragment1() {
    }

    /**
     * The flag is kept in a field, not in an arguments Bundle; the public no-argument constructor
     * leaves it false.
     */
    private RecordChooseFragment1(boolean isFromCalendar) {
        this.isFromCalendar = isFromCalendar;
    }

    @SuppressLint("ValidFragment")
    public static RecordChooseFragment1 newInstance(boolean isFromCalendar) {
        return new RecordChooseFragment1(isFromCalendar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.fragment_record_choose1, container,
                false);
        init();
        setTitle("健康日志");
        return mRoot;
    }

    @Override
    public void onAttach(Activity activity) {
        // Visitor and logged-in sessions are counted under separate event IDs.
        if (ParamsConfig.IS_TEST_DATA) {
            MobclickAgent.onEvent(getActivity(), "121-isVisitor");
        } else {
            MobclickAgent.onEvent(getActivity(), "121-isLogin");
        }
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each record button passes its own number as the type code, so btn_record_4 opens
        // newInstance(4); every target gets the same two toFragment flags.
        switch (id) {
            case R.id.btn_record_1:
                toFragment(RecordTableFragment1.newInstance(1), true, true);
                break;
            case R.id.btn_record_2:
                toFragment(RecordTableFragment1.newInstance(2), true, true);
                break;
            case R.id.btn_record_4:
                toFragment(RecordTableFragment1.newInstance(4), true, true);
                break;
            case R.id.btn_record_3:
                toFragment(RecordTableFragment1.newInstance(3), true, true);
                break;
            case R.id.btn_record_5:
                toFragment(RecordTableFragment1.newInstance(5), true, true);
                break;
            case R.id.btn_record_6:
                toFragment(RecordTableFragment1.newInstance(6), true, true);
                break;
            //全部数据
            case R.id.btn_record_total:
                toFragment(RecordTableFragment1.newInstance(0), true, true);
                break;
            //日历
            case R.id.btn_top_right:
                toFragment(RecordCalendarFragment.newInstance(), true, true);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the doctor recommendation screen with the same toFragment flags as onClick.
     */
    private void toRecommend() {
        toFragment(DoctorRecommendFragment.newInstance(), true, true);
    }

    public void onSuccess() {
        showToast("保存成功！");
    }

    @Override
    public void loadFailed(final int requestCode, int errorCode) {
        // Both callbacks close the progress dialog first, so it does not stay open after any
        // response.
        cancelProDialog();
        showToast(R.string.error);
    }

    @Override
    public void loadFinished(final int requestCode, byte[] data) {
        cancelProDialog();
        switch (requestCode) {
            default:
                break;
        }
    }

    @Override
    public boolean onBackPress() {
        return false;
    }


    /**
     * Attaches the listener to the buttons that are always shown, then adjusts the layout by
     * UserMrg.isTnb(). When it is false, btn_record_5 is hidden, and btn_record_6 gets the
     * bottom-button background with 20 dp of side padding converted to pixels. When it is true,
     * btn_record_4 is hidden, and buttons 5 and 6 get the listener.
     */
    private void init() {

        findViewById(R.id.btn_record_total).setOnClickListener(this);
        findViewById(R.id.btn_record_1).setOnClickListener(this);
        findViewById(R.id.btn_record_2).setOnClickListener(this);
        findViewById(R.id.btn_record_3).setOnClickListener(this);
        findViewById(R.id.btn_record_4).setOnClickListener(this);
        findViewById(R.id.btn_record_6).setOnClickListener(this);
        if (!UserMrg.isTnb()) {
            findViewById(R.id.btn_record_5).setVisibility(View.GONE);
            findViewById(R.id.btn_record_6).setBackgroundResource(R.drawable.button_white_buttom);
            int padding = Util.dip2px(getApplicationContext(), 20);
            findViewById(R.id.btn_record_6).setPadding(padding, 0, padding, 0);
        } else {
            findViewById(R.id.btn_record_4).setVisibility(View.GONE);
            findViewById(R.id.btn_record_5).setOnClickListener(this);
            findViewById(R.id.btn_record_6).setOnClickListener(this);
        }
    }
}
