/*
 * Holds one assessment check item: its type, name, items and value.
 */
package com.privano.gxy.model;

public class AssessCheckInfo {
	
	public int type;//10-100
	public String name;
	public String items;
	public String value;

}
