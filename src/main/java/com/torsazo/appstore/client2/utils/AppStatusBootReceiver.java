/*
 * Routes package-added and package-removed broadcasts, with the affected package name, to the
 * AppsManager given at construction.
 */
package com.torsazo.appstore.client2.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听应用安装/卸载的广播，回调AppsManager
 */
public class AppStatusBootReceiver extends BroadcastReceiver {

	private AppsManager appsManager;

	public AppStatusBootReceiver(AppsManager appsManager) {
		this.appsManager = appsManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Expects a data Uri such as package:com.example.app, whose scheme-specific part is the
		// bare package name; any other action is ignored.
		String packageName = intent.getData().getSchemeSpecificPart();
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			appsManager.afterInstallApp(packageName);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			appsManager.afterUninstallApp(packageName);
		}
	}

}
