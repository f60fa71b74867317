/*
 * Checks for a newer client build and registers the device with the store server. checkUpdate
 * fetches the update JSON as a string and parses it into AppStoreClient. It then reports through
 * the current LaunchControllerListener whether the package matches this app with a higher version
 * code, and its failure paths report false. The parsed result stays in mClientapp for
 * getmClientapp, and the local PackageInfo is looked up once and cached.
 */
package com.torsazo.appstore.client2.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.ApiClient;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Client;
import com.torsazo.appstore.client2.api.model.bean.AppStoreClient;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.client2.utils.DeviceUtils;
import com.torsazo.appstore.client2.utils.StringUtils;
import com.torsazo.appstore.client2.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 此类实现：1：升级检测功能
 *
 */
public class LaunchController {


	/**
	 * LOG 标签
	 */
	private static final String TAG = "launchConroller";


	/**
	 * 上下文
	 */
	private static Context context;

	private static LaunchController controller;

	/**
	 * Replaced on every getInstance call, so update results go to the most recent caller's
	 * listener.
	 */
	private  LaunchControllerListener launchControllerListener = null;

	/**
	 * 包信息
	 */
	private  PackageInfo packageInfo;


	/**
	 * Stays null until a check response has been parsed successfully.
	 */
	private AppStoreClient mClientapp = null;

	/**
	 * 构造方法
	 *
	 * @param mcontext
	 *            上下文
	 */
	private LaunchController(Context mcontext, LaunchControllerListener launchControllerListener) {
		this.context = mcontext.getApplicationContext();
		this.launchControllerListener = launchControllerListener;
	}

	/**
	 * 单例管理
	 *
	 * @param mContext
	 *            上下文
	 */
	public static LaunchController getInstance(Context mContext, LaunchControllerListener launchControllerListener) {
		if (controller == null) {
			controller = new LaunchController(mContext.getApplicationContext(), launchControllerListener);
		}
		controller.launchControllerListener = launchControllerListener;
		return controller;
	}

	/**
	 * 升级检测
	 */
	public void checkUpdate() {
		Log.d(TAG, "onCheckUpdate");
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String clientJson = response;
				try {
					Log.d(TAG, "升级json文件为：" + clientJson);
					// An empty body, or one containing "html" such as an error page, counts as a
					// failed check.
					if (StringUtils.isEmpty(clientJson) || clientJson.contains("html")) {
						Log.d(TAG, "更新请求失败");
						ToastUtil.showMessage(context, R.string.update_client_failed, Toast.LENGTH_SHORT);
						launchControllerListener.onCheckUpdate(false);
						return;
					}
					Log.d(TAG, "请求成功");
//					获取AppStoreClient对象
					mClientapp = AppStoreClient.prase(clientJson);
					// Receives the installed version code. If getPackageInfo returned null, the
					// exception is caught below and false is reported.
					mClientapp.putIsEnforcement(getPackageInfo().versionCode);
					Log.d(TAG, "升级json文件转化为对象：" + mClientapp.toString());
					if (isClientNew(mClientapp)){
						Log.d(TAG, "存在升级信息！");
						launchControllerListener.onCheckUpdate(true);
					} else {
						Log.d(TAG, "无升级信息！");
						launchControllerListener.onCheckUpdate(false);
					}
				} catch (Exception e) {
					Log.e(TAG, "显示或解析升级信息失败");
					e.printStackTrace();
					ToastUtil.showMessage(context, R.string.update_client_other_error, Toast.LENGTH_SHORT);
					launchControllerListener.onCheckUpdate(false);
				}
			}
		};

		Response.ErrorListener errorListener = new DefaultErrorListener(context) {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Default error handling runs first, then the toast, then false is reported.
				super.onErrorResponse(error);
				Log.e(TAG, "获取升级信息失败");
				ToastUtil.showMessage(LaunchController.context, R.string.update_client_error, Toast.LENGTH_SHORT);
				launchControllerListener.onCheckUpdate(false);
			}
		};
		// A plain string GET is used rather than a JSON post, because the update file is fetched
		// as text.
		ApiClient.getInstance(context).getStringRequest(Configuration.CHECK_CLIENT_UPDATA, listener, errorListener);

	}

	public boolean isClientNew(AppStoreClient appStoreClient){
		boolean isNew =false;
		// A missing client, version code or package name counts as not newer.
		if (appStoreClient == null || appStoreClient.getVersionCode() == null || StringUtils.isEmpty(appStoreClient.getPackageName())){
			return false;
		}
//		客户端版本号
		int curVersionCode = getPackageInfo().versionCode;
//		包名号
		String packageName = getPackageInfo().packageName;
		Log.d(TAG, "本地packageName："  + packageName + ",versionCode：" + curVersionCode);
		// The package must match case-insensitively and the remote version code must be strictly
		// greater. For example, remote 422 against local 421 is true, and 421 against 421 is
		// false.
		if (packageName.equalsIgnoreCase(appStoreClient.getPackageName()) &&  appStoreClient.getVersionCode() > curVersionCode){
			isNew =true;
		}
		return isNew;
	}

	public PackageInfo getPackageInfo(){
		// Cached after the first successful lookup. On NameNotFoundException it returns null and
		// retries on the next call, since the field stays null.
		if (packageInfo == null){
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "获取应用商店客户端信息失败！");
				e.printStackTrace();
				return null;
			}
		}
		return packageInfo;
	}

	public AppStoreClient getmClientapp(){
		return mClientapp;
	}
	/**
	 * 连接应用商店
	 * @param listener 消息监听
	 * @param errorListener 错误监听
	 */
	public void connect(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		Log.d(TAG, "connection");
		ApiClient apiClient = ApiClient.getInstance(context);
		Map<String, Object> inputData = new HashMap<String, Object>();
		// Registration sends the device MAC address and features with COMMAND_CONNECT, and the
		// caller handles both outcomes.
		inputData.put("macAddress", DeviceUtils.getMacAddress());
		inputData.put("features", DeviceUtils.getFeatures());
		Client client = new Client("COMMAND_CONNECT", inputData);
		Log.d(TAG, "请求参数---" + JSONObject.toJSONString(client));
		apiClient.postFastJsonObjectRequest(
				Configuration.DEVICE_CONNECT, (JSONObject) JSON
						.toJSON(client), listener,
				errorListener);
	}

}
