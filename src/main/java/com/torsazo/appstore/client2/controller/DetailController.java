/*
 * Builds requests for app details, ratings, download URLs and recommended apps, and posts them
 * through the shared ApiClient. Like the other controllers, a single lazily created instance
 * stores the application context statically. Each method checks its app ID first and sends nothing
 * when it is missing, so no listener is called in that case. The recommendation query fills absent
 * paging values from the class defaults.
 */
package com.torsazo.appstore.client2.controller;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.client2.api.ApiClient;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Client;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.android.volley.Response;
import com.torsazo.appstore.client2.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用详情管理
 *
 */
public class DetailController {

	/**
	 * LOG 标签
	 */
	private static final String TAG = "DetailController";

	/**
	 * 默认页码
	 */
	private static Integer DEFAULT_PAGE_NO = 1;

	/**
	 * 默认页面大小
	 */
	private static Integer DEFAULT_PAGE_SIZE = 6;
	/**
	 * 上下文
	 */
	private static Context context;

	/**
	 * Created on the first getInstance call. Later calls reuse it and ignore their context.
	 */
	private static DetailController controller;

	/**
	 * 构造方法
	 * 
	 * @param mcontext
	 *            上下文
	 */
	private DetailController(Context mcontext) {
		// The application context is stored because the field is static and shared by all callers.
		this.context = mcontext.getApplicationContext();
	}

	/**
	 * 单例管理
	 * 
	 * @param mContext
	 *            上下文
	 */
	public static DetailController getInstance(Context mContext) {
		if (controller == null) {
			controller = new DetailController(mContext);
		}
		return controller;
	}

	/**
	 * 应用评分
	 */
	public void rankApp(App app, float rank, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient apiClient = ApiClient.getInstance(context);
		Map<String, Object> inputData = new HashMap<String, Object>();
		inputData.put("appId", app.getId());
		// The rank is sent as a string through concatenation, for example 4.5f becomes "4.5".
		inputData.put("rank", rank + "");
		Client client = new Client("COMMAND_RANK_APP", inputData);
		Log.d(TAG, "请求参数---" + JSONObject.toJSONString(client));
		apiClient
				.postFastJsonObjectRequest(Configuration.RANK_APP,
						(JSONObject) JSON.toJSON(client), listener,
						errorListener);
	}

	/**
	 * 应用下载
	 */
	public void downloadApp(App app) {
		// A null app or an empty ID sends no request.
		if (app != null && !StringUtils.isEmpty(app.getId())) {
			ApiClient apiClient = ApiClient.getInstance(context);
			Map<String, Object> inputData = new HashMap<String, Object>();
			inputData.put("appId", app.getId());
			Client client = new Client("COMMAND_REQUEST_DOWNLOAD_URL",
					inputData);
			Log.d(TAG, "请求参数---" + JSONObject.toJSONString(client));
			apiClient.postFastJsonObjectRequest(
					Configuration.REQUEST_DOWNLOAD_URL,
					(JSONObject) JSON.toJSON(client),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The response is only logged here. Failures go to
							// DefaultErrorListener.
							Log.d(TAG, "下载请求成功:" + response.toJSONString());
						}
					}, new DefaultErrorListener(context));
		}
	}

	/**
	 * 应用详情请求
	 * 
	 * @param appid 应用ID
	 * @param listener
	 * @param errorListener
	 */
	public void queryAppDetail(String appid,
			Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// An empty ID returns without a request, so neither listener is ever called.
		if (!StringUtils.isEmpty(appid)) {
			ApiClient apiClient = ApiClient.getInstance(context);
			Map<String, Object> inputData = new HashMap<String, Object>();
			// A detail request is the general app query, keyed by "id" with the detail profile.
			inputData.put("id", appid);
			inputData.put("profile", "PROFILE_DETAIL_APPS");
			Client client = new Client("COMMAND_QUERY_APPS", inputData);
			Log.d(TAG, "请求参数---" + JSONObject.toJSONString(client));
			apiClient.postFastJsonObjectRequest(
					Configuration.REQUEST_APP_DETAIL,
					(JSONObject) JSON.toJSON(client), listener,
					errorListener);
		}
	}

	/**
	 * 查询应用的推荐应用
	 * @param appId 应用ID
	 * @param listener 消息监听
	 */
	public void queryAppsRecommed(String appId, Integer pageNo, Integer pageSize,
			Response.Listener<JSONObject> listener) {
		if (!StringUtils.isEmpty(appId)) {
			ApiClient apiClient = ApiClient.getInstance(context);
			Map<String, Object> inputData = new HashMap<String, Object>();
			inputData.put("id", appId);
			// Recommendations are sent with an empty profile value.
			inputData.put("profile", "");
			// Null paging arguments fall back to the defaults. For example, (appId, null, 12)
			// sends pageNo 1 and pageSize 12.
			if(pageNo == null){
				inputData.put("pageNo", DEFAULT_PAGE_NO);
			}else{
				inputData.put("pageNo", pageNo);
			}
			if(pageSize == null){
				inputData.put("pageSize", DEFAULT_PAGE_SIZE);
			}else{
				inputData.put("pageSize", pageSize);
			}
			Client client = new Client("COMMAND_APPS_RECOMMEND", inputData);
			Log.d(TAG, "请求参数---" + JSONObject.toJSONString(client));
			// The caller supplies no error listener, so failures go only to DefaultErrorListener.
			apiClient.postFastJsonObjectRequest(
					Configuration.QUERY_APPS_RECOMMED, (JSONObject) JSON
							.toJSON(client), listener,
					new DefaultErrorListener(context));
		}
	}
}
