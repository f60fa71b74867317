/*
 * Callbacks to run after a package is installed or uninstalled.
 */
package com.torsazo.appstore.client2.utils;

public interface AppsManager
{
	void afterInstallApp(String packageName);
	void afterUninstallApp(String packageName);
}
