package com.privano.gxy.model;

public class BookIndex {
	public String id;// id
	public String title;// 题目
	public String url;// 跳转的Url
	public String imgUrl;
	/**
	 * hasNode is text, so compare it with "true" or "false" as strings.
	 */
	public String hasNode;// 返回是true，返回是false
	public String digest;// 摘要
	public String parentId;// 父id
}
