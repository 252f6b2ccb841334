/*
 * A plain bean of four string fields with getters and setters and no checks, so the formats of
 * time and task id depend entirely on the code that fills them.
 */
package com.privano.gxy.model;

/**
 * One reminder of a task on one day, kept in FinalDb "tnb_remind.db" and written by RemindMrg:
 * time is "yyyy-MM-dd HH:mm", taskId the RecommondInfo id it belongs to.
 */
public class AlarmInfo {

	private String id;
	private String time;
	private String msg;
	private String taskId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
