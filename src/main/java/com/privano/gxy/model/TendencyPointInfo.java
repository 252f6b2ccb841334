/*
 * A plain holder for one reading with no logic. code, time, value and type are public and also
 * have accessors, while id is reachable only through getId and setId.
 */
package com.privano.gxy.model;

/**
 * 趋势点：one stored reading of the member, kept in FinalDb "tnb_remind.db" (table of this class).
 * code is the graph parameter (e.g. beforeBreakfast, SBP, DBP, HeartRate, bmi), time "yyyy-MM-dd HH:mm",
 * type 1 = entered or marked by the doctor.
 */
public class TendencyPointInfo {
	private int id;
	public String code;
	public String time;
	/**
	 * Kept as a float so fractional readings are not cut to whole numbers.
	 */
	public float value;
	public int type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
