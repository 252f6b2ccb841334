package com.privano.gxy.model;

public class TaskCheckInfo {
	

	
	public String title;
	public String code;
	public String cfgId;
	public String time;
	/**
	 * type and rateType both use 1 and 2, but the codes mean different things.
	 */
	public int type; //1:用时间单位  2：用次数单位
	public int rateType; //1：有单位  2：无单位
	public String rateMemo; //评级解读
	public String memo; //单位说明
}
