/*
 * Holds one filter option: its id, its name and whether it is selected.
 */
package com.privano.gxy.model;

public class TaskFilterInfo {
	
	public String id;
	public String name;
	public boolean isSelected;

}
