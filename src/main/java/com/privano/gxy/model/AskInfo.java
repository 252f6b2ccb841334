/*
 * Holds one question with its asker, attachment, answer state, leaveNum and the AskDocInfo answers
 * in list.
 */
package com.privano.gxy.model;

import java.util.ArrayList;

public class AskInfo {

	public String questionId;
	public String questionCon;
	public String insertDt;
	public String fromUserName;
	public String fromUserUrl;
	public String attachUrl;
	public int isAnswer;
	public int leaveNum;
	public ArrayList<AskDocInfo> list;
	// 是否有新的回答 新的回复都称为回答,
	// 但是点击追问回复输入框默认显示提问 点击回复回复输入框默认显示回答 ,点击追问显示追问
	public int newAnswer;
}
