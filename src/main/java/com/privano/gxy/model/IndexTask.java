package com.privano.gxy.model;

import java.util.ArrayList;

public class IndexTask {
	public String id;   		// 唯一id（编号）
	public String imgUrl;   	// 图片路径  
	public String title;    	// 内容
	public int jumpType;   	// 跳转类型 1:跳转到固定页面(Native Html混合编写) 2：跳转到H5
	public String url;      	// 跳转网址
	public int isRead;   		// 是否已读 0：未读 1：已读
	public int status;			//状态 0：关闭 1：打开 2：过期
	public String time;			//提示出现时间
	
	public String memberJobDetailId;  //会员人物详情ID
	public String jobDetailType;     //人物详情类型 jobType
    public String jobCenterType;	       //人物主类型 jobType
	public String caption; 
	public String jobId;
	
	/**
	 * list nests child IndexTask entries of the same type, so a task can hold sub-tasks.
	 * jobDetailType and jobCenterType stay strings here.
	 */
	public ArrayList<IndexTask> list;

}
