/*
 * Holds one task detail: ids, text, status, title, suggestion, times, detail type, urls, and the
 * reminder time and its switch.
 */
package com.privano.gxy.model;

public class TaskItemInfo {
	
	public String memberJobId;
	public String memberJobDetailId;
	public String detailInfo;
	public int status;
	public String title;
	public String doSuggest;
	public String jobTime;
	public String remindTime;
	public int jobDetailType;
	public String jobDetailUrl;
	public String url;
	public String remindDt; //提醒时间 
	public int timeStatus;  //打开 1 关闭 0
}
