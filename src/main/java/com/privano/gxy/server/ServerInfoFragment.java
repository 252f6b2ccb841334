/*
 * Shows a static information page from the fragment_server_info layout and routes clicks on its
 * two buttons to this fragment's onClick, which switches on the view id.
 */
package com.privano.gxy.server;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;

/**
 * This is the page that ServerDetailFragment opens from its btn_what_privano case.
 */
public class ServerInfoFragment extends BaseFragment implements View.OnClickListener {

    private Handler mHandler = new Handler();

    public ServerInfoFragment() {

    }

    public static ServerInfoFragment newInstance() {
        ServerInfoFragment fragment = new ServerInfoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRoot is set before init() so that init can find the buttons in the inflated layout.
        mRoot = inflater.inflate(R.layout.fragment_server_info, container, false);
        init();
        return mRoot;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    private void init() {
        View btnWhatPrivano = findViewById(R.id.btn_what_privano);
        View btnPrivanoMsg = findViewById(R.id.btn_privano_msg);
        btnWhatPrivano.setOnClickListener(this);
        btnPrivanoMsg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_privano_msg:
                break;
        }
    }

}
