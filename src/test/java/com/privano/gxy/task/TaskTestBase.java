package com.privano.gxy.task;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privano.backend.Store;
import com.privano.gxy.AppTest;

/** Helpers of the task area's tests: text lookups. */
abstract class TaskTestBase extends AppTest {
	protected Store.Member member;

	/** The first view under root showing exactly that text, or null. */
	protected static View findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = findText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	protected boolean shows(String text) {
		return findText(current().getView(), text) != null;
	}
}
