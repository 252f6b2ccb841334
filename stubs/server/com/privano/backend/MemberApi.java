/* Part of the backend stand-in (see Backend): family member endpoints (/member/* but the measurement ones,
 * /memberCenter/loadMemberHistory) and self-assessment (/estimate/* but /estimate/memberTask). */
package com.privano.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MemberApi {
	/** Members one user may keep. */
	static final int MAX_MEMBERS = 6;
	/** resultCode of checkAssessment when the profile lacks what the assessment needs (AssessCheckFragment). */
	static final int PROFILE_INCOMPLETE = 200005;

	/** The scalar profile fields add/modifyMember take, under their wire names. */
	static final String[] FIELDS = { "memberName", "birthday", "sex", "relation", "bloodType", "eduLevel", "profession",
			"marry", "medicalPayFlag", "memberHeight", "memberWeight" };

	/**
	 * The question sets, by quesType (1: no hypertension, a risk assessment; 2: hypertension, how well it is managed).
	 * {qid, text, isNeed (1/0), quesType (1 fill in, 2 one choice), help, items "text:points|..."}. The score is the sum
	 * of the chosen items' points (0..100); fill-in answers give no points.
	 */
	static final String[][][] QUESTIONS = {
			{
					{ "Q101", "你最近一次测量的血压是多少？", "1", "2", "", "低于120/80mmHg:30|120-139/80-89mmHg:20|140/90mmHg及以上:0|没有测量过:5" },
					{ "Q102", "你平时吃饭的口味如何？", "1", "2", "每天食盐不宜超过6克", "清淡:25|适中:15|偏咸:0" },
					{ "Q103", "你每周运动几次（每次30分钟以上）？", "1", "2", "", "5次及以上:25|3-4次:15|1-2次:5|几乎不运动:0" },
					{ "Q104", "你的睡眠情况如何？", "1", "2", "", "很好:20|一般:10|经常失眠:0" },
					{ "Q105", "你的腰围是多少厘米？", "0", "1", "用软尺绕肚脐一周测量", "" } },
			{
					{ "Q201", "最近一周你的血压控制在多少？", "1", "2", "", "低于140/90mmHg:30|140-159/90-99mmHg:15|160/100mmHg及以上:0" },
					{ "Q202", "你是否按医嘱按时服用降压药？", "1", "2", "", "每天按时服用:25|偶尔漏服:10|经常漏服或自行停药:0" },
					{ "Q203", "你多久测量一次血压？", "1", "2", "", "每天:20|每周2-3次:10|很少测量:0" },
					{ "Q204", "你平时吃饭的口味如何？", "1", "2", "每天食盐不宜超过6克", "清淡:25|适中:15|偏咸:0" },
					{ "Q205", "你最近一次测量的收缩压是多少（mmHg）？", "0", "1", "", "" } } };

	/** {lowest score, level, advice} from the best down. */
	static final Object[][] LEVELS = {
			{ 80, "良好", "继续保持目前的生活方式，定期测量血压。" },
			{ 50, "一般", "注意清淡饮食、规律运动，按时测量血压，有异常及时就医。" },
			{ 0, "较差", "你的健康状况需要重视：请尽快就医，遵医嘱用药，严格限盐并坚持运动。" } };

	private final Store store;
	/** Each member's assessments, oldest first. */
	private final Map<String, List<JSONObject>> assessments = new HashMap<>();
	/** Each member's own events for the history timeline, oldest first: {content, imgUrl, insertDt, jump}. */
	private final Map<String, List<JSONObject>> events = new HashMap<>();

	private MemberApi(Store store) {
		this.store = store;
	}

	static void register(Backend b) {
		MemberApi api = b.store.keep(new MemberApi(b.store));
		b.route("/member/listMember", api::listMember);
		b.route("/member/changeMember", api::changeMember);
		b.route("/member/deleteMember", api::deleteMember);
		b.route("/member/checkAddMemberMax", api::checkAddMemberMax);
		b.route("/member/viewMember", api::viewMember);
		b.route("/member/addMember", api::addMember);
		b.route("/member/modifyMember", api::modifyMember);
		b.route("/memberCenter/loadMemberHistory", api::loadMemberHistory);
		b.route("/estimate/checkAssessment", api::checkAssessment);
		b.route("/estimate/loadAssessmentQues", api::loadAssessmentQues);
		b.route("/estimate/calculateSAcasesScore", api::calculateSAcasesScore);
		b.route("/estimate/commitAssessmentQues", api::commitAssessmentQues);
		b.route("/estimate/doctorAssessment", api::doctorAssessment);
		b.route("/estimate/assessmentList", api::assessmentList);
		b.route("/estimate/assessmentReport", api::assessmentReport);
	}

	/** How many assessments the member has, for /info/loadAppCfg's allAssessNum (read by IndexApi). */
	int assessCount(Store.Member m) {
		List<JSONObject> list = assessments.get(m.id);
		return list == null ? 0 : list.size();
	}

	private static String now(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	private void event(Store.Member m, String content) throws Exception {
		events.computeIfAbsent(m.id, k -> new ArrayList<>()).add(new JSONObject().put("content", content)
				.put("imgUrl", m.data.optString("photo")).put("insertDt", now("yyyy-MM-dd")).put("jump", ""));
	}

	/** A member of the session's user, by the posted memberId. */
	private Store.Member own(Call c) throws Backend.Refused {
		Store.Session s = c.needSession();
		Store.Member m = store.members.get(c.need("memberId"));
		if (m == null || !m.userId.equals(s.userId)) {
			throw new Backend.Refused(1, "成员不存在");
		}
		return m;
	}

	// ---------------- members ----------------

	Object listMember(Call c) throws Exception {
		Store.Session s = c.needSession();
		JSONArray list = new JSONArray();
		for (Store.Member m : store.membersOf(s.userId)) {
			JSONObject o = new JSONObject(m.data.toString());
			o.remove("archive");
			o.put("memberId", m.id);
			o.put("goal", m.data.optInt("goal", -1));
			o.put("score_describe", c.backend.host() + IndexApi.PAGES + "score/" + m.id);
			list.put(o);
		}
		return list;
	}

	Object changeMember(Call c) throws Exception {
		Store.Member m = own(c);
		Store.Session s = c.needSession();
		s.memberId = m.id;
		c.replySession = s;
		c.message = "已切换到" + m.data.optString("memberName");
		return null;
	}

	Object deleteMember(Call c) throws Exception {
		Store.Member m = own(c);
		if (m.id.equals(c.needSession().memberId)) {
			throw new Backend.Refused(1, "不能删除当前成员");
		}
		store.members.remove(m.id);
		assessments.remove(m.id);
		events.remove(m.id);
		c.message = "删除成功";
		return null;
	}

	Object checkAddMemberMax(Call c) throws Exception {
		if (store.membersOf(c.needSession().userId).size() >= MAX_MEMBERS) {
			throw new Backend.Refused(1, "最多只能添加" + MAX_MEMBERS + "个成员");
		}
		return null;
	}

	/** The stored member; the photo split into picUrl + picPath, the archive under the server's item keys. */
	Object viewMember(Call c) throws Exception {
		Store.Member m = own(c);
		JSONObject member = new JSONObject();
		for (String key : FIELDS) {
			member.put(key, m.data.opt(key) == null ? "" : m.data.opt(key));
		}
		String photo = m.data.optString("photo");
		int cut = photo.lastIndexOf('/') + 1;
		member.put("picUrl", photo.substring(0, cut)).put("picPath", photo.substring(cut));
		JSONArray archive = new JSONArray();
		JSONArray stored = m.data.optJSONArray("archive");
		for (int i = 0; stored != null && i < stored.length(); i++) {
			JSONObject a = stored.getJSONObject(i);
			archive.put(new JSONObject().put("ITEM_CODE", a.optString("code")).put("ITEM_VALUE", a.optString("value"))
					.put("PARENT_ITEM_CODE", a.optString("pcode")));
		}
		return new JSONObject().put("MEMBER", member).put("MEMBER_ARCHIVE", archive);
	}

	Object addMember(Call c) throws Exception {
		Store.Session s = c.needSession();
		c.need("memberName");
		if (store.membersOf(s.userId).size() >= MAX_MEMBERS) {
			throw new Backend.Refused(1, "最多只能添加" + MAX_MEMBERS + "个成员");
		}
		Store.Member m = store.newMember(s.userId);
		m.data.put("goal", -1).put("score", 0).put("callreason", 0);
		save(c, m);
		if (s.memberId == null || s.memberId.isEmpty()) {
			s.memberId = m.id;
		}
		c.replySession = s;
		event(m, "创建了健康档案");
		c.message = "保存成功";
		return null;
	}

	Object modifyMember(Call c) throws Exception {
		Store.Member m = own(c);
		c.need("memberName");
		String photo = m.data.optString("photo");
		save(c, m);
		event(m, photo.equals(m.data.optString("photo")) ? "更新了健康档案" : "更换了头像");
		c.message = "保存成功";
		return null;
	}

	/** The posted fields; param's items replace the stored items of the same question (code before "_"). */
	private void save(Call c, Store.Member m) throws Exception {
		for (String key : FIELDS) {
			String v = c.param(key);
			if (v != null) {
				m.data.put(key, v.trim());
			}
		}
		String head = c.param("head_image_url");
		if (head != null && !head.isEmpty()) {
			m.data.put("photo", head);
		}
		String param = c.param("param");
		if (param == null || param.isEmpty()) {
			return;
		}
		JSONArray posted = new JSONArray(param);
		JSONArray archive = m.data.optJSONArray("archive") == null ? new JSONArray() : m.data.getJSONArray("archive");
		JSONArray merged = new JSONArray();
		for (int i = 0; i < archive.length(); i++) {
			boolean replaced = false;
			for (int j = 0; j < posted.length(); j++) {
				replaced |= question(archive.getJSONObject(i)).equals(question(posted.getJSONObject(j)));
			}
			if (!replaced) {
				merged.put(archive.get(i));
			}
		}
		for (int j = 0; j < posted.length(); j++) {
			JSONObject p = posted.getJSONObject(j);
			merged.put(new JSONObject().put("code", p.optString("code")).put("value", p.optString("value"))
					.put("pcode", p.optString("pcode")));
			if (HYPERTENSION.equals(question(p))) {
				m.data.put("callreason", (HYPERTENSION + "_1").equals(p.optString("code")) ? 1 : 0);
			}
		}
		m.data.put("archive", merged);
	}

	/** The hypertension question of the profile form (its item codes GXY01_1 yes, GXY01_2 no). */
	static final String HYPERTENSION = "GXY01";

	private static String question(JSONObject item) {
		String code = item.optString("code");
		int cut = code.indexOf('_');
		return cut < 0 ? code : code.substring(0, cut);
	}

	/** The member's own events, newest first (each year's entries together). */
	Object loadMemberHistory(Call c) throws Exception {
		Store.Member m = c.member();
		JSONArray list = new JSONArray();
		List<JSONObject> own = events.getOrDefault(m.id, new ArrayList<>());
		for (int i = own.size() - 1; i >= 0; i--) {
			list.put(own.get(i));
		}
		return list;
	}

	// ---------------- assessment ----------------

	/** Whether the profile answers what the assessment needs: name, sex, birthday and the hypertension question. */
	private static boolean hasHypertensionAnswer(Store.Member m) throws Exception {
		JSONArray archive = m.data.optJSONArray("archive");
		for (int i = 0; archive != null && i < archive.length(); i++) {
			if (HYPERTENSION.equals(question(archive.getJSONObject(i)))) {
				return true;
			}
		}
		return false;
	}

	/** The profile the assessment will use, and the question set that fits it. */
	Object checkAssessment(Call c) throws Exception {
		Store.Member m = c.member();
		JSONObject d = m.data;
		if (d.optString("memberName").isEmpty() || d.optString("sex").isEmpty() || d.optString("birthday").isEmpty()
				|| !hasHypertensionAnswer(m)) {
			throw new Backend.Refused(PROFILE_INCOMPLETE, d.optString("memberName") + "的资料还不完整");
		}
		boolean hypertension = d.optInt("callreason") == 1;
		JSONArray list = new JSONArray();
		list.put(new JSONObject().put("name", "姓名").put("value", d.optString("memberName")).put("type", 10));
		list.put(new JSONObject().put("name", "性别").put("value", "1".equals(d.optString("sex")) ? "男" : "女").put("type", 10));
		list.put(new JSONObject().put("name", "出生日期").put("value", d.optString("birthday")).put("type", 10));
		if (!d.optString("memberHeight").isEmpty()) {
			list.put(new JSONObject().put("name", "身高").put("value", d.optString("memberHeight") + "cm").put("type", 10));
		}
		if (!d.optString("memberWeight").isEmpty()) {
			list.put(new JSONObject().put("name", "体重").put("value", d.optString("memberWeight") + "kg").put("type", 10));
		}
		list.put(new JSONObject().put("name", "你是否患高血压或服用过治疗高血压的药物").put("value", hypertension ? "是" : "否")
				.put("items", "是|否").put("type", 20));
		return new JSONObject().put("flag", true).put("quesType", hypertension ? 2 : 1).put("list", list);
	}

	private static String[][] questionSet(Call c) throws Backend.Refused {
		String type = c.need("quesType");
		if (!"1".equals(type) && !"2".equals(type)) {
			throw new Backend.Refused(1, "问卷类型不正确");
		}
		return QUESTIONS[Integer.parseInt(type) - 1];
	}

	Object loadAssessmentQues(Call c) throws Exception {
		c.member();
		JSONArray list = new JSONArray();
		int seq = 0;
		for (String[] q : questionSet(c)) {
			JSONArray items = new JSONArray();
			if (!q[5].isEmpty()) {
				String[] parts = q[5].split("\\|");
				for (int i = 0; i < parts.length; i++) {
					items.put(new JSONObject().put("itemId", q[0] + "_" + (i + 1)).put("item", parts[i].split(":")[0])
							.put("value", parts[i].split(":")[1]));
				}
			}
			list.put(new JSONObject().put("qid", q[0]).put("con", q[1]).put("isNeed", Integer.parseInt(q[2]))
					.put("quesType", Integer.parseInt(q[3])).put("itemType", Integer.parseInt(q[3])).put("help", q[4])
					.put("showSeq", ++seq).put("items", items));
		}
		return new JSONObject().put("list", list);
	}

	/** The score of the posted answers; refused when a required question has no (valid) answer. */
	private int score(Call c) throws Exception {
		JSONArray answers = new JSONArray(c.need("answers"));
		Map<String, String> given = new HashMap<>();
		for (int i = 0; i < answers.length(); i++) {
			given.put(answers.getJSONObject(i).optString("qid"), answers.getJSONObject(i).optString("value"));
		}
		int score = 0;
		int n = 0;
		for (String[] q : questionSet(c)) {
			n++;
			String v = given.get(q[0]);
			if (v == null || v.trim().isEmpty()) {
				if ("1".equals(q[2])) {
					throw new Backend.Refused(1, "第" + n + "题还没有回答");
				}
				continue;
			}
			if (q[5].isEmpty()) {
				continue;
			}
			String[] parts = q[5].split("\\|");
			int i;
			try {
				i = Integer.parseInt(v.substring(q[0].length() + 1)) - 1;
			} catch (RuntimeException e) {
				i = -1;
			}
			if (!v.startsWith(q[0] + "_") || i < 0 || i >= parts.length) {
				throw new Backend.Refused(1, "第" + n + "题的答案不正确");
			}
			score += Integer.parseInt(parts[i].split(":")[1]);
		}
		return score;
	}

	Object calculateSAcasesScore(Call c) throws Exception {
		c.member();
		return new JSONObject().put("score", score(c));
	}

	Object commitAssessmentQues(Call c) throws Exception {
		Store.Member m = c.member();
		int score = score(c);
		Object[] level = LEVELS[LEVELS.length - 1];
		for (Object[] l : LEVELS) {
			if (score >= (Integer) l[0]) {
				level = l;
				break;
			}
		}
		JSONObject a = new JSONObject().put("iid", "A" + store.newId()).put("date", now("yyyy-MM-dd"))
				.put("time", now("HH:mm")).put("type", score).put("quesType", Integer.parseInt(c.need("quesType")))
				.put("level", level[1]).put("content", level[2]).put("answers", new JSONArray(c.need("answers")))
				.put("doctor", 0);
		assessments.computeIfAbsent(m.id, k -> new ArrayList<>()).add(a);
		event(m, "完成了健康评估，得分" + score + "分");
		c.message = "评估完成";
		return new JSONObject().put("iid", a.getString("iid")).put("type", score);
	}

	/** Asks a doctor to assess the member's latest assessment. */
	Object doctorAssessment(Call c) throws Exception {
		Store.Member m = c.member();
		List<JSONObject> list = assessments.get(m.id);
		if (list == null || list.isEmpty()) {
			throw new Backend.Refused(1, "请先完成一次自我评估");
		}
		JSONObject last = list.get(list.size() - 1);
		if (last.optInt("doctor") == 1) {
			throw new Backend.Refused(1, "已经申请过医生评估，请耐心等待");
		}
		last.put("doctor", 1);
		event(m, "申请了医生评估");
		c.message = "已提交，医生会尽快为你评估";
		return null;
	}

	/** The member's assessments, newest first. */
	Object assessmentList(Call c) throws Exception {
		Store.Member m = c.member();
		JSONArray list = new JSONArray();
		List<JSONObject> own = assessments.getOrDefault(m.id, new ArrayList<>());
		for (int i = own.size() - 1; i >= 0; i--) {
			JSONObject a = own.get(i);
			list.put(new JSONObject().put("iid", a.get("iid")).put("date", a.get("date")).put("time", a.get("time"))
					.put("type", a.get("type")).put("url", ""));
		}
		return new JSONObject().put("list", list);
	}

	Object assessmentReport(Call c) throws Exception {
		Store.Member m = c.member();
		String iid = c.need("assessmentId");
		for (JSONObject a : assessments.getOrDefault(m.id, new ArrayList<>())) {
			if (a.getString("iid").equals(iid)) {
				JSONObject r = new JSONObject(a.toString());
				r.remove("answers");
				if (a.optInt("doctor") == 1) {
					r.put("content", a.getString("content") + "\n医生评估：已申请，医生会尽快给出意见。");
				}
				return r;
			}
		}
		throw new Backend.Refused(1, "评估报告不存在");
	}
}
