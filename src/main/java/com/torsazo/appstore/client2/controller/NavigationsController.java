/*
 * Fetches navigation bar data from the server and fills NavigationDataCacheController with it.
 * requestNavagations posts a COMMAND_QUERY_NAVIGATION request, parses the reply as
 * QueryNavigationOD and, on success, appends the navigations to the cache before telling the
 * registered NavigationsControllerListener. requestNavigationApps posts a
 * COMMAND_QUERY_NAVIGATION_APPS request for one navigation id, stores the returned apps under that
 * id and reports through the Response.Listener passed with the call. The controller is a lazily
 * created singleton, and callers should read the cache only after the matching callback reports
 * true.
 */
package com.torsazo.appstore.client2.controller;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.client2.api.ApiClient;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Client;
import com.torsazo.appstore.client2.api.model.Server;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.bean.Navigation;
import com.torsazo.appstore.client2.api.model.outputdata.QueryAppOD;
import com.torsazo.appstore.client2.api.model.outputdata.QueryNavigationOD;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/***
 * 
 * getInstance(Context context, NavigationsControllerListener listener) 获取该控制器实例
 * requestNavagations() 获取相应导航
 * requestNavigationApps(String navgationid, int pageNo, int pageSize, Response.Listener listener) 获取相应导航的App
 */
public class NavigationsController {
	private static NavigationsController controller;
	private static Context context;
	/**
	 * Set by the first getInstance call that supplies a non-null listener; while it is set,
	 * listeners given to later calls are ignored.
	 */
	private NavigationsControllerListener mlistener=null;
	private final static String TAG="NavigationsController";
	private static int defaultPageNo=1;
	/**
	 * Sent when the caller passes a page size of zero or less, so one request asks for up to 1000
	 * apps.
	 */
	private static int defaultPageSize=1000;
	private NavigationsController(Context context,NavigationsControllerListener listener){
		NavigationsController.context=context.getApplicationContext();
		this.mlistener=listener;
	}
	
	public static NavigationsController getInstance(Context mcontext,NavigationsControllerListener listener){
		if(controller==null){
			controller=new NavigationsController(mcontext.getApplicationContext(),listener);
		}else if(controller.mlistener==null&&listener!=null){
			controller.mlistener=listener;
		}
		
		return controller;
	}
	
	public void requestNavagations(){
		Log.d(TAG, "onRequestNavagations");
		Response.Listener<JSONObject> listener=new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// Parsing, casting and the result check share one try block, so any exception
					// here reports false instead of propagating out of the callback.
					Server mServer = Server.parseJsonObject(response, QueryNavigationOD.class);
					QueryNavigationOD navOD=(QueryNavigationOD) mServer.getServer().getResponse().getOutputData();
					String result=mServer.getServer().getResponse().getResult();
					// Only the exact string RESULT_SUCCEEDED counts as success; any other value,
					// including null, reports false.
					if("RESULT_SUCCEEDED".equals(result)){
						List<Navigation> navigations=navOD.getNavigations();
						if(navigations!=null){
							NavigationDataCacheController.getInstance().putNavigation(navigations);
							mlistener.onQuestNavigations(true);
						}else{
							mlistener.onQuestNavigations(false);
						}
					}else {
						mlistener.onQuestNavigations(false);
					}
				} catch (Exception e) {
					Log.e(TAG, "获取导航信息失败");
					e.printStackTrace();
					mlistener.onQuestNavigations(false);
				}
				
			}
		};
		Response.ErrorListener errorListener=new DefaultErrorListener(context){

			@Override
			public void onErrorResponse(VolleyError error) {
				
				// Runs DefaultErrorListener's own handling first, then reports the failure to the
				// registered listener.
				super.onErrorResponse(error);
				Log.e(TAG, "获取导航信息失败");
				mlistener.onQuestNavigations(false);
			
			}
		};
		ApiClient apiClient=ApiClient.getInstance(context);
		
		Map<String,Object> inputData=new HashMap<String,Object>();
		inputData.put("profile", "PROFILE_QUERY_NAVIGATION");
		Client client=new Client("COMMAND_QUERY_NAVIGATION",inputData);
		
	    Log.d(TAG, "请求参数---"+JSONObject.toJSONString(client));
		apiClient.postFastJsonObjectRequest(Configuration.QUERY_NAVIGATIONS,(JSONObject)JSON.toJSON(client), listener, errorListener);
	}
	
	/***
	 * 获取导航应用列表
	 * @param navgationid  导航ID
	 * @param pageNo  页数，从第一页开始
	 * @param pageSize  每页的应用数量
	 * @param listener：结果回调函数
	 */
	public void requestNavigationApps(final String navgationid,final int pageNo,int pageSize,Response.Listener<Boolean> listener){
		Log.d(TAG, "onRequestNavigationApps  navid-->"+navgationid);
		Response.Listener<JSONObject> selfListener=new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					Server mServer = Server.parseJsonObject(response, QueryAppOD.class);
					QueryAppOD appOD=(QueryAppOD) mServer.getServer().getResponse().getOutputData();
					String result=mServer.getServer().getResponse().getResult();

					if("RESULT_SUCCEEDED".equals(result)){
						// A successful reply without an app list still reports true, but any list
						// cached earlier for this id stays unchanged.
						LinkedList<App> apps=appOD.getApps();
						if(apps!=null){
							//保存应用信息缓存
							NavigationDataCacheController.getInstance().putNavigationApps(navgationid, apps);
							listener.onResponse(true);
						}else{
							listener.onResponse(true);
						}
					}else {
						listener.onResponse(false);
					}
				} catch (Exception e) {
					Log.e(TAG, "解析导航信息失败");
					e.printStackTrace();
					listener.onResponse(false);
				}
				
			}
		};
		
		Response.ErrorListener errorListener=new DefaultErrorListener(context){

			@Override
			public void onErrorResponse(VolleyError error) {
				
				super.onErrorResponse(error);
				Log.e(TAG, "获取导航栏信息失败");
				listener.onResponse(false);
			
			}
		};
		ApiClient apiClient=ApiClient.getInstance(context);
		Map<String,Object> inputData=new HashMap<String,Object>();
		inputData.put("profile", "PROFILE_NAVIGATION_APPS");
		inputData.put("navigationId", navgationid);
		// Example: pageNo 0 and pageSize -1 are sent as pageNo 1 and pageSize 1000.
		if(pageNo<=0){
			inputData.put("pageNo", defaultPageNo);
		}else{
			inputData.put("pageNo", pageNo);
		}
		if(pageSize<=0){
			inputData.put("pageSize", defaultPageSize);
		}else{
			inputData.put("pageSize", pageSize);
		}
		
		Client client=new Client("COMMAND_QUERY_NAVIGATION_APPS",inputData);
		
	    Log.d(TAG, "请求参数---"+JSONObject.toJSONString(client));
		apiClient.postFastJsonObjectRequest(Configuration.QUERY_NAVIGATION_APPS,(JSONObject)JSON.toJSON(client), selfListener, errorListener);
	
	}
}
