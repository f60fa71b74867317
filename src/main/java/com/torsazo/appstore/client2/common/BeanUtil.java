/*
 * Static helpers for app lists and message IDs. One searches a given list for an app ID, one
 * rebuilds the shared collected-apps list without an ID, and one makes 64-bit IDs from a static
 * counter.
 */
package com.torsazo.appstore.client2.common;

import com.torsazo.appstore.client2.MainApplication;
import com.torsazo.appstore.client2.api.model.bean.App;

import java.util.Iterator;
import java.util.LinkedList;

public class BeanUtil {
	/**
	 * 终端代码:客户端
	 */
	public static final byte TERMINAL_CODE_CLIENT = 0;
	
	/**
	 * 消息包装ID
	 */
	private static long sMessageWrapperId = 1;
	/**
	 * App是否存在
	 * @param appId 应用ID
	 * @param appList 链表
	 * @return 是否存在
	 */
	public static boolean hasApp(String appId, LinkedList<App> appList){
		boolean has = false;
		// A null or empty list is reported as not containing the app, before any element is read.
		if(appList == null || appList.size() == 0)
			return false;
		App tempApp;
		for (Iterator<App> iterator = appList.iterator(); iterator.hasNext();) {
			tempApp = iterator.next();
			if (tempApp.getId().equals(appId)) {
				has = true;
				break;
			}
		}
		return has;
	}
	/**
	 * 删除已存在的app
	 * @param appId 应用ID
	 */
	public static void removeApps(String appId){
		// Matching apps are dropped by building a new list and swapping the shared reference. Code
		// still holding the old list keeps seeing the old contents.
		LinkedList<App> tempList=new LinkedList<App>();
		for (App app : MainApplication.collectionPubApps) {
			if (!app.getId().equals(appId)) {
				tempList.add(app);
			}
		}
		MainApplication.collectionPubApps = tempList;
	}
	
	
	/**
	 * 获取下一个可用的消息包装ID
	 * @param terminalCode 终端代码
	 * @return ID
	 */
	public static final long getNextAvailableId(byte terminalCode){
		// The counter is taken modulo 2^32 and moved into the upper 32 bits, and the terminal code
		// fills the low bits. For example, counter 1 with code 0 gives 1 << 32 = 4294967296, and
		// the counter then becomes 2.
		long id = sMessageWrapperId++ % (1l << 32);
		id = id << 32;
		id = id | terminalCode;
		
		return id;
	}
}
