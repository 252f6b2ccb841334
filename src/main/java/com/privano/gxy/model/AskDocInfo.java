/*
 * Holds one answer to a question: who answered, when, the answer text and the follow-up type.
 */
package com.privano.gxy.model;

public class AskDocInfo {
	public int answerUserType;
	public String questionAnswerId;
	public String answerUserName;
	public String answerUserUrl;
	public String insertDt;
	public String questionId;
	public String answerIp;
	public String answerUserId;
	public String answerCon;
        // 追问类型 1.追问 2.追问回复
        public int continueType;
}
