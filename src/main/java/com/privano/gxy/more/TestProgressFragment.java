/*
 * Runs a ten-second sample-data intro: pages in a ViewFlipper slide by while a disabled progress
 * bar fills, then a notice dialog appears and the user is sent to the index screen. onCreateView
 * starts a MyCount timer and the flipper. Each timer tick increments the shared curIndex and posts
 * message 2 to mHandler, which copies curIndex into the seek bar. The finish posts message 1,
 * which stops the flipper and the timer, shows the dialog and navigates away. View updates are
 * done in mHandler, not in the timer callbacks.
 */
package com.privano.gxy.more;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.dialog.CustomDialog;

public class TestProgressFragment extends BaseFragment {

    private MyCount mCount;
    private ViewFlipper mFlipper;
    private SeekBar mSeekBar;
    private int curIndex;

    public static TestProgressFragment newInstance() {
        TestProgressFragment fragment = new TestProgressFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_test, container, false);
        setTitle(getString(R.string.app_name));
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        // Disabled so it cannot be dragged; only the timer moves it.
        mSeekBar.setEnabled(false);
        curIndex = 0;
        mSeekBar.setProgress(curIndex);
        mSeekBar.setMax(100);
        // Cancels a timer left from an earlier view creation, so two timers never both increment
        // curIndex.
        if(mCount != null) {
            mCount.cancel();
        }
        // 10000 ms in 100 ms steps gives about 100 ticks, so curIndex climbs to roughly the
        // maximum of 100.
        mCount = new MyCount(10000, 100);
        mCount.start();

        mFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        //设置切出动画（向左推出）
        mFlipper.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
        //设置切入动画（向左推入）
        mFlipper.setInAnimation(getApplicationContext(), R.anim.push_left_in);
        //设置切换时间间隔
        mFlipper.setFlipInterval(2500);
        //开始切换
        mFlipper.startFlipping();

        return mRoot;
    }

    @Override
    public boolean onBackPress() {
        return true;
    }

    //倒计时：每次 tick 推进一格进度，结束时通知收尾
    class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mHandler.sendEmptyMessage(1);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            curIndex++;
            mHandler.sendEmptyMessage(2);
        }

    }

    //1：倒计时结束；2：更新进度条
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Stops the flipper and timer and clears the fields, which ends the run.
                    mFlipper.stopFlipping();
                    mCount.cancel();
                    mFlipper = null;
                    mCount = null;
                    mSeekBar = null;
                    // Any exception from building the dialog or from casting the host to
                    // MainActivity is printed and swallowed, so finishing never crashes the app.
                    try {
                        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                        builder.setMessage("感谢使用范例数据，范例数据使用过程中小部分功能无法使用，敬请谅解！");
                        builder.setNegativeButton("确定", null);
                        builder.create().show();
                        ((MainActivity) getActivity()).toIndexFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Reads curIndex at handling time, so progress follows however many ticks have
                    // run.
                    mSeekBar.setProgress(curIndex);
                    break;
                default:
                    break;
            }
        }

    };

}
