/*
 * Holds a service package offer: description, sale flag, purchase state, notes, image, name, owner
 * and the ServerApplyItem entries it includes.
 */
package com.privano.gxy.model;

import java.util.ArrayList;

public class ServerApplyInfo {
	public String desc;
	public int hasSale;
	public int memberIsBuy;//是否已经购买过披萨     0：购买      1：已分配该账户建档     2 ：未建档     3：未购买     4：已购买，该账户家属数量不够     -1：请登录
	public String memo;
	public String packageImg;
	public String packageName;
	public String packageOwnerId;
	public String saleFeeMemo;
	public ArrayList<ServerApplyItem> items;
	
}
