/* Part of the backend stand-in (see Backend): ask-a-doctor and service package endpoints (/server/*).
 * Paying is not rebuilt: an application (/server/buyServer) stays unpaid until a test's own call markPaid(...);
 * doctors' answers come only from a test's own call answer(...). */
package com.privano.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AskApi {
	/** The service code of "留言咨询" (message consultation), as AskQuestionFragment asks for it. */
	static final String ASK_CODE = "FWXW0017";
	/** Follow-ups a question allows. */
	static final int FOLLOW_UPS = 3;
	/** memberIsBuy: never applied / paid (assigned to this account) / applied but not bought. */
	static final int CAN_BUY = 0, BOUGHT = 1, NOT_BOUGHT = 3;

	/** Experts: USER_ID, PER_NAME, PER_POSITION, HOS_NAME, HOSPITAL_ID, DEPARTMENT, PER_SPACIL, profile, attitude, efficacy. */
	static final Object[][] EXPERTS = {
			{ "D1", "王建国", "主任医师", "市第一人民医院", "H1", "心血管内科", "高血压、冠心病、心力衰竭", "从事心血管内科临床工作三十年，擅长难治性高血压的诊治。", 9.6, 9.2 },
			{ "D2", "李秀兰", "副主任医师", "市中心医院", "H2", "内分泌科", "糖尿病合并高血压、代谢综合征", "长期从事内分泌代谢疾病诊治，注重生活方式干预。", 9.0, 8.8 },
			{ "D3", "张明", "主治医师", "市第一人民医院", "H1", "全科医学科", "慢病管理、健康评估", "负责社区慢病随访与健康管理。", 8.6, 8.4 } };

	/** Packages offered: packageOwnerId, name, memo, price, expert index, applicants before the stand-in started, services. */
	static final Object[][] PACKAGES = {
			{ "PK1", "高血压基础服务包", "适合血压偏高、需要医生指导的用户", "免费", 0, 36,
					new Object[][] { { ASK_CODE, "留言咨询", 5, "向医生留言咨询病情" }, { "FWXW0020", "健康评估", 1, "医生评估您的健康档案" } } },
			{ "PK2", "糖尿病合并高血压管理包", "血糖、血压同时管理", "免费", 1, 12,
					new Object[][] { { ASK_CODE, "留言咨询", 10, "向医生留言咨询病情" }, { "FWXW0021", "电话随访", 2, "医生电话随访" } } } };

	static final class MemberPackage {
		final String id, memberId;
		final Object[] pkg;
		boolean paid;
		final long start = System.currentTimeMillis();
		/** Times each service was used, by service code. */
		final Map<String, Integer> uses = new LinkedHashMap<>();

		MemberPackage(String id, String memberId, Object[] pkg) {
			this.id = id;
			this.memberId = memberId;
			this.pkg = pkg;
		}

		Object[] expert() {
			return EXPERTS[(Integer) pkg[4]];
		}

		int total(String code) {
			for (Object[] s : (Object[][]) pkg[6]) {
				if (s[0].equals(code)) {
					return (Integer) s[2];
				}
			}
			return 0;
		}

		int left(String code) {
			return total(code) - uses.getOrDefault(code, 0);
		}
	}

	static final class Question {
		final String id, memberId, con, attachUrl, insertDt, name, photo;
		final Object[] expert;
		/** {answerUserType (1 asker, 2 doctor), continueType (1 text, 2 picture), content, time, id} */
		final List<Object[]> replies = new ArrayList<>();
		int followLeft = FOLLOW_UPS;
		boolean newAnswer;

		Question(String id, String memberId, String con, String attachUrl, Store.Member m, Object[] expert) {
			this.id = id;
			this.memberId = memberId;
			this.con = con;
			this.attachUrl = attachUrl;
			this.insertDt = now();
			this.name = m.data.optString("memberName");
			this.photo = m.data.optString("photo");
			this.expert = expert;
		}
	}

	private final Store store;
	private final List<MemberPackage> packages = new ArrayList<>();
	private final List<Question> questions = new ArrayList<>();

	private AskApi(Store store) {
		this.store = store;
	}

	static void register(Backend b) {
		AskApi api = b.store.keep(new AskApi(b.store));
		b.route("/server/loadFeePackageList", api::loadFeePackageList);
		b.route("/server/buyServer", api::buyServer);
		b.route("/server/loadMemberPackageList", api::loadMemberPackageList);
		b.route("/server/memberPackageDetail", api::memberPackageDetail);
		b.route("/server/loadHasServer", api::loadHasServer);
		b.route("/server/addQuestion", api::addQuestion);
		b.route("/server/memberQuesList", api::memberQuesList);
		b.route("/server/loadQuestionInfo", api::loadQuestionInfo);
		b.route("/server/addContinueQuestion", api::addContinueQuestion);
		b.route("/server/expertList", api::expertList);
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static String now() {
		return time(System.currentTimeMillis());
	}

	// ---- a test's own calls (payment and doctors are not rebuilt) ----

	/** Records an application of the member for the package, unpaid, as /server/buyServer does. */
	public void apply(String memberId, String packageOwnerId) {
		synchronized (store) {
			applyFor(memberId, offered(packageOwnerId));
		}
	}

	/** The payment of the member's application for that package has arrived. */
	public void markPaid(String memberId, String packageOwnerId) {
		synchronized (store) {
			for (MemberPackage p : packages) {
				if (p.memberId.equals(memberId) && p.pkg[0].equals(packageOwnerId)) {
					p.paid = true;
				}
			}
		}
	}

	/** A doctor answers the member's newest question; returns its questionId. */
	public String answerNewest(String memberId, String text) {
		synchronized (store) {
			for (int i = questions.size() - 1; i >= 0; i--) {
				Question q = questions.get(i);
				if (q.memberId.equals(memberId)) {
					q.replies.add(new Object[] { 2, 1, text, now(), store.newId() });
					q.newAnswer = true;
					return q.id;
				}
			}
			return null;
		}
	}

	/** The member's applications: "packageOwnerId paid|unpaid". */
	public List<String> applications(String memberId) {
		synchronized (store) {
			List<String> list = new ArrayList<>();
			for (MemberPackage p : packages) {
				if (p.memberId.equals(memberId)) {
					list.add(p.pkg[0] + (p.paid ? " paid" : " unpaid"));
				}
			}
			return list;
		}
	}

	/** The member's questions as asked, oldest first. */
	public List<String> questions(String memberId) {
		synchronized (store) {
			List<String> list = new ArrayList<>();
			for (Question q : questions) {
				if (q.memberId.equals(memberId)) {
					list.add(q.con);
				}
			}
			return list;
		}
	}

	// ---- packages ----

	private static Object[] offered(String ownerId) {
		for (Object[] p : PACKAGES) {
			if (p[0].equals(ownerId)) {
				return p;
			}
		}
		throw new IllegalArgumentException("no package " + ownerId);
	}

	private MemberPackage applyFor(String memberId, Object[] pkg) {
		for (MemberPackage p : packages) {
			if (p.memberId.equals(memberId) && p.pkg == pkg) {
				return p;
			}
		}
		MemberPackage p = new MemberPackage(store.newId(), memberId, pkg);
		packages.add(p);
		return p;
	}

	private int applicants(Object[] pkg) {
		int n = (Integer) pkg[5];
		for (MemberPackage p : packages) {
			n += p.pkg == pkg ? 1 : 0;
		}
		return n;
	}

	private MemberPackage paidPackage(Store.Member m, String memberPackageId) throws Backend.Refused {
		for (MemberPackage p : packages) {
			if (p.id.equals(memberPackageId) && p.memberId.equals(m.id) && p.paid) {
				return p;
			}
		}
		throw new Backend.Refused(1, "没有找到该套餐");
	}

	/** body is an array: {packages:{...,memberIsBuy}, server:[...]} per offered package. */
	Object loadFeePackageList(Call c) throws Exception {
		Store.Member m = c.member();
		JSONArray body = new JSONArray();
		for (Object[] pkg : PACKAGES) {
			int isBuy = CAN_BUY;
			for (MemberPackage p : packages) {
				if (p.memberId.equals(m.id) && p.pkg == pkg) {
					isBuy = p.paid ? BOUGHT : NOT_BOUGHT;
				}
			}
			JSONArray servers = new JSONArray();
			for (Object[] s : (Object[][]) pkg[6]) {
				servers.put(new JSONObject().put("serverTitle", s[1]).put("memo", s[3]).put("freqNum", s[2])
						.put("totalMemo", s[2] + "次").put("serverImgUrl", ""));
			}
			body.put(new JSONObject().put("server", servers).put("packages", new JSONObject()
					.put("packageOwnerId", pkg[0]).put("packageName", pkg[1]).put("memo", pkg[2])
					.put("saleFeeMemo", pkg[3]).put("hasSale", applicants(pkg)).put("memberIsBuy", isBuy)));
		}
		return body;
	}

	/** packageOwnerId: the application is recorded unpaid; the package is had only once paid. */
	Object buyServer(Call c) throws Exception {
		Store.Member m = c.member();
		if (store.users.get(m.userId).guest) {
			throw new Backend.Refused(1, "您目前是游客，无法申请套餐");
		}
		Object[] pkg;
		try {
			pkg = offered(c.need("packageOwnerId"));
		} catch (IllegalArgumentException e) {
			throw new Backend.Refused(1, "没有该套餐");
		}
		MemberPackage p = applyFor(m.id, pkg);
		if (p.paid) {
			throw new Backend.Refused(1, "该套餐已申请！");
		}
		c.message = "申请已提交，付款后开通服务";
		return null;
	}

	/** The member's paid packages with their doctors. */
	Object loadMemberPackageList(Call c) throws Exception {
		Store.Member m = c.member();
		JSONArray rows = new JSONArray();
		for (MemberPackage p : packages) {
			if (p.memberId.equals(m.id) && p.paid) {
				Object[] d = p.expert();
				rows.put(new JSONObject().put("memberPackageId", p.id).put("packageName", p.pkg[1])
						.put("perName", d[1]).put("position", d[2]).put("departmentName", d[5]).put("perSpacil", d[6])
						.put("perContent", d[7]).put("attitude", d[8]).put("efficacy", d[9])
						.put("employNum", applicants(p.pkg)).put("perRealPhoto", ""));
			}
		}
		return new JSONObject().put("rows", rows);
	}

	/** memberPackageId: each service with its counts, and the doctor's hospital. */
	Object memberPackageDetail(Call c) throws Exception {
		MemberPackage p = paidPackage(c.member(), c.need("memberPackageId"));
		JSONArray servers = new JSONArray();
		for (Object[] s : (Object[][]) p.pkg[6]) {
			String code = (String) s[0];
			int total = p.total(code), used = total - p.left(code);
			servers.put(new JSONObject().put("serverId", p.id + "-" + code).put("serverCode", code)
					.put("serverTitle", s[1]).put("serverMemo", s[3]).put("serverImgUrl", "")
					.put("totalNum", total).put("usesNum", used).put("totalMemo", "共" + total + "次")
					.put("usesMemo", "已用" + used + "次").put("leaveMemo", "剩余" + (total - used) + "次")
					.put("startDt", time(p.start)).put("endDt", time(p.start + 365L * 24 * 3600 * 1000)));
		}
		return new JSONObject().put("server", servers).put("doctor", new JSONObject().put("hospitalName", p.expert()[3]));
	}

	/** serverCode: the member's paid packages with that service left, grouped by doctor. */
	Object loadHasServer(Call c) throws Exception {
		Store.Member m = c.member();
		String code = c.need("serverCode");
		Map<Object[], JSONArray> byDoctor = new LinkedHashMap<>();
		for (MemberPackage p : packages) {
			if (p.memberId.equals(m.id) && p.paid && p.left(code) > 0) {
				byDoctor.computeIfAbsent(p.expert(), k -> new JSONArray()).put(new JSONObject()
						.put("memberPackageId", p.id).put("packageName", p.pkg[1]).put("leaveNum", p.left(code))
						.put("ownerId", p.pkg[0]));
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<Object[], JSONArray> e : byDoctor.entrySet()) {
			list.put(new JSONObject().put("doctor", new JSONObject().put("perName", e.getKey()[1]))
					.put("packages", e.getValue()));
		}
		return new JSONObject().put("hasServer", list.length() > 0 ? 1 : 0).put("list", list);
	}

	// ---- questions ----

	/** questionCon, selectPackage, attachUrl: uses one consultation of the chosen package. */
	Object addQuestion(Call c) throws Exception {
		Store.Member m = c.member();
		String con = c.need("questionCon");
		if (con.length() < 2 || con.length() > 500) {
			throw new Backend.Refused(1, "请输入2-500字符");
		}
		MemberPackage p = paidPackage(m, c.need("selectPackage"));
		if (p.left(ASK_CODE) <= 0) {
			throw new Backend.Refused(1, "亲，本套餐的咨询次数已用完！");
		}
		p.uses.merge(ASK_CODE, 1, Integer::sum);
		String attach = c.param("attachUrl");
		if (attach == null || attach.isEmpty() || "null".equals(attach)) {
			attach = "";
		}
		questions.add(new Question(store.newId(), m.id, con, attach, m, p.expert()));
		c.message = "提交成功";
		return null;
	}

	private Question question(Store.Member m, String id) throws Backend.Refused {
		for (Question q : questions) {
			if (q.id.equals(id) && q.memberId.equals(m.id)) {
				return q;
			}
		}
		throw new Backend.Refused(1, "没有找到该问题");
	}

	private boolean answered(Question q) {
		for (Object[] r : q.replies) {
			if ((Integer) r[0] == 2) {
				return true;
			}
		}
		return false;
	}

	/** page (1-based), rows: the member's questions, newest first, each with its doctors' answers. */
	Object memberQuesList(Call c) throws Exception {
		Store.Member m = c.member();
		int page = Math.max(1, Integer.parseInt(c.need("page")));
		int size = Math.max(1, Integer.parseInt(c.need("rows")));
		List<Question> mine = new ArrayList<>();
		for (int i = questions.size() - 1; i >= 0; i--) {
			if (questions.get(i).memberId.equals(m.id)) {
				mine.add(questions.get(i));
			}
		}
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
			Question q = mine.get(i);
			JSONArray answers = new JSONArray();
			for (Object[] r : q.replies) {
				if ((Integer) r[0] == 2) {
					answers.put(new JSONObject().put("answerCon", r[2]).put("answerUserType", 2)
							.put("answerUserId", q.expert[0]).put("answerUserName", q.expert[1]).put("insertDt", r[3])
							.put("questionId", q.id).put("questionAnswerId", r[4]).put("answerIp", ""));
				}
			}
			rows.put(new JSONObject().put("questionId", q.id).put("questionCon", q.con).put("attachUrl", q.attachUrl)
					.put("fromUserName", q.name).put("fromUserUrl", q.photo).put("insertDt", q.insertDt)
					.put("isAnswer", answered(q) ? 1 : 0).put("newAnswer", q.newAnswer ? 1 : 0).put("list", answers));
		}
		return new JSONObject().put("rows", rows)
				.put("pager", new JSONObject().put("totalRows", mine.size()).put("currentPage", page));
	}

	/** questionId: follow-ups and answers, newest first (the app shows them oldest first), and follow-ups left. */
	Object loadQuestionInfo(Call c) throws Exception {
		Question q = question(c.member(), c.need("questionId"));
		q.newAnswer = false;
		JSONArray list = new JSONArray();
		for (int i = q.replies.size() - 1; i >= 0; i--) {
			Object[] r = q.replies.get(i);
			boolean asker = (Integer) r[0] == 1;
			list.put(new JSONObject().put("answerUserType", r[0]).put("continueType", r[1]).put("answerCon", r[2])
					.put("insertDt", r[3]).put("questionAnswerId", r[4])
					.put("answerUserName", asker ? q.name : q.expert[1]).put("answerUserUrl", asker ? q.photo : ""));
		}
		return new JSONObject().put("list", list).put("leaveNum", q.followLeft);
	}

	/** questionId, answerContents (text, or a picture's URL), type (1 text, 2 picture). */
	Object addContinueQuestion(Call c) throws Exception {
		Question q = question(c.member(), c.need("questionId"));
		String content = c.need("answerContents");
		int type = "2".equals(c.param("type")) ? 2 : 1;
		if (q.followLeft <= 0) {
			throw new Backend.Refused(1, "您的追问次数已用完");
		}
		q.followLeft--;
		q.replies.add(new Object[] { 1, type, content, now(), store.newId() });
		return null;
	}

	/** The expert team. */
	Object expertList(Call c) throws Exception {
		c.needSession();
		JSONArray list = new JSONArray();
		for (Object[] d : EXPERTS) {
			list.put(new JSONObject().put("USER_ID", d[0]).put("PER_NAME", d[1]).put("PER_POSITION", d[2])
					.put("HOS_NAME", d[3]).put("HOSPITAL_ID", d[4]).put("DEPARTMENT", d[5]).put("PER_SPACIL", d[6])
					.put("PER_REAL_PHOTO", ""));
		}
		return new JSONObject().put("list", list);
	}
}
