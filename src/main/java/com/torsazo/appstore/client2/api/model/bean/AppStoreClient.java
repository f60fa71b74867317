/*
 * Describes an available store-client upgrade. prase parses it from JSON, and putIsEnforcement
 * then marks it forced or optional against the local version code. The upgrade fields have plain
 * getters and setters. minVersionCode has only a setter and isEnforcement only a getter, so
 * isEnforcement keeps whatever the JSON held until putIsEnforcement overwrites it.
 */
package com.torsazo.appstore.client2.api.model.bean;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 应用商店客户端升级信息：由升级json文件解析而来
 * 
 */
public class AppStoreClient implements Serializable {

	private static final long serialVersionUID = 1L;

	private String packageName;
	private Integer versionCode;
	private String versionName;
	private String size;
	private String url;
	private String updateLog;
	/**
	 * 低于该版本号的客户端必须升级
	 */
	private Integer minVersionCode;
	/**
	 * 1为强制升级
	 */
	private Integer isEnforcement;

	public static AppStoreClient prase(String json) {
		// fastjson fills the fields from matching JSON keys; malformed JSON makes parseObject
		// throw instead of returning null.
		return JSON.parseObject(json, AppStoreClient.class);
	}

	/**
	 * 按本地客户端版本号确定是否强制升级
	 */
	public void putIsEnforcement(int localVersionCode) {
		// Example: minVersionCode 20 with local 18 gives 1, and local 20 gives 0. A missing
		// minVersionCode always gives 0.
		isEnforcement = minVersionCode != null && localVersionCode < minVersionCode ? 1 : 0;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUpdateLog() {
		return updateLog;
	}

	public void setUpdateLog(String updateLog) {
		this.updateLog = updateLog;
	}

	public void setMinVersionCode(Integer minVersionCode) {
		this.minVersionCode = minVersionCode;
	}

	public Integer getIsEnforcement() {
		return isEnforcement;
	}

	@Override
	public String toString() {
		return "AppStoreClient [packageName=" + packageName + ", versionCode=" + versionCode + ", versionName="
				+ versionName + ", size=" + size + ", url=" + url + ", updateLog=" + updateLog + ", minVersionCode="
				+ minVersionCode + ", isEnforcement=" + isEnforcement + "]";
	}

}
