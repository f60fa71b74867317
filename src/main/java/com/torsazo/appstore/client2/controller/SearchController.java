/*
 * Sends search requests to the server. searchHotWords posts a SEARCH_HOT_WORDS request, copies the
 * word strings from the HotwordsOD reply into SearchHotDataCacheController and reports completion
 * through an optional SearchControllerListener. queryAppsByKeyWord only builds and posts a
 * COMMAND_QUERY_APPS_BY_KEYWORD request, leaving the reply to the caller's listeners. The
 * controller is a lazily created singleton that keeps the application context in a static field.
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
import com.torsazo.appstore.client2.api.model.bean.HotWord;
import com.torsazo.appstore.client2.api.model.outputdata.HotwordsOD;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 客户端搜索请求控制器
 */
public class SearchController {
	private static Context context;
	private static SearchController controller;
	
	private final static String TAG="SearchController";
	/**
	 * Sent when queryAppsByKeyWord gets a null page size; DEFAULT_PAGE_NO likewise replaces a null
	 * page number.
	 */
	private final static Integer DEFAULT_PAGE_SIZE=1000;
	private final static Integer DEFAULT_PAGE_NO=1;
	
	private SearchController(Context mcontext){
		context=mcontext.getApplicationContext();
	}
	public static SearchController getInstance(Context mContext){
		if(controller==null){
			controller=new SearchController(mContext);
		}
		return controller;
	}
	
	
	//获取当前热词
	public void searchHotWords(final SearchControllerListener controllerListener){
		Response.Listener<JSONObject> listener=new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					Server mServer = Server.parseJsonObject(response, HotwordsOD.class);
					HotwordsOD hotwordsOD=(HotwordsOD) mServer.getServer().getResponse().getOutputData();
					// A reply without hot words still reports true and leaves the cached words
					// unchanged; an empty list does the same, because the cache's put ignores
					// empty input.
					if(hotwordsOD!=null&&hotwordsOD.getHotWords()!=null){
						List<String> hotwords=new LinkedList<String>();
						for(HotWord hotWord:hotwordsOD.getHotWords()){
							hotwords.add(hotWord.getHotWord());
						}
						// The cache is updated before onFinish, so a listener that reads it sees
						// the new words.
						SearchHotDataCacheController.getInstance().put(hotwords);
						if(controllerListener != null) {
							controllerListener.onFinish(true);
						}
					}else{
						if(controllerListener != null) {
							controllerListener.onFinish(true);
						}
					}
				} catch (Exception e) {
					// Any parse or cast failure reports false through the listener, if one was
					// given.
					e.printStackTrace();
					Log.e(TAG, "解析返回的热词出错！");
					if(controllerListener != null) {
						controllerListener.onFinish(false);
					}
				}
				
			}
		};
		
		Response.ErrorListener errorListener=new DefaultErrorListener(context){

			@Override
			public void onErrorResponse(VolleyError error) {
				
				super.onErrorResponse(error);
				Log.e(TAG, "获取导航栏信息失败");
				if(controllerListener != null) {
					controllerListener.onFinish(false);
				}
			
			}
		};
		
		ApiClient apiClient=ApiClient.getInstance(context);
		// No input data is sent for this command; the Client gets null for it.
		Client client=new Client("SEARCH_HOT_WORDS",null);
		
	    Log.d(TAG, "请求参数---"+JSONObject.toJSONString(client));
		apiClient.postFastJsonObjectRequest(Configuration.GET_HOTWORDS,(JSONObject)JSON.toJSON(client), listener, errorListener);
	}
	
	
	/***
	 * 根据关键词查找对应应用
	 * @param keyWord 关键词
	 * @param pageNo 当前页数
	 * @param pageSize 单页返回应用数量
	 * @param listener 成功回调
	 * @param errorListener 失败处理
	 */
	public void queryAppsByKeyWord(String keyWord,Integer pageNo,Integer pageSize,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){
		
		ApiClient apiClient=ApiClient.getInstance(context);
		
		Map<String,Object> inputData=new HashMap<String,Object>();
		inputData.put("keyWord",keyWord);
		// Only null is replaced, with page 1 and page size 1000; unlike NavigationsController,
		// zero or negative values are sent as given.
		inputData.put("pageNo",pageNo==null?DEFAULT_PAGE_NO:pageNo);
		inputData.put("pageSize",pageSize==null?DEFAULT_PAGE_SIZE:pageSize);

		Client client=new Client("COMMAND_QUERY_APPS_BY_KEYWORD",inputData);

		Log.d(TAG, "请求参数---"+JSONObject.toJSONString(client));
		apiClient.postFastJsonObjectRequest(Configuration.QUERY_APPS_BY_KEYWORD,(JSONObject)JSON.toJSON(client), listener, errorListener);
		
	}
}
