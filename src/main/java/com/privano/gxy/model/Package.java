/*
 * Holds one member package: its ids, package name, holder name and leaveNum.
 */
package com.privano.gxy.model;

public class Package {
	public String memberPackageId;	//套餐对应表的会员ID
	public String packageName;		//套餐名称
	public String perName;		//套餐主体人员
	public String ownerId;
	public int leaveNum;
	
}
