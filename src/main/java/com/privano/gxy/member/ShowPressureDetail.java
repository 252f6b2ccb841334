/*
 * Defines a fragment that listens for clicks, with an onClick that does nothing.
 */
package com.privano.gxy.member;

import android.view.View;

import com.privano.gxy.BaseFragment;

public class ShowPressureDetail extends BaseFragment implements View.OnClickListener{
	private View layoutDetail;
	
	@Override
	public void onClick(View v) {
	}
}
