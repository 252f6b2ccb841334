/*
 * Holds one service within a package: its period, notes, owner type, icon, ids and title, with
 * total and used counts.
 */
package com.privano.gxy.model;

public class ServerApplyItem {
	public String endDt;
	public String leaveMemo;
	public String memo;
	public int ownerType;//1:用户 2：管理师
	public String photo;
	public int resIcon;
	public String serverCode;
	public String serverId;
	public String serverTitle;
	public String startDt;
	public String totalMemo;
	public int totalNum;
	public String usesMemo;
	public int usesNum;

}
