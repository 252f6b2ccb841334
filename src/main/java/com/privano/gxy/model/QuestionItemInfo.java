/*
 * Holds one option of a question: its ids, text, value, tie and jump type.
 */
package com.privano.gxy.model;

public class QuestionItemInfo {
	public String qid;
	public String itemId;
	public String item;
	public String value;
	public int tie;
	// 跳转类型 其他 不需要跳转，1-3弹框类题目,100;至尊会员弹框,101：奇糖会员弹框
	public int jump;
}
