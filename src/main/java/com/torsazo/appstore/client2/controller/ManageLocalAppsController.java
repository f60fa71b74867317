/*
 * Reports the device's installed packages to the server and turns the server's management
 * instructions into queued actions. queryManageLocalApps reduces each PackageInfo to a package
 * name and version code, wraps the list under "localApps" in a COMMAND_MANAGE_LOCAL_APPS request
 * and posts it, leaving the reply to the caller's listeners. forceAction takes a parsed
 * ManageAppOD and hands its force-update, force-install and force-uninstall lists to the
 * LocalAppsManager singleton, in that order. The controller is a lazily created singleton that
 * keeps the application context in a static field.
 */
package com.torsazo.appstore.client2.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.client2.api.ApiClient;
import com.torsazo.appstore.client2.api.model.Client;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.bean.LocalApp;
import com.torsazo.appstore.client2.api.model.outputdata.ManageAppOD;
import com.torsazo.appstore.client2.appmanager.LocalAppsManager;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/***
 * 
 * 客户端应用管理控制器
 *
 */
public class ManageLocalAppsController {

	private static Context context;
	private final static String TAG="ManageLocalAppsController";

	private static ManageLocalAppsController controller;

	private ManageLocalAppsController(Context mcontext) {
		// Only the application context is kept, so the static field does not hold on to the
		// Activity or Service that was passed in.
		context = mcontext.getApplicationContext();
	}

	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static ManageLocalAppsController getInstance(Context mContext) {
		if (controller == null) {
			controller = new ManageLocalAppsController(mContext);
		}
		return controller;
	}
	
	/***
	 * 查询本地需要管理的应用
	 * @param appInfos 已安装应用的包信息
	 * @param listener 成功回掉函数
	 * @param errorlistener 失败回调函数
	 */
	public void queryManageLocalApps(List<PackageInfo> appInfos,Response.Listener<JSONObject> listener,Response.ErrorListener errorlistener){
		ApiClient apiClient=ApiClient.getInstance(context);
		
		Map<String,Object> inputData=new HashMap<String,Object>();
		
		List<LocalApp> localApps=new LinkedList<LocalApp>();
		// A null list still sends a request, with an empty "localApps" list.
		if(appInfos!=null)
		  for(PackageInfo pi:appInfos){//已安装的应用
			LocalApp localApp=new LocalApp();
			localApp.packageName=pi.packageName;
			localApp.versionCode=pi.versionCode;
			localApps.add(localApp);
			Log.d(TAG,"已安装应用包括："+localApp.toString());
		  }
		inputData.put("localApps",localApps);
		Client client=new Client("COMMAND_MANAGE_LOCAL_APPS",inputData);

		Log.d(TAG, "请求参数---"+JSONObject.toJSONString(client));
		// The Client is converted to a fastjson JSONObject so ApiClient can post it as the request
		// body to the MANAGE_LOCAL_APPS address.
		apiClient.postFastJsonObjectRequest(Configuration.MANAGE_LOCAL_APPS,(JSONObject)JSON.toJSON(client), listener, errorlistener);
		
	}
	
	/***
	 *根据后台推送的ManageAppOD，判断其中信息，并实现强制安装，强制卸载、强制更新任务
	  @param manageAppOD
	 */
	public void forceAction(ManageAppOD manageAppOD){
		LocalAppsManager lam=LocalAppsManager.getInstance();
		Log.d(TAG, "强制更新内容："+manageAppOD.toString());
		List<App> forceUpdate=manageAppOD.getForceUpdate();
		// A null or empty list is skipped, so LocalAppsManager gets no call for that action; the
		// same check guards the install and uninstall lists below.
		if(forceUpdate!=null&&forceUpdate.size()>0){
			for(int i=0;i<forceUpdate.size();i++){
				Log.d(TAG, "%%%%%%%%forceUpdate"+forceUpdate.get(i).getAppName());
			}
			lam.put(forceUpdate,LocalAppsManager.ACTION_ADD_FORCE_UPDATE);
		}
		List<App> forceInstall=manageAppOD.getForceInstall();
		if(forceInstall!=null&&forceInstall.size()>0){
			for(int i=0;i<forceInstall.size();i++){
				Log.d(TAG, "%%%%%%%%"+forceInstall.get(i).getAppName());
			}
			lam.put(forceInstall,LocalAppsManager.ACTION_ADD_FORCE_INSTALL);
		}
		List<App> forceUninstall=manageAppOD.getForceUninstall();
		if(forceUninstall!=null&&forceUninstall.size()>0){
			for(int i=0;i<forceUninstall.size();i++){
				Log.d(TAG, "%%%%%%%%"+forceUninstall.get(i).getAppName());
			}
			lam.put(forceUninstall,LocalAppsManager.ACTION_ADD_FORCE_UNINSTALL);
		}
	}
}
