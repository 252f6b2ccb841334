/*
 * Holds the server base address and every endpoint URL the app calls as mutable static strings,
 * and lets the user switch that base address at run time. Each URL field is built once as HOST
 * plus a path when it is assigned, so any change to HOST must be followed by initUrl, which
 * rebuilds them all. At startup, checkHostAddr applies a stored non-production address and offers
 * the switch dialog. showChangeAddrDialog picks a new host, saves it through ParamsConfig, wipes
 * local database, user and HTTP cache state, and rebuilds the URLs.
 */
package com.privano.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.privano.gxy.db.DBManager;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.http.KWHttpRequest;

public class UrlMrg {
	/**
	 * Production base address. checkHostAddr treats any stored host that is not exactly this
	 * string as non-production, and menu choice 0 restores it.
	 */
	private static final String GXY_HOST= "https://api.example/mobile";

	/**
	 * Base address shared by all URL fields and changed by both dialogs. Each URL field is a
	 * concatenation computed when it was assigned, so reads of those fields see a new HOST only
	 * after initUrl runs.
	 */
	public static String HOST = GXY_HOST;
	/**
	 * Worked example: with HOST equal to GXY_HOST, MY_HISTORY is GXY_HOST followed by
	 * /memberCenter/loadMemberHistory. Assigning a different HOST later leaves this string
	 * unchanged until initUrl reassigns it.
	 */
	public static String MY_HISTORY = HOST + "/memberCenter/loadMemberHistory";
	public static String RECORD_DATA_TABLE = HOST + "/memberCenter/loadDailyRecodeScore";
	public static String RECORD_DATA = HOST + "/memberCenter/loadDailyRecode";
	public static String RECORD_ADD = HOST + "/memberCenter/addDailyRecode";
	public static String BOOK_LIST = HOST + "/info/loadKnowledgeGroup";
	public static String GUEST_REG = HOST + "/user/guestReg";
	public static String REG_FIRST_CREATE_MEMBER = HOST + "/member/addMemberNew";

	// 初始化测试数据
	public static String TEST_DATA_INIT = HOST + "/guide/demoInit";

	/**
	 * Paths are appended directly, so a host must not end with a slash; every host in this class
	 * ends without one, giving for example GXY_HOST + /user/login.
	 */
	public static String LOGIN = HOST + "/user/login";
	public static String CHECK_SMS = HOST + "/user/checkMsg";
	public static String SEND_SMS = HOST + "/user/sendMsg";
	public static String REGISTER = HOST + "/user/reg";
	public static String RESET_PWD = HOST + "/user/findPwd";

	public static String ADD_MEMBER = HOST + "/member/addMember";
	public static String MODIFY_MEMBER = HOST + "/member/modifyMember";
	public static String GET_MEMBER_LIST = HOST + "/member/listMember";
	public static String GET_MEMBER_INFO = HOST + "/member/viewMember";
	public static String REG_INFO = HOST + "/user/regInfo";
	public static String DEL_MEMBER = HOST + "/member/deleteMember";

	public static String SERVER_APPLY_LIST = HOST + "/server/loadFeePackageList";
	public static String SERVER_APPLY = HOST + "/server/buyServer";
	public static String SERVER_LIST = HOST + "/server/loadMemberPackageList";
	public static String SERVER_DETAIL = HOST + "/server/memberPackageDetail";
	public static String SERVER_LIST_BY_SERVER = HOST + "/server/loadHasServer";

	public static String ASK_SUBMIT_CONTENT = HOST + "/server/addQuestion";
	public static String SUBMIT_IMG = HOST + "/uploadFile/updateLoadImg";
	public static String SUBMIT_IMG_NEW = HOST + "/uploadFile/updateLoadImgNew";
	public static String ASK_LIST = HOST + "/server/memberQuesList";
	public static String ASK_DETAIL = HOST + "/server/loadQuestionInfo";
	public static String ASK_DOC_LIST = HOST +"/server/expertList";
	public static String ASK_ADD_CONTENT = HOST + "/server/addContinueQuestion";

	public static String MEMBER_CHANGE = HOST + "/member/changeMember";
	public static String MEMBER_SET_GOAL = HOST + "/memberCenter/setGoal";

	public static String TENDENCY_INPUT = HOST + "/member/memberParamLogSet";
	public static String TENDENCY_POINT_LIST = HOST + "/member/getGraphsForParameters";

