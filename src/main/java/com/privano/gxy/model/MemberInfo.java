/*
 * Carries one member's profile, questionnaire answers and assessment result as public fields that
 * the list parser and the assessment screens fill in place. It is Serializable, and the same
 * object is handed from step to step, so each screen sees earlier answers.
 */
package com.privano.gxy.model;

import com.privano.gxy.db.InputDataDB;

import java.io.Serializable;

/**
 * 成员信息
 */
public class MemberInfo implements Serializable {
	public String mId;
	public String name;
	public String photo;
	/** 与本人关系的代码，"CBYBRGX001"为本人 */
	public String relative;
	/** 是否患高血压："RADIO_VALUE_IS"/"RADIO_VALUE_ISNOT" */
	public String isTnb;
	/** 1：患高血压 */
	public int callreason;
	public String sex;
	public String birthday;
	public String memberHeight;
	public String memberWeight;
	// 问卷答案
	public String waistline;
	public String eatsalt;
	public String iseatveg;
	public String dosport;
	public String sporttype;
	public String smoke;
	public String drink;
	public String pressure;
	public String isparent;
	public String isdial;
	public String ishigh;
	// 评估结果
	public String diabetes_plan;
	public String score_describe;
	public String testMsg;
	public int score;
	/** 目标，-1为未设置 */
	public int goal;

	/** 与本人关系的称呼 */
	public String getRelativeChinese() {
		String name = InputDataDB.relationName(relative);
		// Any code the lookup does not know gives the generic '家人'.
		return name == null ? "家人" : name;
	}
}
