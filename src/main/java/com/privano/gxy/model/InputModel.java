/*
 * Describes one input field with its tag, name, group, default value, option arrays and type. The
 * string constants are keys that match these fields, such as ITEM_VALUES for itemValues, and
 * TABLE_NAME stands apart from them.
 */
package com.privano.gxy.model;

public class InputModel {

	public static final String TABLE_NAME = "create_menber";
	public static final String TAG = "tag";
	public static final String NAME = "name";
	public static final String DEF_VALUE = "defValue";
	public static final String EXTRA = "extra";
	public static final String ITEM_VALUES = "item_values";
	public static final String ITEMS = "items";
	public static final String TYPE = "type";
	public static final String TAG_GROUP = "tag_group";
	public static final String GROUP = "name_group";
	
	public String tag;
	public String name;
	public String group;
	public String defValue;
	public String extra;
	public String tagGroup;
	public String[] items;
	public String[] itemValues;
	public int type;
	/**
	 * value starts as an empty string rather than null.
	 */
	public String value = "";
}
