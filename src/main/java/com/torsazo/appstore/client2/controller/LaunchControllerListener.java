/*
 * Callback through which the update check reports whether a newer client exists.
 */
package com.torsazo.appstore.client2.controller;

public interface LaunchControllerListener {
	void onCheckUpdate(boolean isUpdate);
}
