/*
 * Holds one assessment record: its id, date, time, type and url.
 */
package com.privano.gxy.model;

public class AssessInfo {
	public String iid;
	public String date;
	public String time;
	public int type;//0-100
	public String url;
}
