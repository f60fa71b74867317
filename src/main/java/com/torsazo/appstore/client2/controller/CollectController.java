/*
 * Builds favourite-app requests and posts them as fastjson objects through the shared ApiClient. A
 * single lazily created instance stores the application context in a static field, and each
 * request method uses it to get the ApiClient. The parameterless list query writes the returned
 * apps straight into MainApplication.collectionPubApps and shows a toast on failure. The other
 * methods pass responses to listeners the caller supplies.
 */
package com.torsazo.appstore.client2.controller;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.client2.MainApplication;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.ApiClient;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Client;
import com.torsazo.appstore.client2.api.model.Server;
import com.torsazo.appstore.client2.api.model.outputdata.QueryAppOD;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.client2.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 收藏管理
 */
public class CollectController {

	/**
	 * LOG 标签
	 */
	private static final String TAG = "CollectController";

	/**
	 *上下文
	 */
	private static Context context;

	/**
	 * Created on the first getInstance call. Later calls return it and ignore their context
	 * argument.
	 */
	private static CollectController controller;

	/**
	 * 构造方法
	 * 
	 * @param mcontext
	 *            上下文
	 */
	private CollectController(Context mcontext) {
		// Keeps the application context rather than the caller's, because the field is static and
		// outlives any single screen.
		this.context = mcontext.getApplicationContext();
	}

	/**
	 * 单例管理
	 * 
	 * @param mContext
	 *            上下文
	 */
	public static CollectController getInstance(Context mContext) {
		if (controller == null) {
			controller = new CollectController(mContext);
		}
		return controller;
	}

	/**
	 * 收藏列表
	 */
	public void collectAppList(Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient apiClient = ApiClient.getInstance(context);
		Map<String, Object> inputData = new HashMap<String, Object>();
		// The favourite-list command carries an empty input map, so the request has no parameters.
		Client client = new Client("COMMAND_QUERY_FAVORITE_APPS", inputData);
		Log.d(TAG, "请求参数---" + JSONObject.toJSONString(client));
		apiClient.postFastJsonObjectRequest(Configuration.COLLECT_APP_LIST,
				(JSONObject) JSON.toJSON(client), listener, errorListener);
	}

	/**
	 * 收藏列表
	 */
	public void collectAppList() {
		Response.Listener<JSONObject> responsListener = new Response.Listener<JSONObject>() {
			@SuppressWarnings("static-access")
			@Override
			public void onResponse(JSONObject response) {
				// The response is parsed with QueryAppOD as the output type, and its app list
				// replaces the shared collected-apps list wholesale.
				Server server = Server.parseJsonObject(response,
						QueryAppOD.class);
				QueryAppOD queryAppOD = (QueryAppOD) server.getServer()
						.getResponse().getOutputData();
				MainApplication.collectionPubApps = queryAppOD.getApps();
			}
		};

		Response.ErrorListener errorListener = new DefaultErrorListener(context) {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Shows the failure toast first, then falls through to the default error handling.
				ToastUtil.showMessage(CollectController.context, R.string.init_collections_failed);
				super.onErrorResponse(error);
			}
		};
		ApiClient apiClient = ApiClient.getInstance(context);
		Map<String, Object> inputData = new HashMap<String, Object>();
		Client client = new Client("COMMAND_QUERY_FAVORITE_APPS", inputData);
		Log.d(TAG, "请求参数---" + JSONObject.toJSONString(client));
		apiClient.postFastJsonObjectRequest(Configuration.COLLECT_APP_LIST,
				(JSONObject) JSON.toJSON(client), responsListener, errorListener);
	}

	/**
	 * 收藏或取消收藏
	 */
	public void collectOrCancelApp(Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Boolean isCollect,
			String appId) {
		ApiClient apiClient = ApiClient.getInstance(context);
		Map<String, Object> inputData = new HashMap<String, Object>();
		// Collecting and cancelling share one command and endpoint, and only the profile value
		// tells them apart. true adds the app to favourites and false removes it.
		if (isCollect) {
			inputData.put("profile", "PROFILE_COLLECT_FAVORITE_APPS");
		} else {
			inputData.put("profile", "PROFILE_CANCEL_FAVORITE_APPS");
		}
		inputData.put("appId", appId);
		Client client = new Client("COMMAND_EXECUTE_FAVORITE_APPS", inputData);
		Log.d(TAG, "请求参数---" + JSONObject.toJSONString(client));
		apiClient.postFastJsonObjectRequest(
				Configuration.COLLECT_CANCEL_APP,
				(JSONObject) JSON.toJSON(client), listener, errorListener);
	}
}
