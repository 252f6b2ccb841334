package com.privano.gxy.http;

public interface OnSynHttpListener {
	/**
	 * 网络请求成功的话，会在这个方法中添加返回内容
	 * 
	 * @param what
	 * @param b
	 *            byte[]
	 */
	public void onSuccess(int what, byte[] b, boolean isFromCache);

	/**
	 * Failure path; the second int is a status code, not response bytes.
	 */
	public void onFailure(int what, int errorCode);

}
