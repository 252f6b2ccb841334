/* Part of the backend stand-in (see Backend): task and reminder endpoints (/job/* but /job/currentDayJob,
 * /estimate/memberTask, /info/loadRemindSet, /info/setRemind) and the health log (/memberCenter/*DailyRecode*).
 * State: a catalogue of tasks held as data below; per member the tasks taken, the items read, the self-monitoring
 * plan and the daily records; per user the reminder settings (in Store.User.settings). */
package com.privano.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class TaskApi {

	/** A task of the catalogue and its items; an item's day is the task day it falls on, 0 = every day. Its reminder
	 * rate: rateType 1 every day, 2 the week days in rateValue ("1,3,5", 1 = Monday), 3 every rateValue days. */
	static final class Job {
		final String id, type, name, caption, suggest, rateValue;
		final int days, rateType;
		final Object[][] items; // {title, caption, jobDetailType, day, "HH:mm"}

		Job(String id, String type, String name, String caption, int days, String suggest, int rateType, String rateValue, Object[]... items) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.caption = caption;
			this.days = days;
			this.suggest = suggest;
			this.rateType = rateType;
			this.rateValue = rateValue;
			this.items = items;
		}
	}

	/** jobCenterType: 1 监测, 2 饮食, 3 运动, 4 服药. jobDetailType is the app's jump type (1 task detail, 4 measure,
	 * 10 check plan, 15 health log). */
	static final Job[] CATALOGUE = {
			new Job("J01", "1", "每日测血压", "早晚各测一次血压，掌握血压的变化规律", 14, "血压尚未稳定，建议每天早晚各测一次血压。", 1, "",
					new Object[] { "测量早晨血压", "起床后1小时内、服药前测量", 4, 0, "07:30" },
					new Object[] { "测量晚间血压", "睡前测量并记录", 4, 0, "21:00" },
					new Object[] { "回顾一周血压", "看看这一周的血压是否平稳", 1, 7, "20:00" }),
			new Job("J02", "2", "低盐饮食", "每天食盐不超过6克，少吃腌制和加工食品", 21, "减少食盐摄入有助于降低血压。", 1, "",
					new Object[] { "今日低盐饮食", "全天食盐不超过6克，做菜少放酱油", 1, 0, "11:30" },
					new Object[] { "认识隐形盐", "咸菜、火腿、方便面中都含有大量的盐", 1, 1, "20:00" }),
			new Job("J03", "3", "坚持运动", "每周一、三、五快走或慢跑30分钟", 28, "规律的有氧运动可以帮助控制血压和体重。", 2, "1,3,5",
					new Object[] { "快走30分钟", "饭后1小时快走或慢跑30分钟", 1, 0, "18:30" },
					new Object[] { "记录健康日志", "记下今天的运动和饮食", 15, 0, "21:30" }),
			new Job("J04", "4", "按时服药", "遵医嘱每天按时服用降压药", 30, "不可自行停药或减量，漏服后不要加倍补服。", 1, "",
					new Object[] { "按时服用降压药", "每天早晨同一时间服药", 1, 0, "08:00" }),
			new Job("J05", "1", "定期复查", "按自我监测计划定期复查", 90, "高血压患者应定期检查血脂、肾功能和心电图。", 3, "30",
					new Object[] { "查看复查安排", "按计划安排下一次检查", 10, 1, "09:00" }) };

	/** The self-monitoring plan a member starts with: {cfgId, title, code, time, type, rateType, memo, rateMemo}. */
	static final Object[][] CHECK_PLAN = {
			{ "C1", "血压测量", "bp", "2", 2, 1, "次/天", "血压未达标时建议每天早晚各测一次" },
			{ "C2", "体重", "weight", "7", 1, 1, "天/次", "建议每周称一次体重" },
			{ "C3", "血脂检查", "lipid", "180", 1, 1, "天/次", "建议每半年复查一次血脂" },
			{ "C4", "心电图", "ecg", "365", 1, 1, "天/次", "建议每年做一次心电图" } };

	/** A task a member took. */
	static final class MemberJob {
		final String id, memberId;
		final Job job;
		final LocalDate start;
		int status; // 0 open, 3 done; 4 (overdue) is computed
		LocalDateTime updated;
		boolean remind = true;
		String remindTime;

		MemberJob(String id, String memberId, Job job, LocalDate start) {
			this.id = id;
			this.memberId = memberId;
			this.job = job;
			this.start = start;
			this.remindTime = (String) job.items[0][4];
			this.updated = LocalDateTime.now();
		}

		LocalDate end() {
			return start.plusDays(job.days - 1);
		}

		int status() {
			return status == 0 && LocalDate.now().isAfter(end()) ? 4 : status;
		}
	}

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Store store;
	private final List<MemberJob> memberJobs = new ArrayList<>();
	/** Items read, as memberJobDetailId@day. */
	private final Set<String> read = new HashSet<>();
	private final Map<String, JSONArray> checkPlans = new HashMap<>();
	/** Daily records by member, then by day: the items {code, value} of that day. */
	private final Map<String, TreeMap<String, JSONArray>> records = new HashMap<>();

	private TaskApi(Store store) {
		this.store = store;
	}

	static void register(Backend b) {
		TaskApi api = b.store.keep(new TaskApi(b.store));
		b.route("/job/jobList", api::jobList);
		b.route("/job/jobDetail", api::jobDetail);
		b.route("/job/getJob", api::getJob);
		b.route("/job/memberJobList", api::memberJobList);
		b.route("/job/canncelJob", api::cancelJob);
		b.route("/job/memberJobInfo", api::memberJobInfo);
		b.route("/job/finishJob", api::finishJob);
		b.route("/job/setMemberJobRemind", api::setRemindOfJob);
		b.route("/job/readJob", api::readJob);
		b.route("/job/taskSuggest", api::taskSuggest);
		b.route("/job/loadDefualtRemindCfg", api::loadCheckPlan);
		b.route("/job/updateSelfMonitoring", api::updateCheckPlan);
		b.route("/estimate/memberTask", api::memberTask);
		b.route("/info/loadRemindSet", api::loadRemindSet);
		b.route("/info/setRemind", api::setRemind);
		b.route("/memberCenter/addDailyRecode", api::addDailyRecord);
		b.route("/memberCenter/loadDailyRecode", api::loadDailyRecord);
		b.route("/memberCenter/loadDailyRecodeScore", api::loadDailyScore);
	}

	// ---- tasks ----

	private static Job job(String id) throws Backend.Refused {
		for (Job j : CATALOGUE) {
			if (j.id.equals(id)) {
				return j;
			}
		}
		throw new Backend.Refused(1, "任务不存在");
	}

	private List<MemberJob> jobsOf(Store.Member m) {
		List<MemberJob> list = new ArrayList<>();
		for (MemberJob mj : memberJobs) {
			if (mj.memberId.equals(m.id)) {
				list.add(mj);
			}
		}
		return list;
	}

	private MemberJob memberJob(Store.Member m, String id) throws Backend.Refused {
		for (MemberJob mj : jobsOf(m)) {
			if (mj.id.equals(id)) {
				return mj;
			}
		}
		throw new Backend.Refused(1, "任务不存在");
	}

	private MemberJob openJob(Store.Member m, Job j) {
		for (MemberJob mj : jobsOf(m)) {
			if (mj.job == j && mj.status() == 0) {
				return mj;
			}
		}
		return null;
	}

	private int useNum(Job j) {
		int n = 0;
		for (MemberJob mj : memberJobs) {
			n += mj.job == j ? 1 : 0;
		}
		return n;
	}

	private static String jobTime(Object[] item) {
		int day = (Integer) item[3];
		return day == 0 ? "每天" : "第" + day + "天";
	}

	private JSONObject jobRow(Store.Member m, Job j) throws Exception {
		return new JSONObject().put("jobId", j.id).put("jobName", j.name).put("caption", j.caption).put("jobCenterType", j.type)
				.put("days", j.days).put("useNum", useNum(j)).put("isGet", openJob(m, j) != null ? 1 : 0);
	}

	Object jobList(Call c) throws Exception {
		Store.Member m = c.member();
		String type = c.param("type");
		JSONArray rows = new JSONArray();
		for (Job j : CATALOGUE) {
			if (type == null || type.isEmpty() || type.equals(j.type)) {
				rows.put(jobRow(m, j));
			}
		}
		return new JSONObject().put("rows", rows);
	}

	Object jobDetail(Call c) throws Exception {
		Store.Member m = c.member();
		Job j = job(c.need("jobId"));
		JSONArray list = new JSONArray();
		for (Object[] item : j.items) {
			list.put(new JSONObject().put("title", item[0]).put("caption", item[1]).put("jobTime", jobTime(item)));
		}
		return jobRow(m, j).put("suggest", j.suggest).put("list", list);
	}

	Object getJob(Call c) throws Exception {
		Store.Member m = c.member();
		Job j = job(c.need("jobId"));
		if (openJob(m, j) != null) {
			throw new Backend.Refused(1, "您已参加该任务");
		}
		MemberJob mj = new MemberJob(store.newId(), m.id, j, LocalDate.now());
		memberJobs.add(mj);
		c.message = "参加任务成功";
		return new JSONObject().put("memberJobId", mj.id);
	}

	private JSONObject memberJobRow(MemberJob mj) throws Exception {
		long passed = ChronoUnit.DAYS.between(mj.start, LocalDate.now()) + 1;
		int percent = mj.status == 3 ? 100 : (int) Math.max(0, Math.min(100, passed * 100 / mj.job.days));
		return new JSONObject().put("memberJobId", mj.id).put("jobId", mj.job.id).put("jobName", mj.job.name).put("caption", mj.job.caption)
				.put("startDt", mj.start.atStartOfDay().format(TIME)).put("endDt", mj.end().atTime(23, 59, 59).format(TIME))
				.put("status", mj.status()).put("percent", percent).put("isRemind", mj.remind ? 1 : 0).put("remindTime", mj.remindTime);
	}

	Object memberJobList(Call c) throws Exception {
		JSONArray rows = new JSONArray();
		for (MemberJob mj : jobsOf(c.member())) {
			rows.put(memberJobRow(mj));
		}
		return new JSONObject().put("rows", rows);
	}

	Object cancelJob(Call c) throws Exception {
		memberJobs.remove(memberJob(c.member(), c.need("memberJobId")));
		c.message = "任务已取消";
		return null;
	}

	Object memberJobInfo(Call c) throws Exception {
		MemberJob mj = memberJob(c.member(), c.need("memberJobId"));
		JSONArray list = new JSONArray();
		for (Object[] item : mj.job.items) {
			list.put(new JSONObject().put("title", item[0]).put("datailInfo", item[1]).put("jobTime", jobTime(item)).put("remindTime", item[4]));
		}
		return memberJobRow(mj).put("list", list);
	}

	Object finishJob(Call c) throws Exception {
		MemberJob mj = memberJob(c.member(), c.need("memberTaskId"));
		if (mj.status == 3) {
			throw new Backend.Refused(1, "该任务已完成");
		}
		mj.status = 3;
		mj.updated = LocalDateTime.now();
		c.message = "恭喜您完成了任务";
		return null;
	}

	Object setRemindOfJob(Call c) throws Exception {
		MemberJob mj = memberJob(c.member(), c.need("memberJobId"));
		String time = c.need("remindTime");
		try {
			LocalTime.parse(time);
		} catch (Exception e) {
			throw new Backend.Refused(1, "提醒时间不正确");
		}
		mj.remind = "1".equals(c.need("isRemind"));
		mj.remindTime = time;
		c.message = mj.remind ? "提醒已设置" : "提醒已关闭";
		return null;
	}

	Object readJob(Call c) throws Exception {
		String detailId = c.need("memberJobDetailId");
		memberJob(c.member(), detailId.split("-")[0]);
		read.add(detailId + "@" + LocalDate.now().format(DAY));
		return null;
	}

	Object taskSuggest(Call c) throws Exception {
		Store.Member m = c.member();
		Set<Job> taken = new HashSet<>();
		for (MemberJob mj : jobsOf(m)) {
			taken.add(mj.job);
		}
		JSONArray rows = new JSONArray();
		for (Job j : CATALOGUE) {
			if (!taken.contains(j)) {
				rows.put(jobRow(m, j).put("suggest", j.suggest).put("doctor", "家庭医生建议"));
			}
		}
		return new JSONObject().put("rows", rows);
	}

	/** /estimate/memberTask: the taken tasks as the reminder list shows them; no reminders while the user turned task
	 * reminders off. */
	Object memberTask(Call c) throws Exception {
		Store.Member m = c.member();
		boolean taskSet = settings(c).optInt("taskSet", 1) == 1;
		JSONArray rows = new JSONArray();
		for (MemberJob mj : jobsOf(m)) {
			JSONObject row = memberJobRow(mj);
			rows.put(new JSONObject().put("memberTaskId", mj.id).put("vhActionId", mj.job.id).put("taskDesc", mj.job.name)
					.put("actionDesc", mj.job.caption).put("startDt", row.get("startDt")).put("endDt", row.get("endDt"))
					.put("updateStatusDt", mj.updated.format(TIME)).put("status", mj.status()).put("isRemind", mj.remind && taskSet ? 1 : 0)
					.put("rateType", mj.job.rateType).put("rateValue", mj.job.rateValue).put("remindTime", mj.remindTime));
		}
		return new JSONObject().put("rows", rows);
	}

	/** Today's items of the member's taken tasks, as /job/currentDayJob's jobDetail rows (read by IndexApi). */
	JSONArray todayJobs(Store.Member m) {
		LocalDate today = LocalDate.now();
		List<JSONObject> rows = new ArrayList<>();
		try {
			for (MemberJob mj : jobsOf(m)) {
				if (mj.status() != 0 || today.isBefore(mj.start)) {
					continue;
				}
				long day = ChronoUnit.DAYS.between(mj.start, today) + 1;
				for (int i = 0; i < mj.job.items.length; i++) {
					Object[] item = mj.job.items[i];
					int itemDay = (Integer) item[3];
					if (itemDay != 0 && itemDay != day) {
						continue;
					}
					String detailId = mj.id + "-" + i;
					rows.add(new JSONObject().put("memberJobId", mj.id).put("memberJobDetailId", detailId).put("jobDetailType", item[2])
							.put("jobCenterType", mj.job.type).put("title", item[0]).put("caption", item[1]).put("url", "")
							.put("jobDetailUrl", "").put("remindTime", today.format(DAY) + " " + item[4] + ":00")
							.put("isRead", read.contains(detailId + "@" + today.format(DAY)) ? 1 : 0).put("status", 0));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		rows.sort((a, b) -> a.optString("remindTime").compareTo(b.optString("remindTime")));
		return new JSONArray(rows);
	}

	/** How many of the member's task items are new (not read yet), for /info/loadAppCfg's hasNewJob. */
	int newJobCount(Store.Member m) {
		JSONArray rows = todayJobs(m);
		int n = 0;
		for (int i = 0; i < rows.length(); i++) {
			n += rows.optJSONObject(i).optInt("isRead") == 0 ? 1 : 0;
		}
		return n;
	}

	// ---- self-monitoring plan ----

	private JSONArray checkPlan(Store.Member m) throws Exception {
		JSONArray plan = checkPlans.get(m.id);
		if (plan == null) {
			plan = new JSONArray();
			for (Object[] p : CHECK_PLAN) {
				plan.put(new JSONObject().put("cfgId", p[0]).put("title", p[1]).put("code", p[2]).put("time", p[3]).put("type", p[4])
						.put("rateType", p[5]).put("memo", p[6]).put("rateMemo", p[7]));
			}
			checkPlans.put(m.id, plan);
		}
		return plan;
	}

	Object loadCheckPlan(Call c) throws Exception {
		return new JSONObject().put("list", checkPlan(c.member()));
	}

	Object updateCheckPlan(Call c) throws Exception {
		JSONArray plan = checkPlan(c.member());
		JSONArray changes = new JSONArray(c.need("paramStr"));
		Map<String, String> values = new HashMap<>();
		for (int i = 0; i < changes.length(); i++) {
			JSONObject ch = changes.getJSONObject(i);
			String time = ch.optString("time").trim();
			if (!time.matches("\\d{1,3}") || Integer.parseInt(time) < 1 || Integer.parseInt(time) > 365) {
				throw new Backend.Refused(1, "请填写1-365之间的数值");
			}
			values.put(ch.optString("cfgId"), time);
		}
		for (int i = 0; i < plan.length(); i++) {
			JSONObject p = plan.getJSONObject(i);
			if (values.containsKey(p.getString("cfgId"))) {
				p.put("time", values.get(p.getString("cfgId")));
			}
		}
		c.message = "监测计划已保存";
		return null;
	}

	// ---- reminder settings ----

	private JSONObject settings(Call c) throws Backend.Refused {
		Store.User u = store.users.get(c.needSession().userId);
		if (u == null) {
			throw new Backend.Refused(Store.NOT_LOGGED_IN, "请重新登录");
		}
		return u.settings;
	}

	Object loadRemindSet(Call c) throws Exception {
		JSONObject s = settings(c);
		return new JSONObject().put("msgSet", s.optInt("msgSet", 1)).put("taskSet", s.optInt("taskSet", 1));
	}

	Object setRemind(Call c) throws Exception {
		JSONObject s = settings(c);
		s.put("msgSet", "1".equals(c.need("msgSet")) ? 1 : 0);
		s.put("taskSet", "1".equals(c.need("taskSet")) ? 1 : 0);
		return null;
	}

	// ---- daily records ----

	private TreeMap<String, JSONArray> recordsOf(Store.Member m) {
		return records.computeIfAbsent(m.id, k -> new TreeMap<>());
	}

	private static LocalDate day(String text) throws Backend.Refused {
		try {
			return LocalDate.parse(text, DAY);
		} catch (Exception e) {
			throw new Backend.Refused(1, "日期不正确");
		}
	}

	Object addDailyRecord(Call c) throws Exception {
		Store.Member m = c.member();
		LocalDate day = day(c.need("recordDate"));
		if (day.isAfter(LocalDate.now())) {
			throw new Backend.Refused(1, "不能记录未来的日志");
		}
		JSONArray items = new JSONArray(c.need("paramStr"));
		TreeMap<Integer, Integer> values = new TreeMap<>();
		JSONArray old = recordsOf(m).get(day.format(DAY));
		for (int i = 0; old != null && i < old.length(); i++) {
			values.put(old.getJSONObject(i).getInt("code"), old.getJSONObject(i).getInt("value"));
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			int code = item.optInt("code", -1), value = item.optInt("value", -1);
			if (code < 1 || code > 6 || value < 0 || value > 2) {
				throw new Backend.Refused(1, "日志内容不正确");
			}
			values.put(code, value);
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, Integer> e : values.entrySet()) {
			list.put(new JSONObject().put("code", e.getKey()).put("value", e.getValue()));
		}
		recordsOf(m).put(day.format(DAY), list);
		c.message = "保存成功";
		return null;
	}

	Object loadDailyRecord(Call c) throws Exception {
		String from = c.param("startDate"), to = c.param("endDate");
		JSONArray rows = new JSONArray();
		for (Map.Entry<String, JSONArray> e : recordsOf(c.member()).descendingMap().entrySet()) {
			if ((from == null || e.getKey().compareTo(from) >= 0) && (to == null || e.getKey().compareTo(to) <= 0)) {
				rows.put(new JSONObject().put("recordDate", e.getKey()).put("list", e.getValue()));
			}
		}
		return new JSONObject().put("rows", rows);
	}

	/** A day's score: the share of its items that were on target (value 1), out of 100. */
	Object loadDailyScore(Call c) throws Exception {
		String month = c.need("month");
		JSONArray rows = new JSONArray();
		for (Map.Entry<String, JSONArray> e : recordsOf(c.member()).entrySet()) {
			if (e.getKey().startsWith(month + "-")) {
				int good = 0;
				for (int i = 0; i < e.getValue().length(); i++) {
					good += e.getValue().getJSONObject(i).getInt("value") == 1 ? 1 : 0;
				}
				rows.put(new JSONObject().put("recordDate", e.getKey()).put("score", good * 100 / e.getValue().length()));
			}
		}
		return new JSONObject().put("rows", rows);
	}
}
