/* Part of the backend stand-in (see Backend): left-menu endpoints (/tool/*, /info/* but those of other areas, the phone
 * change), and the pages and the upgrade file they name, served over GET under /infofiles/. */
package com.privano.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class InfoApi {
	static final String FILES = "/infofiles/";

	/** Foods for the GI query: name, GI, category. */
	static final Object[][] GI_FOODS = { { "米饭", 83, "谷类" }, { "小米粥", 62, "谷类" }, { "馒头", 88, "谷类" },
			{ "燕麦片", 55, "谷类" }, { "苹果", 36, "水果" }, { "香蕉", 52, "水果" }, { "西瓜", 72, "水果" }, { "牛奶", 28, "奶类" } };

	/** Foods for the energy query, per 100 g: name, category, kcal, protein, fat, carbohydrate. */
	static final Object[][] EN_FOODS = { { "米饭", "谷类", 116, 2.6, 0.3, 25.9 }, { "小米粥", "谷类", 46, 1.4, 0.7, 8.4 },
			{ "馒头", "谷类", 223, 7.0, 1.1, 47.0 }, { "苹果", "水果", 52, 0.2, 0.2, 13.5 }, { "香蕉", "水果", 91, 1.4, 0.2, 20.8 },
			{ "鸡蛋", "蛋类", 144, 13.3, 8.8, 2.8 }, { "牛奶", "奶类", 54, 3.0, 3.2, 3.4 } };

	/** Knowledge book: id, parentId ("0" = root), title, digest, article text (null for a group). */
	static final String[][] BOOK = {
			{ "G1", "0", "认识高血压", "高血压的诊断与危害", null },
			{ "A11", "G1", "什么是高血压", "血压达到多少才算高血压",
					"在未使用降压药物的情况下，非同日3次测量诊室血压，收缩压≥140mmHg和/或舒张压≥90mmHg，即可诊断为高血压。" },
			{ "A12", "G1", "高血压的危害", "长期高血压会损害心、脑、肾",
					"长期血压升高会加重心脏负担，损害血管，增加脑卒中、心肌梗死和肾功能不全的风险。" },
			{ "G2", "0", "生活方式", "饮食、运动与血压", null },
			{ "A21", "G2", "少吃盐", "每天食盐不超过6克", "减少钠盐摄入可使收缩压下降2~8mmHg。少吃腌制食品，烹调时使用限盐勺。" },
			{ "A22", "G2", "坚持运动", "每周5次、每次30分钟", "中等强度的有氧运动，如快走、慢跑、游泳，每周至少5次，每次30分钟以上。" } };

	/** Texts of /info/textInfo's list (MoreFragment): title, content. */
	static final String[][] TEXTS = { { "使用帮助", "在首页完成每天的健康任务，在“记录”中录入血压、心率，在左侧菜单中使用健康工具与健康知识。" },
			{ "隐私说明", "您的健康数据只用于为您提供健康管理服务，不会向任何第三方提供。" } };

	static final String STATEMENT = "1、本软件提供的信息和服务仅供参考，不能代替医生的诊断和治疗。\n2、我们不会向任何人泄露您的个人信息，除非事先得到您的允许。\n3、用药及治疗请遵医嘱。";

	/** The newest client version: versionCode, versionName, notes, whether updating is forced. Starts at the app's own version. */
	private int versionNum = 1;
	private String versionName = "1.0", versionInfo = "";
	private boolean force;
	/** Suggestions sent: userId, content, contact. */
	private final List<String[]> suggestions = new ArrayList<>();
	private final Store store;

	private InfoApi(Store store) {
		this.store = store;
	}

	static void register(Backend b) {
		InfoApi api = b.store.keep(new InfoApi(b.store));
		b.route("/tool/loadGiFoods", api::loadGiFoods);
		b.route("/tool/loadEnFoods", api::loadEnFoods);
		b.route("/tool/loadFoodEnergy", api::loadFoodEnergy);
		b.route("/info/loadKnowledgeGroup", api::loadKnowledgeGroup);
		b.route("/info/textInfo", api::textInfo);
		b.route("/info/clientVersion", api::clientVersion);
		b.route("/info/addSuggest", api::addSuggest);
		b.route("/user/modifyPhone", api::modifyPhone);
	}

	// ---- a test's own calls ----

	/** A newer client is published, with its notes; force: the old one may no longer be used. */
	public void publish(int versionNum, String versionName, String info, boolean force) {
		synchronized (store) {
			this.versionNum = versionNum;
			this.versionName = versionName;
			this.versionInfo = info;
			this.force = force;
		}
	}

	/** The suggestions' contents, in the order they came. */
	public List<String> suggestions() {
		synchronized (store) {
			List<String> list = new ArrayList<>();
			for (String[] s : suggestions) {
				list.add(s[1]);
			}
			return list;
		}
	}

	// ---- tools ----

	private static boolean matches(Object name, Call c) {
		String key = c.param("name");
		return key == null || key.trim().isEmpty() || name.toString().contains(key.trim());
	}

	/** name (part of it, empty for all): foods with their GI and its level (low <= 55 < middle < 70 <= high). */
	Object loadGiFoods(Call c) throws Exception {
		JSONArray rows = new JSONArray();
		for (Object[] f : GI_FOODS) {
			if (matches(f[0], c)) {
				int gi = (Integer) f[1];
				rows.put(new JSONObject().put("name", f[0]).put("gi", gi).put("cate", f[2]).put("imgUrl", "")
						.put("attri", gi <= 55 ? "低GI" : gi < 70 ? "中GI" : "高GI"));
			}
		}
		return new JSONObject().put("rows", rows);
	}

	/** name (part of it, empty for all): foods of the energy table. */
	Object loadEnFoods(Call c) throws Exception {
		JSONArray rows = new JSONArray();
		for (Object[] f : EN_FOODS) {
			if (matches(f[0], c)) {
				rows.put(new JSONObject().put("name", f[0]).put("cate", f[1]).put("imgUrl", ""));
			}
		}
		return new JSONObject().put("rows", rows);
	}

	/** name: the food's energy and nutrients per 100 g. */
	Object loadFoodEnergy(Call c) throws Exception {
		String name = c.need("name");
		for (Object[] f : EN_FOODS) {
			if (f[0].equals(name)) {
				return new JSONObject().put("name", f[0]).put("cate", f[1]).put("energy", f[2]).put("protein", f[3])
						.put("fat", f[4]).put("carbohydrate", f[5]);
			}
		}
		throw new Backend.Refused(1, "没有找到该食物");
	}

	// ---- knowledge, texts, version, suggestions ----

	/** parentId ("0" = root): the groups or articles under it; an article's url is its page. */
	Object loadKnowledgeGroup(Call c) throws Exception {
		String parent = c.param("parentId") == null ? "0" : c.param("parentId");
		JSONArray list = new JSONArray();
		for (String[] item : BOOK) {
			if (item[1].equals(parent)) {
				list.put(new JSONObject().put("id", item[0]).put("parentId", item[1]).put("title", item[2])
						.put("digest", item[3]).put("hasNode", item[4] == null ? "true" : "false").put("imgUrl", "")
						.put("url", item[4] == null ? "" : c.backend.host() + FILES + "book/" + item[0]));
			}
		}
		return new JSONObject().put("list", list);
	}

	/** The app's texts and settings (ParamsConfig keeps each key): disclaimer, member-service page, MoreFragment's texts. */
	Object textInfo(Call c) throws Exception {
		JSONArray list = new JSONArray();
		for (String[] t : TEXTS) {
			list.put(new JSONObject().put("title", t[0]).put("content", t[1]));
		}
		String vip = c.backend.host() + FILES + "vip";
		return new JSONObject().put("statement", STATEMENT).put("thp_vip_hyfw_login", vip)
				.put("thp_vip_hyfw_nologin", vip).put("list", list);
	}

	/** loadFrom: the newest client version, its notes and where to download it. */
	Object clientVersion(Call c) throws Exception {
		return new JSONObject().put("versionNum", versionNum).put("versionName", versionName).put("info", versionInfo)
				.put("isForce", force ? 1 : 0).put("downUrl", c.backend.host() + FILES + "app/gxy_" + versionNum + ".apk");
	}

	/** content, contact: the suggestion is kept. */
	Object addSuggest(Call c) throws Exception {
		Store.Session s = c.needSession();
		String contact = c.param("contact");
		suggestions.add(new String[] { s.userId, c.need("content"), contact == null ? "" : contact });
		c.message = "提交成功，感谢您的反馈！";
		return null;
	}

	/** user_no (the new phone), msgCode (sent to it by /user/sendMsg): the account's phone becomes the new one. */
	Object modifyPhone(Call c) throws Exception {
		Store.User u = store.users.get(c.needSession().userId);
		if (u.guest) {
			throw new Backend.Refused(1, "您目前是游客，请先注册/登录");
		}
		String phone = c.need("user_no");
		if (!c.need("msgCode").equals(store.smsCodes.get(phone))) {
			throw new Backend.Refused(1, "验证码不正确");
		}
		if (store.userByPhone(phone) != null) {
			throw new Backend.Refused(1, "该手机号已经注册");
		}
		u.phone = phone;
		store.smsCodes.remove(phone);
		c.message = "手机号已修改";
		return null;
	}

	/** GET /infofiles/book/{id} (an article), /infofiles/vip (the member-service page), /infofiles/app/{name} (upgrade). */
	static void serve(Backend b, HttpExchange ex, String path) throws IOException {
		String name = path.substring(FILES.length());
		if (name.startsWith("app/")) {
			byte[] data = ("stand-in upgrade package " + name).getBytes(StandardCharsets.UTF_8);
			Backend.send(ex, 200, "application/vnd.android.package-archive", data);
			return;
		}
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		if (name.equals("vip")) {
			sb.append("<h3>会员服务</h3><p>申请服务套餐后，可在线向医生咨询：</p><ul>");
			for (Object[] p : AskApi.PACKAGES) {
				sb.append("<li>").append(p[1]).append("（").append(p[3]).append("）：").append(p[2]).append("</li>");
			}
			sb.append("</ul>");
		} else {
			String[] article = null;
			for (String[] item : BOOK) {
				if (("book/" + item[0]).equals(name) && item[4] != null) {
					article = item;
				}
			}
			if (article == null) {
				Backend.send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			sb.append("<h3>").append(article[2]).append("</h3><p>").append(article[4]).append("</p>");
		}
		sb.append("</body></html>");
		Backend.send(ex, 200, "text/html;charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
