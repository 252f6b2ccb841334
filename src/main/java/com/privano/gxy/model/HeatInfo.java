/*
 * Holds one entry made of named string fields, including an image and a url.
 */
package com.privano.gxy.model;

public class HeatInfo {
	
	public String name;
	public String gi;
	public String imgUrl;
	public String attri;
	public String cate;
	public String url;
}
