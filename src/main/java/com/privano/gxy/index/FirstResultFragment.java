/*
 * Shows the assessment result stored in a MemberInfo: its test message, a result image, and a
 * start button whose label depends on the relative code. The isTnb value chooses between a pair of
 * fixed images and an image table indexed by score. Tapping the button moves on to
 * FirstResultFragment1 with the same MemberInfo.
 */
package com.privano.gxy.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.model.MemberInfo;
import com.slidingmenu.lib.SlidingMenu;

@SuppressLint("ValidFragment")
public class FirstResultFragment extends BaseFragment implements View.OnClickListener {

    private Button btnStart;
    private MemberInfo mInfo;

    /**
     * The no-arg constructor lets the system recreate the fragment; mInfo then comes back from the
     * arguments that newInstance sets. init reads mInfo directly, so it must not be null.
     */
    public FirstResultFragment() {
    }

    @SuppressLint("ValidFragment")
    private FirstResultFragment(MemberInfo mInfo) {
        this.mInfo = mInfo;
    }


    @SuppressLint("ValidFragment")
    public static FirstResultFragment newInstance(MemberInfo mInfo) {
        FirstResultFragment fragment = new FirstResultFragment(mInfo);
        Bundle args = new Bundle();
        args.putSerializable("mInfo", mInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments come from newInstance, and a fragment built without them throws here.
        mInfo = (MemberInfo) getArguments().getSerializable("mInfo");
        getTitleBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        mRoot = inflater.inflate(R.layout.fragment_first_result, container, false);
        init();
        setTitle("测试结果");
        return mRoot;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void init() {
        btnStart = (Button) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(this);

        TextView tvTestMsg = (TextView) findViewById(R.id.tv_testmsg);
        tvTestMsg.setText(mInfo.testMsg);
        if ("RADIO_VALUE_IS".equals(mInfo.isTnb)) {
            ImageView iv = (ImageView) findViewById(R.id.iv_cucor);
            // The relative code switches only the image and the label: one pair for that code, the
            // other for everyone else.
            iv.setImageResource("CBYBRGX001".equals(mInfo.relative) ? R.drawable.assess_result_5 : R.drawable.assess_result_6);
            btnStart.setText("CBYBRGX001".equals(mInfo.relative) ? "开启高血压自我管理计划" : "开启协作型高血压管理计划");
        } else {
            // indexed by score; score 0 has no image
            int[] res = new int[]{
                    0,
                    R.drawable.assess_result_0,
                    R.drawable.assess_result_1,
                    R.drawable.assess_result_2,
                    R.drawable.assess_result_3,
                    R.drawable.assess_result_4
            };
            // Only the upper bound is checked. A score of 6 or more keeps the layout's own image,
            // while a negative score throws. For example, a score of 3 shows assess_result_2.
            if (mInfo.score < res.length) {
                ImageView iv = (ImageView) findViewById(R.id.iv_cucor);
                iv.setImageResource(res[mInfo.score]);
            }
            btnStart.setText("CBYBRGX001".equals(mInfo.relative) ? "开启预防高血压计划" : "开启协作型高血压预防计划");
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_start:
                // Passes the same MemberInfo on with true as its flag; nothing else from this
                // screen is saved before leaving.
                super.toFragment(FirstResultFragment1.newInstance(mInfo, true), true, true);


        }
    }

    @Override
    public boolean onBackPress() {
        // Returns true, while FirstIconPhotoFragment returns false, so the two screens take
        // opposite paths in whatever back handling calls onBackPress.
        return true;
    }


}
