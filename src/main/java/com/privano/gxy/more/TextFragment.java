/*
 * Shows a title and a block of text that are given through setContent. Call setContent before the
 * view is created, because onCreateView reads strTitle and strMsg only once. Values set later
 * never reach the screen, and values never set stay null.
 */
package com.privano.gxy.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;

public class TextFragment extends BaseFragment {
    private String strMsg;
    private String strTitle;

    public static TextFragment newInstance() {
        TextFragment fragment = new TextFragment();
        return fragment;
    }

    public void setContent(String title, String msg) {
        strMsg = msg;
        strTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_text, container, false);
        setTitle(strTitle);
        TextView tvMsg = (TextView) findViewById(R.id.tv_msg);
        tvMsg.setText(strMsg);
        return mRoot;
    }

    @Override
    public boolean onBackPress() {
        // Returns false, whereas TestProgressFragment returns true.
        return false;
    }
}
