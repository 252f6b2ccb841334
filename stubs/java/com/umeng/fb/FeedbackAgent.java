// Stand-in for Umeng's FeedbackAgent: keeps the user's contact info on the device (SharedPreferences).
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.UserInfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {

	private final SharedPreferences sp;

	public FeedbackAgent(Context context) {
		sp = context.getSharedPreferences("umeng_feedback_user", Context.MODE_PRIVATE);
	}

	/** The stored info, or null when none was saved. */
	public UserInfo getUserInfo() {
		String json = sp.getString("contact", null);
		if (json == null) {
			return null;
		}
		UserInfo info = new UserInfo();
		try {
			JSONObject obj = new JSONObject(json);
			Map<String, String> contact = new HashMap<String, String>();
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String key = it.next();
				contact.put(key, obj.optString(key));
			}
			info.setContact(contact);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/** When the info was last saved (ms), 0 if never. */
	public long getUserInfoLastUpdateAt() {
		return sp.getLong("update_at", 0);
	}

	public void setUserInfo(UserInfo info) {
		JSONObject obj = new JSONObject();
		if (info.getContact() != null) {
			for (Map.Entry<String, String> e : info.getContact().entrySet()) {
				try {
					obj.put(e.getKey(), e.getValue());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Saved only on the device; the SDK's updateUserInfo, which sends the saved info to Umeng,
		// has no counterpart in this stub.
		sp.edit().putString("contact", obj.toString()).putLong("update_at", System.currentTimeMillis()).commit();
	}
}
