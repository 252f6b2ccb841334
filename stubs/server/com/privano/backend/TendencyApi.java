/* Part of the backend stand-in (see Backend): measurement endpoints (/member/memberParamLogSet, /member/getGraphsForParameters, /member/loadMemberParamById) and the push binding (/info/setPushKey). */
package com.privano.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TendencyApi {
	/** One save of the app (one paramStr): its points, under the member who was current. */
	public static final class ParamLog {
		public final String id;
		public final String memberId;
		public final String time;
		/** {code, value} as posted, plus the derived bmi. */
		public final JSONArray params = new JSONArray();

		ParamLog(String id, String memberId, String time) {
			this.id = id;
			this.memberId = memberId;
			this.time = time;
		}
	}

	private final Store store;
	/** Every save, by log id, in the order made. */
	private final Map<String, ParamLog> logs = new LinkedHashMap<>();
	/** The push binding of each user: {channelId, pushTokenKey}. */
	private final Map<String, JSONObject> pushKeys = new LinkedHashMap<>();

	private TendencyApi(Store store) {
		this.store = store;
	}

	static void register(Backend b) {
		TendencyApi api = b.store.keep(new TendencyApi(b.store));
		b.route("/member/memberParamLogSet", api::paramLogSet);
		b.route("/member/getGraphsForParameters", api::graphs);
		b.route("/member/loadMemberParamById", api::paramById);
		b.route("/info/setPushKey", api::setPushKey);
	}

	/** paramStr = [{time, code, value}]: stores the points for the current member; height + weight also give bmi. */
	Object paramLogSet(Call call) throws Backend.Refused, JSONException {
		Store.Member m = call.member();
		JSONArray array;
		try {
			array = new JSONArray(call.need("paramStr"));
		} catch (JSONException e) {
			throw new Backend.Refused(1, "数据格式不正确");
		}
		if (array.length() == 0) {
			throw new Backend.Refused(1, "请先填写测量值");
		}
		ParamLog log = new ParamLog(store.newId(), m.id, array.optJSONObject(0).optString("time"));
		Map<String, Double> values = new LinkedHashMap<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject p = array.optJSONObject(i);
			String code = p == null ? "" : p.optString("code");
			String time = p == null ? "" : p.optString("time");
			double value = p == null ? Double.NaN : p.optDouble("value");
			if (code.isEmpty() || Double.isNaN(value) || !time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d(:\\d\\d)?")) {
				throw new Backend.Refused(1, "数据格式不正确");
			}
			values.put(code, value);
			log.params.put(point(code, value));
		}
		Double h = values.get("height"), w = values.get("weight");
		if (h != null && w != null && h > 0) {
			log.params.put(point("bmi", Math.round(100000 * w / (h * h)) / 10.0));
		}
		logs.put(log.id, log);
		call.message = "保存成功";
		return new JSONObject().put("paramLogId", log.id);
	}

	/** The current member's points, each under its graph parameter (a pressure period's codes fold into SBP, DBP, HeartRate). */
	Object graphs(Call call) throws Backend.Refused, JSONException {
		Store.Member m = call.member();
		JSONArray list = new JSONArray();
		for (ParamLog log : logs.values()) {
			if (!log.memberId.equals(m.id)) {
				continue;
			}
			for (int i = 0; i < log.params.length(); i++) {
				JSONObject p = log.params.getJSONObject(i);
				list.put(new JSONObject().put("id", log.id).put("code", parameter(p.getString("code")))
						.put("time", log.time).put("value", p.getDouble("value")).put("type", 0));
			}
		}
		return new JSONObject().put("list", list);
	}

	/** paramLogId: one save of a member of the session's user. */
	Object paramById(Call call) throws Backend.Refused, JSONException {
		Store.Session s = call.needSession();
		ParamLog log = logs.get(call.need("paramLogId"));
		Store.Member owner = log == null ? null : store.members.get(log.memberId);
		if (owner == null || !owner.userId.equals(s.userId)) {
			throw new Backend.Refused(1, "该测量记录不存在");
		}
		return new JSONObject().put("paramLogId", log.id).put("time", log.time).put("params", log.params);
	}

	/** channelId, pushTokenKey: the push binding of the session's user. */
	Object setPushKey(Call call) throws Backend.Refused, JSONException {
		Store.Session s = call.needSession();
		pushKeys.put(s.userId, new JSONObject().put("channelId", call.need("channelId")).put("pushTokenKey", call.need("pushTokenKey")));
		return null;
	}

	/** The push binding stored for a user, or null. */
	public JSONObject pushKey(String userId) {
		return pushKeys.get(userId);
	}

	/** The saves of a member, oldest first. */
	public List<ParamLog> logsOf(String memberId) {
		List<ParamLog> list = new ArrayList<>();
		for (ParamLog log : logs.values()) {
			if (log.memberId.equals(memberId)) {
				list.add(log);
			}
		}
		return list;
	}

	private static JSONObject point(String code, double value) {
		try {
			return new JSONObject().put("code", code).put("value", value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String parameter(String code) {
		for (String p : new String[] { "SBP", "DBP", "HeartRate" }) {
			if (code.endsWith(p)) {
				return p;
			}
		}
		return code;
	}
}
