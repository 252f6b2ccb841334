package com.privano.gxy.model;

import java.util.List;

public class QuestionInfo {
	public String qid;
	//混合id，规则为qid+itemId
	public String vhQid;
	public String con;
	public int tie;
	/**
	 * Each QuestionItemInfo repeats qid, linking the choice back to this question.
	 */
	public List<QuestionItemInfo> itemList;
	//真实的值
	public String realValue;
	//是否需要
	public boolean isNeed;
	//显示排序
	public int showSeq;
	public String help;
	//是否已读，0未读，1已读
	public int isAnswer;
	public int goTo;					//跳转类型 其他:不跳转，1-3弹框类题目,100;至尊会员弹框,101：奇糖会员弹框 ,201:异常值解释,202:异常3层保用详情弹框
	//题目类型 1:填空/时间 2：选择 3：多选
	public int quesType;
	//条目类型 1:填空 2：选择 3：多选
	public int itemType;
}
