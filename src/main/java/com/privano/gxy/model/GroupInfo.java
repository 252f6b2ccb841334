/*
 * Holds a group's numeric id, name and url.
 */
package com.privano.gxy.model;

public class GroupInfo {
	public String url;
	public int id;
	public String name;
}
