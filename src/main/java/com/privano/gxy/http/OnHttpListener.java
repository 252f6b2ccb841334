package com.privano.gxy.http;

public interface OnHttpListener {
	/**
	 * 网络请求成功的话，会在这个方法中添加返回内容
	 * 
	 * @param what
	 * @param b
	 *            byte[]
	 */
	public abstract void onSuccess(int what, byte[] b, boolean isFromCache);

	/**
	 * Failure path; FirstFragment1 passes errorCode straight to PrivanoHttpErrorControl.parseError.
	 */
	public abstract void onFailure(int what, int errorCode);

}
