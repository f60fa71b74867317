/*
 * Callback through which SearchController reports whether fetching hot words succeeded.
 */
package com.torsazo.appstore.client2.controller;

/***
 * 控制器回调接口
 */
public interface SearchControllerListener {
	void onFinish(boolean result);
}
