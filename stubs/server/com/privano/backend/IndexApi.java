/* Part of the backend stand-in (see Backend): home, onboarding member and goal endpoints (/job/currentDayJob,
 * /info/loadAppCfg, /user/guestReg, /member/addMemberNew, /memberCenter/setGoal), and the two pages the onboarding
 * answer names (score_describe, diabetes_plan), served over GET under /pages/. */
package com.privano.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class IndexApi {
	static final String PAGES = "/pages/";

	/** Relation codes as the onboarding posts them (FirstFragment1: self; FirstFragment3: btn_relative0..13). */
	static final String[] RELATIONS = { "我", "父亲", "母亲", "丈夫", "妻子", "儿子", "女儿", "爷爷", "奶奶", "外公", "外婆", "兄弟",
			"姐妹", "孙子", "孙女" };

	/**
	 * The risk rule: per answer code, the points it adds and what to change. {key, code, points, factor, advice}.
	 * Waist codes 1..3 are below / around / above the limit for the sex (85/90 cm for men, 80/85 cm for women).
	 */
	static final Object[][] RULE = {
			{ "waistline", "2", 1, "腰围偏大", "控制饮食、增加运动，把腰围减到正常范围" },
			{ "waistline", "3", 2, "腹型肥胖", "控制饮食、增加运动，把腰围减到正常范围" },
			{ "eatsalt", "1", 1, "口味偏咸", "每天食盐不超过6克，少吃腌制食品" },
			{ "iseatveg", "2", 1, "蔬菜水果吃得少", "每天吃够一斤蔬菜、半斤水果" },
			{ "dosport", "1", 2, "缺乏运动", "每周至少运动5次，每次30分钟以上" },
			{ "dosport", "2", 1, "运动偏少", "每周至少运动5次，每次30分钟以上" },
			{ "smoke", "3", 1, "吸烟", "戒烟，并远离二手烟" },
			{ "smoke", "4", 2, "吸烟", "戒烟，并远离二手烟" },
			{ "smoke", "5", 2, "大量吸烟", "戒烟，并远离二手烟" },
			{ "drink", "4", 1, "饮酒", "限制饮酒，最好不饮酒" },
			{ "drink", "5", 2, "过量饮酒", "限制饮酒，最好不饮酒" },
			{ "pressure", "3", 1, "精神压力大", "规律作息，学会放松，保持心情舒畅" },
			{ "pressure", "4", 2, "长期精神压力大", "规律作息，学会放松，保持心情舒畅" },
			{ "isparent", "2", 1, "有高血压家族史", "定期测量血压" },
			{ "isparent", "3", 2, "父母均有高血压", "定期测量血压" },
			{ "isdial", "1", 2, "患有糖尿病", "控制好血糖，血压目标应更严格" },
			{ "ishigh", "1", 3, "曾发现血压偏高", "每天早晚测量血压，必要时就医" } };

	static final String[] LEVELS = { "低", "较低", "中等", "较高", "高" };

	static final String[] ANSWERS = { "waistline", "eatsalt", "iseatveg", "dosport", "sporttype", "smoke", "drink",
			"pressure", "isparent", "isdial", "ishigh" };

	private final Store store;

	private IndexApi(Store store) {
		this.store = store;
	}

	static void register(Backend b) {
		IndexApi api = b.store.keep(new IndexApi(b.store));
		b.route("/user/guestReg", api::guestReg);
		b.route("/member/addMemberNew", api::addMemberNew);
		b.route("/memberCenter/setGoal", api::setGoal);
		b.route("/job/currentDayJob", api::currentDayJob);
		b.route("/info/loadAppCfg", api::loadAppCfg);
	}

	/** A guest user, its session and its first member, made from the onboarding answers. */
	Object guestReg(Call c) throws Exception {
		Store.User u = store.newUser(null, null, true);
		Store.Member m = newMember(c, u.id);
		c.replySession = store.newSession(u);
		return assessment(c, m);
	}

	/** The first member of the logged-in user, made from the onboarding answers; the session turns to it. */
	Object addMemberNew(Call c) throws Exception {
		Store.Session s = c.needSession();
		Store.Member m = newMember(c, s.userId);
		s.memberId = m.id;
		c.replySession = s;
		return assessment(c, m);
	}

	private Store.Member newMember(Call c, String userId) throws Exception {
		String sex = c.need("sex");
		if (!"1".equals(sex) && !"2".equals(sex)) {
			throw new Backend.Refused(1, "性别不正确");
		}
		for (String key : new String[] { "waistline", "eatsalt", "iseatveg", "dosport", "smoke", "drink", "pressure",
				"isparent", "isdial", "ishigh" }) {
			c.need(key);
		}
		Store.Member m = store.newMember(userId);
		String relation = c.param("relation") == null ? "CBYBRGX001" : c.param("relation");
		m.data.put("memberName", relationName(relation)).put("sex", sex).put("birthday", c.param("birthday"))
				.put("relation", relation).put("memberHeight", c.param("height")).put("memberWeight", c.param("weight"))
				.put("callreason", "RADIO_VALUE_IS".equals(c.param("callreason")) ? 1 : 0).put("goal", -1);
		for (String key : ANSWERS) {
			m.data.put(key, "sporttype".equals(key) && "1".equals(c.param("dosport")) ? null : c.param(key));
		}
		int level = level(points(m));
		m.data.put("score", level).put("testMsg", testMsg(m, level))
				.put("score_describe", c.backend.host() + PAGES + "score/" + m.id)
				.put("diabetes_plan", c.backend.host() + PAGES + "plan/" + m.id);
		return m;
	}

	private JSONObject assessment(Call c, Store.Member m) throws Exception {
		c.message = "评估完成";
		JSONObject d = m.data;
		return new JSONObject().put("score", d.getInt("score")).put("testMsg", d.getString("testMsg"))
				.put("score_describe", d.getString("score_describe")).put("diabetes_plan", d.getString("diabetes_plan"));
	}

	static String relationName(String code) {
		try {
			int i = Integer.parseInt(code.substring("CBYBRGX".length())) - 1;
			return i >= 0 && i < RELATIONS.length ? RELATIONS[i] : "家人";
		} catch (RuntimeException e) {
			return "家人";
		}
	}

	/** The rows of RULE the member's answers match. */
	static List<Object[]> factors(Store.Member m) {
		List<Object[]> list = new ArrayList<>();
		for (Object[] r : RULE) {
			if (r[1].equals(m.data.optString((String) r[0]))) {
				list.add(r);
			}
		}
		return list;
	}

	static int points(Store.Member m) {
		int n = 0;
		for (Object[] r : factors(m)) {
			n += (Integer) r[2];
		}
		return n;
	}

	/** Risk level 1 (low) .. 5 (high) from the points (0..19). */
	static int level(int points) {
		return Math.min(5, points / 3 + 1);
	}

	/** The home's current score, 0..100: 100 less 5 for each risk point. */
	static int healthScore(Store.Member m) {
		return Math.max(0, 100 - 5 * points(m));
	}

	private static String testMsg(Store.Member m, int level) {
		StringBuilder sb = new StringBuilder();
		if (m.data.optInt("callreason") == 1) {
			sb.append("你已患有高血压，需要长期管理血压。");
		} else {
			sb.append("你患高血压的风险等级为").append(level).append("级（").append(LEVELS[level - 1]).append("）。");
		}
		List<Object[]> factors = factors(m);
		if (factors.isEmpty()) {
			sb.append("\n你的生活方式很健康，请继续保持。");
		} else {
			sb.append("\n需要注意：");
			for (int i = 0; i < factors.size(); i++) {
				sb.append(i == 0 ? "" : "、").append(factors.get(i)[3]);
			}
			sb.append("。");
		}
		return sb.toString();
	}

	/** goal (0..100) and/or photo (an uploaded picture's URL) of the current member. */
	Object setGoal(Call c) throws Exception {
		Store.Member m = c.member();
		String goal = c.param("goal");
		String photo = c.param("photo");
		if ((goal == null || goal.isEmpty()) && (photo == null || photo.isEmpty())) {
			throw new Backend.Refused(1, "缺少参数 goal");
		}
		if (goal != null && !goal.isEmpty()) {
			int g;
			try {
				g = Integer.parseInt(goal.trim());
			} catch (NumberFormatException e) {
				g = -2;
			}
			if (g < 0 || g > 100) {
				throw new Backend.Refused(1, "目标分数应在0到100之间");
			}
			m.data.put("goal", g);
		}
		if (photo != null && !photo.isEmpty()) {
			m.data.put("photo", photo);
		}
		c.message = "设置成功";
		return null;
	}

	/** The home: the member's goal (-1 unset), current score and today's task items. */
	Object currentDayJob(Call c) throws Exception {
		Store.Member m = c.member();
		return new JSONObject().put("goal", m.data.optInt("goal", -1)).put("score", healthScore(m))
				.put("jobDetail", store.api(TaskApi.class).todayJobs(m));
	}

	Object loadAppCfg(Call c) throws Exception {
		Store.Member m = c.member();
		return new JSONObject().put("allAssessNum", store.api(MemberApi.class).assessCount(m))
				.put("hasNewJob", store.api(TaskApi.class).newJobCount(m));
	}

	/** GET /pages/score/{memberId} (目标及分数构成) and /pages/plan/{memberId} (the plan after the assessment). */
	static void page(Backend b, HttpExchange ex, String path) throws IOException {
		String[] parts = path.substring(PAGES.length()).split("/");
		Store.Member m;
		synchronized (b.store) {
			m = parts.length == 2 ? b.store.members.get(parts[1]) : null;
		}
		if (m == null) {
			Backend.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		List<Object[]> factors;
		synchronized (b.store) {
			factors = factors(m);
			if ("score".equals(parts[0])) {
				int goal = m.data.optInt("goal", -1);
				sb.append("<h3>目标及分数构成</h3><p>当前分数满分100分，每一项风险扣除相应的分数：</p><ul>");
				for (Object[] f : factors) {
					sb.append("<li>").append(f[3]).append("：-").append(5 * (Integer) f[2]).append("分</li>");
				}
				sb.append("</ul><p>当前分数：").append(healthScore(m)).append("分</p><p>目标分数：")
						.append(goal < 0 ? "未设定" : goal + "分")
						.append("</p><p>目标是你为自己定下的分数，完成每天的健康任务、改善生活方式，分数就会向目标靠近。</p>");
			} else {
				sb.append("<h3>").append(m.data.optString("memberName")).append("的管理计划</h3><p>")
						.append(m.data.optString("testMsg")).append("</p><ol>");
				for (Object[] f : factors) {
					sb.append("<li>").append(f[4]).append("</li>");
				}
				sb.append("<li>每天完成首页的健康任务</li></ol>");
			}
		}
		sb.append("</body></html>");
		Backend.send(ex, 200, "text/html;charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
