/*
 * Holds one push message; Serializable, so instances can be written through Java serialization.
 */
package com.privano.gxy.model;

import java.io.Serializable;

public class PushInfo implements Serializable{
	public long id;
	public int busi_type;
	public int type;//1:问答，4：评估
	public String title;
	public String url;
	public String pk;
	public String decs;

}
