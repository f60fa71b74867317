/*
 * Application subclass that keeps a static reference to the running instance, plus a shared static
 * list of collected apps.
 */
package com.torsazo.appstore.client2;

import android.app.Application;
import android.content.Context;

import com.torsazo.appstore.client2.api.model.bean.App;

import java.util.LinkedList;

/**
 * 应用商店的Application：保存运行中的实例和收藏应用列表
 */
public class MainApplication extends Application {

	private static MainApplication mainApplication;

	/**
	 * 收藏的应用
	 */
	public static LinkedList<App> collectionPubApps = new LinkedList<App>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Until onCreate runs, getMainApplication returns null.
		mainApplication = this;
	}

	public static MainApplication getMainApplication() {
		return mainApplication;
	}

	public Context getContext() {
		return getApplicationContext();
	}

}
