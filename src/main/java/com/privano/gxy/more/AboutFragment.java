/*
 * Shows the installed app's version name on the about screen.
 */
package com.privano.gxy.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;

/**
 * 关于：应用的版本
 */
public class AboutFragment extends BaseFragment {

	public static AboutFragment newInstance() {
		AboutFragment fragment = new AboutFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_about, container, false);
		setTitle("关于");
		// Stays empty if the package lookup fails, so the label then reads just '版本：V'.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_versionname)).setText("版本：V" + version);
		return mRoot;
	}

	@Override
	public boolean onBackPress() {
		// Returns false, so this screen does not consume the back press itself.
		return false;
	}
}
