/*
 * Reminder settings screen with two checkboxes, each toggled by clicking a separate view rather
 * than the box itself. The checked state lives only in the CheckBox widgets; nothing in this class
 * stores or reads it elsewhere.
 */
package com.privano.gxy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.privano.gxy.R;
import com.privano.gxy.widget.TitleBarView;

/**
 * 提醒设置
 * 
 */
public class RemindeSetActivity extends BaseFragmentActivity implements View.OnClickListener{

	private CheckBox mCheck0 , mCheck1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_remind_set);
		init();
	}

	private void init() {
		
		TitleBarView bar = (TitleBarView) findViewById(R.id.layout_top);
		bar.setTitle("提醒设置");
		
		mCheck0 = (CheckBox) findViewById(R.id.check0);
		mCheck1 = (CheckBox) findViewById(R.id.check1);
		
		View btnCheck0 = findViewById(R.id.btn_check0);
		View btnCheck1 = findViewById(R.id.btn_check1);
		
		// Both click areas share this activity as listener, and onClick tells them apart by view
		// id.
		btnCheck0.setOnClickListener(this);
		btnCheck1.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_check0:
			// Flips the current state, e.g. an unchecked box becomes checked.
			mCheck0.setChecked(!mCheck0.isChecked());
			break;
		case R.id.btn_check1:
			mCheck1.setChecked(!mCheck1.isChecked());
			break;
		
		}
	}

	
}
