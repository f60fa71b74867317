/*
 * Holds the client's fixed constants and the server endpoint URLs, and saves key/value settings to
 * a properties file. Each endpoint is the default base address plus an action path, worked out
 * once when the class is initialised. Later changes to the host fields therefore do not alter URLs
 * already built. save merges a map into the existing file contents and keeps keys that are not in
 * the map.
 */
package com.torsazo.appstore.client2.controller;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Configuration {
	
	/**
	 *客户端版本号 
	 */
	public static final int CLIENT_VERSION_CODE = 421;
	/**
	 * 协议版本号
	 */
	public static final int PROTOCOL_VERSION_CODE = 3;
	public static String navigation = "";
	/**
	 * Base path appended after host and port. Its trailing slash is what joins it to action paths
	 * that have no leading slash, such as the two favourite endpoints.
	 */
	public static String SEND_APP_STORE = "/AppStore-Server/";
	public static String APP_STORE_ADDRESS_IP = "tv.appstore.example";
	public static String APP_STORE_DOWNLOAD_ADDRESS = "download.appstore.example";
    
    
	/**
	 * 客户端类型
	 */
	public static final String CLIENT_TYPE = "DEVELOPMENT_TORSAZO";
	/**
	 * Used twice as path segments of the client update check URL.
	 */
	public static final String VALUE_PATH_NUMBER_DEFAULT = "yysd002120130718";
	
	private static final String TAG = "Configuration";
	/**
	 * 配置文件
	 */
	public static final String CONFIGURATION_FILE = "/data/data/com.torsazo.appstore.client2/configuration.properties";

	/**
	 * 设备id
	 */
	public static String sDeviceId;

	public static String sPathNumber;

	/**
	 * 用户字符信息
	 */
	public static final String USER_AGENT = "AppStoreClient/1.0";

	/**
	 * 默认请求地址
	 */
	public static final String APP_STORE_ADDRESS_DEFAULT = "http://" + APP_STORE_ADDRESS_IP
			+ ":8088" + SEND_APP_STORE;

	/**
	 * 客户端升级检测地址
	 */
	public static  String CHECK_CLIENT_UPDATA = "http://"
			+ APP_STORE_DOWNLOAD_ADDRESS+ "/clientUpdate/" + VALUE_PATH_NUMBER_DEFAULT + "/"
			+ VALUE_PATH_NUMBER_DEFAULT + ".json";


	/**
	 * 收藏或取消收藏应用
	 */
	public static String COLLECT_CANCEL_APP = APP_STORE_ADDRESS_DEFAULT
			+ "admin/app_server!executeFavoriteApps.action";

	/**
	 * 收藏应用列表
	 */
	public static final String COLLECT_APP_LIST = APP_STORE_ADDRESS_DEFAULT
			+ "admin/app_server!queryFavoriteApps.action";
	/**
	 * 查询导航
	 */
	public static String QUERY_NAVIGATIONS = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!queryNavigation.action";
	/**
	 * 应用商店连接
	 */
	public static String DEVICE_CONNECT = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!connection.action";
	/**
	 * 搜索热词
	 */
	public static String GET_HOTWORDS = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!getHotWords.action";
	/**
	 * 根据导航ID查询其对应导航的应用
	 */
	public static String QUERY_NAVIGATION_APPS = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!queryNavigationApps.action";
	/**
	 * 应用评分
	 */
	public static String RANK_APP = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!evaluate.action";
	/**
	 * 请求下载地址
	 */
	public static String REQUEST_DOWNLOAD_URL = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!download.action";
	/**
	 * 查询应用详情
	 */
	public static String REQUEST_APP_DETAIL = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!queryAppDetail.action";
	/**
	 * 查询应用的推荐应用
	 */
	public static String QUERY_APPS_RECOMMED = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!queryAppsRecommed.action";
	/**
	 * 根据关键字查询应用
	 */
	public static String QUERY_APPS_BY_KEYWORD = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!queryAppsByKeyword.action";
	/**
	 * 上传本地安装、卸载应用
	 */
	public static String MANAGE_LOCAL_APPS = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!manageLocalApps.action";

	/**
	 * 用户管理接口
	 */
	public static String USER_MANAGER = APP_STORE_ADDRESS_DEFAULT
			+ "/admin/app_server!userManage.action";

	/**
	 * 字符集
	 */
	public static final String CHARSET = "UTF-8";
	/**
	 * 下载线程数量
	 * */
	public static int DOWN_THREAD_NUM = 2;

	public static boolean isFirst = true;

	/**
	 * 请求超时时间
	 */
	public static final int TIMEOUT_CONNECTION = 10000;

	/**
	 * 重试次数
	 */
	public static final int RETRY_TIME = 3;

	/**
	 * 重试延迟递增因子
	 */
	public static final float BACKOFFMULTIPLIER = 1f;

	/**
	 * 保存配置
	 * @param map 配置
	 */
	public static void save(Map<String, String> map){
		// Locking on the constant string serialises concurrent save calls. Because string literals
		// are interned, any code that locks the same literal shares this lock.
		synchronized (CONFIGURATION_FILE) {
			Log.v(TAG, "save(), save configuration, map=" + map);

			// A null map changes nothing and touches no file.
			if(map != null){
				Properties configuration = new Properties();
				try {
					File configurationFile = new File(CONFIGURATION_FILE);
					// An empty file is created first so the load below reads zero entries instead
					// of failing on a missing file.
					if(!configurationFile.exists() || !configurationFile.isFile()){
						configurationFile.createNewFile();
					}
					FileInputStream in = new FileInputStream(configurationFile);
					// Existing entries are loaded before merging, because store rewrites the whole
					// file. Skipping the load would erase every key not in the map.
					configuration.load(in);
					in.close();
					Set<Map.Entry<String, String>> entrySet =  map.entrySet();
					for (Map.Entry<String, String> entry : entrySet) {
						// Map values override stored ones for the same key. A null key or value
						// makes setProperty throw, and the catch below only prints it, leaving the
						// file as it was, since it is not yet opened for output.
						configuration.setProperty(entry.getKey(), entry.getValue());
					}
					// Opening the output stream truncates the file, so all merged entries are
					// written back in full.
					FileOutputStream out = new FileOutputStream(CONFIGURATION_FILE);
					configuration.store(out, "Updated by AppStoreClient, " + new Date());
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}
}
