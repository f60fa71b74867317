/*
 * Stand-in for the analytics SDK's StatService, which no package registry serves.
 * The app only reports page starts and stops to it; here the calls do nothing.
 */
package com.baidu.mobstat;

public class StatService {

	public static void onResume(Object page) {
	}

	public static void onPause(Object page) {
	}

}
