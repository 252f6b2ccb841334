/*
 * Holds a service provider's profile for a package: name, speciality, department, hospital, photo,
 * position, two rating values and employNum. It is Serializable.
 */
package com.privano.gxy.model;

import java.io.Serializable;

public class ServerInfo implements Serializable {

	public double attitude;
	public String perName;
	public String memberPackageId;
	public String packageName;
	public String perSpecial;
	public String perContent;
	public String departmentName;
	public String hospitalName;
	public String photo;
	public String position;
	public double efficacy;
	public int employNum;
	
	
}
