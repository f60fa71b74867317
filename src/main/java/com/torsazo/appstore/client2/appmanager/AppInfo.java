/*
 * Plain holder for one installed app's label, icon, package, system flag, version and size. The
 * fields are public and set through matching setters; only packageName has a getter.
 */
package com.torsazo.appstore.client2.appmanager;

import android.graphics.drawable.Drawable;

/**
 * 本地已安装应用的信息
 */
public class AppInfo {

	public CharSequence appName;
	public Drawable appIcon;
	public String packageName;
	public boolean isSystemApp;
	public int versionCode;
	public String versionName;
	/**
	 * Two size forms are kept: appSize as display text and size as a number. They are set
	 * separately, so nothing keeps them in step.
	 */
	public String appSize;
	public long size;

	public String getPackageName() {
		return packageName;
	}

	public void setAppName(CharSequence appName) {
		this.appName = appName;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public void setSize(long size) {
		this.size = size;
	}

}