	public static String REMIND_LIST = HOST + "/estimate/memberTask";
	// 计划任务的自我監測配置
	public static String TASK_CHECK_LOAD = HOST + "/job/loadDefualtRemindCfg";
	public static String TASK_CHECK_MODIFY = HOST + "/job/updateSelfMonitoring";

	public static String MODIFY_PWD = HOST + "/user/modifyPassword";
	public static String SUGGEST = HOST + "/info/addSuggest";

	public static String ASSESS_QUESTION_LIST = HOST + "/estimate/loadAssessmentQues";
	public static String ASSESS_QUESTION_CHECK_SUBMIT = HOST + "/estimate/calculateSAcasesScore";
	public static String ASSESS_CHECK = HOST + "/estimate/checkAssessment";
	public static String ASSESS_QUESTION_SUBMIT = HOST + "/estimate/commitAssessmentQues";
	public static String ASSESS_APPLY_DOC = HOST + "/estimate/doctorAssessment";
	public static String MEMBER_CHECK_ADD_MEMBER_MAX = HOST + "/member/checkAddMemberMax";
	public static String ASSESS_LIST = HOST + "/estimate/assessmentList";
	public static String ASSESS_REPORT = HOST + "/estimate/assessmentReport";

	public static String BIND_PUSH = HOST + "/info/setPushKey";
	public static String MORE_MODIFY_REMIND_SET = HOST + "/info/setRemind";
	public static String MORE_LOAD_REMIND_SET = HOST + "/info/loadRemindSet";
	public static String MORE_UPDATE_APP = HOST + "/info/clientVersion";
	public static String MORE_TEXT_INFO = HOST + "/info/textInfo";
	/**
	 * Points at an .html page under the same base rather than at a path like the others, and is
	 * rebuilt together with them.
	 */
	public static String MORE_WEB_SERVER = HOST + "/statement.html";

	// 任务中心
	public static String TASK_CENTER = HOST + "/job/jobList";
	// 申请计划任务  
	public static String TASK_APPLY = HOST + "/job/getJob";
	// 计划任务 介绍项目
	public static String TASK_INTRODUCE = HOST + "/job/jobDetail";
	// 我的计划任务列表
	public static String TASK_MINE = HOST + "/job/memberJobList";
	// 计划任务详情
	public static String TASK_DETAIL = HOST + "/job/memberJobInfo";
	// 推荐计划任务
	public static String RECOMMEND_TASK_LIST = HOST + "/job/taskSuggest";
	// 完成计划任务
	public static String TASK_COMPLETE = HOST + "/job/finishJob";
	//修改任务的监测设置
	public static String TASK_MODIFY = HOST + "/job/setMemberJobRemind";
	// 删除计划任务
	public static String TASK_REMOVE = HOST + "/job/canncelJob";
	// 首页数据接口
	public static String INDEX = HOST + "/job/currentDayJob";
	//查看任务详情标记已读接口
	public static String INDEX_TASK_LOOK = HOST + "/job/readJob";
	//App配置信息接口
	public static String APP_CONFIG = HOST + "/info/loadAppCfg";
	//血糖生成指数（GI）查询
	public static String BLOOD_SUGAR = HOST + "/tool/loadGiFoods";
	//热能
	public static String HEAT = HOST + "/tool/loadEnFoods";
	//热能详情
	public static String HEAT_DETAIL = HOST + "/tool/loadFoodEnergy";
	//加载推送的血压趋势图
	public static String PUSH_BLOOD_PRESS = HOST + "/member/loadMemberParamById";

