/*
 * Builds and shows the dialog for a pushed blood pressure measurement. showBloodPressDialog picks
 * systolic, diastolic and heart rate out of the packet's body.params by code suffix. setValue
 * formats each value with its unit and colours it against a fixed normal range. Both close buttons
 * only dismiss; the history button dismisses and, when the host is MainActivity, switches to the
 * trend fragment.
 */
package com.privano.tool;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.tendency.TendencyMainFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推送落地的对话框
 */
public class PrivanoDialogMrg {

	/**
	 * Html templates for String.format; the %s receives the value with its unit already appended.
	 */
	private static final String RED = "<font color='#ff0000'>%s</font>";
	private static final String GREEN = "<font color='#1a9293'>%s</font>";

	/**
	 * 高血压测量：shows the measurement of PUSH_BLOOD_PRESS's reply (body.time, body.params [{code, value}]) in
	 * dialog_bloodpres: 收缩压, 舒张压, 心率 coloured by their normal ranges, "查看趋势" opens the 血压 trend.
	 */
	public static Dialog showBloodPressDialog(final Activity act, PrivanoPacket packet) {
		JSONObject body = packet.optJSONObject("body");
		final Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_bloodpres);
		String sbp = "", dbp = "", heart = "";
		// A missing body or params array leaves all three strings "", which setValue shows as
		// "--".
		JSONArray params = body == null ? null : body.optJSONArray("params");
		for (int i = 0; params != null && i < params.length(); i++) {
			JSONObject p = params.optJSONObject(i);
			String code = p.optString("code");
			// Codes are matched by suffix, so any prefix before SBP, DBP or HeartRate matches. If
			// two entries match the same suffix, the later one wins.
			if (code.endsWith("SBP")) {
				sbp = p.optString("value");
			} else if (code.endsWith("DBP")) {
				dbp = p.optString("value");
			} else if (code.endsWith("HeartRate")) {
				heart = p.optString("value");
			}
		}
		((TextView) dialog.findViewById(R.id.tv_title)).setText("血压测量结果");
		((TextView) dialog.findViewById(R.id.tv_msg0)).setText("收缩压");
		((TextView) dialog.findViewById(R.id.tv_msg1)).setText("舒张压");
		((TextView) dialog.findViewById(R.id.tv_msg2)).setText("心率");
		// These ranges equal those of the SBP, DBP and HeartRate items in TendencyInputMrg.
		setValue((TextView) dialog.findViewById(R.id.tv_msg00), sbp, "mmHg", 90, 140);
		setValue((TextView) dialog.findViewById(R.id.tv_msg11), dbp, "mmHg", 60, 90);
		setValue((TextView) dialog.findViewById(R.id.tv_msg22), heart, "次/分钟", 60, 100);
		((TextView) dialog.findViewById(R.id.tv_msgg)).setText("测量时间：" + (body == null ? "" : body.optString("time")));
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		dialog.findViewById(R.id.btn_close).setOnClickListener(close);
		dialog.findViewById(R.id.btn_kown).setOnClickListener(close);
		dialog.findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (act instanceof MainActivity) {
					((MainActivity) act).toFragment(TendencyMainFragment.newInstance(true, 1), true, true);
				}
			}
		});
		dialog.show();
		return dialog;
	}

	private static void setValue(TextView tv, String value, String unit, float min, float max) {
		if (value.length() == 0) {
			tv.setText("--");
			return;
		}
		float v;
		try {
			v = Float.parseFloat(value);
		} catch (NumberFormatException e) {
			// Non-numeric text is shown as it came: no unit and no colour.
			tv.setText(value);
			return;
		}
		// A whole number loses its decimal part, so "120.0" is shown as "120mmHg". A value like
		// "36.5" keeps its original text.
		String text = (v == (int) v ? String.valueOf((int) v) : value) + unit;
		// Both bounds count as normal: with 90..140, a value of 140 is GREEN and 141 is RED.
		tv.setText(Html.fromHtml(String.format(v < min || v > max ? RED : GREEN, text)));
	}
}
