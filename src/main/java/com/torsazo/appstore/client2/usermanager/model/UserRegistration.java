/*
 * Holds one registration submission for serialization. The constructor fixes account type,
 * account, validation code and agreement version, and it stores the password and its confirmation
 * only as hex MD5 digests, so the plain texts are not kept. The remaining profile fields are
 * public and can be set directly or through setters.
 */
package com.torsazo.appstore.client2.usermanager.model;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserRegistration implements Serializable{

	/**
	 * Fixed so instances serialized earlier still deserialize; changing it makes those streams
	 * fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1097508959677044074L;

	private String registerType,
	registerCode,
	password,
	passwordConfirm;
	private String validateCode,agreementVersion;
	
	/**提交参数*/
	public String validateSerial;/**验证码序号*/
	public String stbId;/**机顶盒序列号*/
	public String iccardId;/**智能卡序列号*/
	public String realName;/**用户实名*/
	public String nickNAME;/**用户昵称*/
	public String sex;/**性别*/
	public String userAddress;//用户地址
	public String mobilePhone;/**用户手机*/
	public String zipNo;/**邮编*/
	/**
	 * Null means unset, as these are Integer rather than int.
	 */
	public Integer allowPhoneLogin;/**允许电话号码登录*/
	public Integer allowEmailLogin;/**允许邮箱号码登录*/
	/**机顶盒类型*/
	public Integer skbType;
	
	public UserRegistration(String registerType, String registerCode,
			String password, String passwordConfirm, String validateCode,
			String agreementVersion) {
		super();
		MessageDigest digest = null;
		this.registerType = registerType;
		this.registerCode = registerCode;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The password is hashed as its bytes in the platform default charset, so the same text
		// under another default charset may give a different digest.
		digest.update(password.getBytes());
		this.password = getHashString(digest);
		// getHashString calls digest(), which resets the MessageDigest, so this confirmation hash
		// starts fresh and equals the password hash exactly when the two texts match.
		digest.update(passwordConfirm.getBytes());
		this.passwordConfirm = getHashString(digest);
		this.validateCode = validateCode;
		this.agreementVersion = agreementVersion;
	}

	public String getRegisterType() {
		return registerType;
	}

	public String getRegisterCode() {
		return registerCode;
	}

	public String getPassword() {
		return password;
	}

	public String getPasswordConfirm() {
		return passwordConfirm;
	}
	
	public String getValidateCode() {
		return validateCode;
	}

	public String getAgreementVersion() {
		return agreementVersion;
	}

	public String getValidateSerial() {
		return validateSerial;
	}

	public void setValidateSerial(String validateSerial) {
		this.validateSerial = validateSerial;
	}

	public String getStbId() {
		return stbId;
	}

	public void setStbId(String stbId) {
		this.stbId = stbId;
	}

	public String getIccardId() {
		return iccardId;
	}

	public void setIccardId(String iccardId) {
		this.iccardId = iccardId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getNickNAME() {
		return nickNAME;
	}

	public void setNickNAME(String nickNAME) {
		this.nickNAME = nickNAME;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getZipNo() {
		return zipNo;
	}

	public void setZipNo(String zipNo) {
		this.zipNo = zipNo;
	}

	public Integer getAllowPhoneLogin() {
		return allowPhoneLogin;
	}

	public void setAllowPhoneLogin(Integer allowPhoneLogin) {
		this.allowPhoneLogin = allowPhoneLogin;
	}

	public Integer getAllowEmailLogin() {
		return allowEmailLogin;
	}

	public void setAllowEmailLogin(Integer allowEmailLogin) {
		this.allowEmailLogin = allowEmailLogin;
	}

	public Integer getSkbType() {
		return skbType;
	}

	public void setSkbType(Integer skbType) {
		this.skbType = skbType;
	}

	/**
	 * Writes each digest byte as two lowercase hex digits, high nibble first, masking with 0xf so
	 * negative bytes work; e.g. byte -1 gives "ff" and 10 gives "0a", so a 16-byte MD5 yields 32
	 * chars.
	 */
	private static String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}
}
