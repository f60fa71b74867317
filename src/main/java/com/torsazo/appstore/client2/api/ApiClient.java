/*
 * Wraps one Volley RequestQueue and one retry policy, both static and both created on the first
 * getInstance call. Every request sent through it gets that retry policy and the tag COMMON_TAG,
 * so stop() can cancel them together before it halts the queue.
 */
package com.torsazo.appstore.client2.api;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.torsazo.appstore.client2.tools.volley.toolbox.FastJsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torsazo.appstore.client2.controller.Configuration;

public class ApiClient {

	private static final String TAG = "ApiClient";
	private static final String commonRequestTag = "COMMON_TAG";
	public static final String UTF_8 = "UTF-8";
	private static ApiClient apiClient;

	private static RequestQueue mRequestQueue;
	private static RetryPolicy retryPolicy;

	/**
	 * Only the first call builds the queue, from the application context so that no activity is
	 * held. Every call restarts the queue, so calling getInstance after stop() resumes dispatch.
	 */
	public static ApiClient getInstance(Context context) {
		if (apiClient == null) {
			apiClient = new ApiClient();
			if (retryPolicy == null) {
				retryPolicy = new DefaultRetryPolicy(Configuration.TIMEOUT_CONNECTION, Configuration.RETRY_TIME, Configuration.BACKOFFMULTIPLIER);
			}
			if (mRequestQueue == null) {
				mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
			}
		}
		mRequestQueue.start();
		return apiClient;
	}

	/**
	 * Cancels all queued requests carrying the given tag.
	 */
	public static void cancelAllRequest(final String requestTag) {
		// Before the first getInstance there is no queue, and the call does nothing.
		if (mRequestQueue != null) {
			RequestQueue.RequestFilter filter = new RequestQueue.RequestFilter() {

				@Override
				public boolean apply(Request<?> request) {
					return request.getTag().equals(requestTag);
				}

			};
			mRequestQueue.cancelAll(filter);
		}
	}

	public void postFastJsonObjectRequest(String url, final JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// The POST response is delivered to listener as a fastjson JSONObject, and failures go to
		// errorListener.
		Request<?> request = new FastJsonObjectRequest(Request.Method.POST, url, jsonRequest, listener, errorListener);
		request.setRetryPolicy(retryPolicy);
		request.setTag(commonRequestTag);
		mRequestQueue.add(request);
	}

	public void getStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		Request<?> request = new StringRequest(Request.Method.GET, url, listener, errorListener);
		request.setRetryPolicy(retryPolicy);
		request.setTag(commonRequestTag);
		mRequestQueue.add(request);
	}

	public void stop() {
		if (mRequestQueue != null) {
			Log.d(TAG, "停止接口请求");
			cancelAllRequest(commonRequestTag);
			// Queued requests are cancelled first and then the dispatcher stops; the queue object
			// is kept for the next getInstance call.
			mRequestQueue.stop();
		}
	}
}
