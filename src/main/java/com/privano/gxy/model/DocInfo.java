/*
 * Holds a doctor's profile: ids, hospital, department, speciality, position, name and photo url.
 */
package com.privano.gxy.model;

public class DocInfo {
	public String userId;//URI
	public String hosName;
	public String department;
	public String perSpecial;//专长
	public String perPosition;//HCODE
	public String perName;
	public String hospitalId;
	public String photoUrl;
}