	/**
	 * Returns true when no host is stored or the stored host equals GXY_HOST. Otherwise it
	 * switches HOST to the stored host, rebuilds the URLs and shows a prompt asking whether to
	 * change address. It then returns false without waiting for the answer, because AlertDialog
	 * show does not block.
	 */
	public static boolean checkHostAddr(final Activity act) {
		String host = ParamsConfig.getHostAddr(act);
		// TextUtils.isEmpty covers both null and empty, so a first run with nothing saved keeps
		// the compiled-in production address.
		if (!TextUtils.isEmpty(host) && !host.equals(GXY_HOST)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle("提醒");
			builder.setMessage("当前并不是正式线上地址，是否切换地址？");
			// Answering no only closes the dialog; the stored host applied below stays active.
			builder.setNegativeButton("否", null);
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showChangeAddrDialog(act);
				}
			});
			builder.create().show();
			// These two steps run right after show and before the user responds, so requests made
			// afterwards use the stored host whichever button is pressed.
			HOST = host;
			initUrl();
			return false;
		}
		return true;
	}

	/**
	 * Offers four fixed targets whose list positions map to the switch cases below: 0 is
	 * production, 1 is test, and 2 and 3 are the (甲) and (乙) entries.
	 */
	public static void showChangeAddrDialog(final Activity act) {
		String[] str = {"正式", "测试", "接口人员(甲)", "接口人员(乙)"};
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("切换地址");
		builder.setItems(str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped item. With exactly four items it is always 0 to
				// 3; an unmatched index would leave HOST as it was while still running the reset
				// steps below.
				switch (which) {
				case 0:
					HOST = GXY_HOST;
					Toast.makeText(act, "已经切换正式地址", Toast.LENGTH_LONG).show();
					break;
				case 1:
					HOST = "http://203.0.113.2:8890/highbloodpressure/mobile";
					Toast.makeText(act, "已经切换测试地址(218)", Toast.LENGTH_LONG).show();
					break;
				case 2:
					HOST = "http://192.168.9.82:8089/highbloodpressure/mobile";
					Toast.makeText(act, "已经切换接口人员(甲)地址", Toast.LENGTH_LONG).show();
					break;
				case 3:
					HOST = "http://192.168.9.84:8080/mobile";
					Toast.makeText(act, "已经切换接口人员(乙)地址", Toast.LENGTH_LONG).show();
					break;
				}
				// The reset sequence runs for every choice, including re-selecting the current
				// host. The new HOST is saved so checkHostAddr sees it on the next launch, and
				// local databases, user state and HTTP caches are cleared through their managers
				// before the URLs are rebuilt.
				ParamsConfig.setHostAddr(act, HOST);
				DBManager.cleanDatabases(act);
				UserMrg.clear(act);
				PrivanoHttp.clearAllCache(act);
				// Must run after HOST is set; without it every URL field would still point at the
				// previous server.
				initUrl();
				// KWHttpRequest.DEBUG is switched on for every selection, production included, and
				// nothing in this class switches it back off.
				KWHttpRequest.DEBUG = true;
			}
		});
		builder.create().show();
	}

	private static final String YU_HOST = "http://192.168.9.84:8080/mobile";
	private static final String LAI_HOST = "http://192.168.9.102:8080/mobile";
	private static final String LAI1_HOST = "http://192.168.9.102:8080/highbloodpressure/mobile";

	private static final String TEST_HOST = "http://203.0.113.2:8890/highbloodpressure/mobile";
	private static final String XUAN_HOST = "http://192.168.9.76:8080/mobile";
	private static final String WU_HOST = "http://192.168.9.82:8089/highbloodpressure/mobile";
	private static final String LINE_HOST_IP = "http://203.0.113.189/mobile";

	/**
	 * Reassigns every URL field from the current HOST in one pass. HOST is read at call time, so
	 * the result depends only on the last assignment to HOST, and calling it twice with the same
	 * HOST yields identical strings. A URL field added to the declarations above must also be
	 * reassigned here, or it keeps the base address it had when the class loaded.
	 */
	public static void initUrl() {

		// UrlMrg.HOST and HOST name the same static field, so the qualified form changes nothing.
		HEAT_DETAIL = UrlMrg.HOST + "/tool/loadFoodEnergy";
		HEAT = UrlMrg.HOST + "/tool/loadEnFoods";
		BLOOD_SUGAR = UrlMrg.HOST + "/tool/loadGiFoods";

		TEST_DATA_INIT = HOST + "/guide/demoInit";

		LOGIN = HOST + "/user/login";
		CHECK_SMS = HOST + "/user/checkMsg";
		SEND_SMS = HOST + "/user/sendMsg";
		REGISTER = HOST + "/user/reg";
		RESET_PWD = HOST + "/user/findPwd";

		ADD_MEMBER = HOST + "/member/addMember";
		MODIFY_MEMBER = HOST + "/member/modifyMember";
		GET_MEMBER_LIST = HOST + "/member/listMember";
		GET_MEMBER_INFO = HOST + "/member/viewMember";
		REG_INFO = HOST + "/user/regInfo";
		DEL_MEMBER = HOST + "/member/deleteMember";

		SERVER_APPLY_LIST = HOST + "/server/loadFeePackageList";
		SERVER_APPLY = HOST + "/server/buyServer";
		SERVER_LIST = HOST + "/server/loadMemberPackageList";
		SERVER_DETAIL = HOST + "/server/memberPackageDetail";
		SERVER_LIST_BY_SERVER = HOST + "/server/loadHasServer";

		ASK_SUBMIT_CONTENT = HOST + "/server/addQuestion";
		SUBMIT_IMG = HOST + "/uploadFile/updateLoadImg";
		ASK_LIST = HOST + "/server/memberQuesList";

		MEMBER_CHANGE = HOST + "/member/changeMember";

		TENDENCY_INPUT = HOST + "/member/memberParamLogSet";
		TENDENCY_POINT_LIST = HOST + "/member/getGraphsForParameters";

		REMIND_LIST = HOST + "/estimate/memberTask";

		MODIFY_PWD = HOST + "/user/modifyPassword";
		SUGGEST = HOST + "/info/addSuggest";

		ASSESS_QUESTION_LIST = HOST + "/estimate/loadAssessmentQues";
		ASSESS_QUESTION_CHECK_SUBMIT = HOST + "/estimate/calculateSAcasesScore";
		ASSESS_CHECK = HOST + "/estimate/checkAssessment";
		ASSESS_QUESTION_SUBMIT = HOST + "/estimate/commitAssessmentQues";
		ASSESS_APPLY_DOC = HOST + "/estimate/doctorAssessment";
		MEMBER_CHECK_ADD_MEMBER_MAX = HOST + "/member/checkAddMemberMax";
		ASSESS_LIST = HOST + "/estimate/assessmentList";
		ASSESS_REPORT = HOST + "/estimate/assessmentReport";

		BIND_PUSH = HOST + "/info/setPushKey";
		MORE_MODIFY_REMIND_SET = HOST + "/info/setRemind";
		MORE_LOAD_REMIND_SET = HOST + "/info/loadRemindSet";
		MORE_UPDATE_APP = HOST + "/info/clientVersion";
		MORE_TEXT_INFO = HOST + "/info/textInfo";
		MORE_WEB_SERVER = HOST + "/statement.html";

		TASK_CENTER = HOST + "/job/jobList";

		TASK_APPLY = HOST + "/job/getJob";
		TASK_INTRODUCE = HOST + "/job/jobDetail";
		TASK_MINE = HOST + "/job/memberJobList";
		TASK_DETAIL = HOST + "/job/memberJobInfo";
		RECOMMEND_TASK_LIST = HOST + "/job/taskSuggest";
		TASK_COMPLETE = HOST + "/job/finishJob";
		TASK_MODIFY = HOST + "/job/setMemberJobRemind";
		TASK_REMOVE = HOST + "/job/canncelJob";

		INDEX = HOST + "/job/currentDayJob";
		INDEX_TASK_LOOK = HOST + "/job/readJob";

		APP_CONFIG = HOST + "/info/loadAppCfg";

		// Each path here must match its declaration exactly; otherwise a URL would differ after a
		// host switch from what it was at startup.
		ASK_DETAIL = HOST + "/server/loadQuestionInfo";
		ASK_ADD_CONTENT = HOST + "/server/addContinueQuestion";
		ASK_DOC_LIST = HOST +"/server/expertList";
		SUBMIT_IMG_NEW = HOST + "/uploadFile/updateLoadImgNew";
		TASK_CHECK_LOAD = HOST + "/job/loadDefualtRemindCfg";
		TASK_CHECK_MODIFY = HOST + "/job/updateSelfMonitoring";
		GUEST_REG = HOST + "/user/guestReg";
		BOOK_LIST = HOST + "/info/loadKnowledgeGroup";
		REG_FIRST_CREATE_MEMBER = HOST + "/member/addMemberNew";
		MEMBER_SET_GOAL = HOST + "/memberCenter/setGoal";
		RECORD_ADD = HOST + "/memberCenter/addDailyRecode";
		RECORD_DATA = HOST + "/memberCenter/loadDailyRecode";
		RECORD_DATA_TABLE = HOST + "/memberCenter/loadDailyRecodeScore";
		MY_HISTORY = HOST + "/memberCenter/loadMemberHistory";
		// Last field in the rebuild. Together, the fields set in this method cover every URL
		// declaration one to one, apart from their order.
		PUSH_BLOOD_PRESS = HOST + "/member/loadMemberParamById";
	}
	

}
