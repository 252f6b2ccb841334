/*
 * Holds a user's name, phone number and password in private fields, which are read and written
 * only through the plain getters and setters.
 */
package com.privano.gxy.model;

public class UserInfo {
	private String mPassword; // 密码
	private String mUserName; // 用户名
	private String mPhoneNum; // 电话号码

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getPhoneNum() {
		return mPhoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.mPhoneNum = phoneNum;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

}
