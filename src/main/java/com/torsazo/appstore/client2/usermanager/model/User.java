/*
 * Plain user record with public fields. userState is the only field with a setter, so the other
 * fields are assigned directly.
 */
package com.torsazo.appstore.client2.usermanager.model;

/**
 * 用户：userState为1表示当前登录用户，0表示已退出
 */
public class User {

	public String userId;
	public String token;
	public String registerCode;/**邮箱或手机号*/
	public String registerType;/**EMAIL或PHONE*/
	public int userState;

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public String getRegisterCode() {
		return registerCode;
	}

	public String getRegisterType() {
		return registerType;
	}

	public int getUserState() {
		return userState;
	}

	public void setUserState(int userState) {
		this.userState = userState;
	}

}
