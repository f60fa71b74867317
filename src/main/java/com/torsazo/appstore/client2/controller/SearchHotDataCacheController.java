/*
 * Keeps the latest hot search words in a process-wide synchronized list, and each non-empty put
 * replaces the whole list.
 */
package com.torsazo.appstore.client2.controller;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/***
 * 
 * 搜索热词缓存控制器
 */
public class SearchHotDataCacheController {

	private static SearchHotDataCacheController minstance=new SearchHotDataCacheController();
	public static SearchHotDataCacheController getInstance(){
		return minstance;
	}
	public List<String> mhotlist=null;

	private final String TAG="SearchHotDataCacheController";

	private SearchHotDataCacheController(){
		mhotlist=Collections.synchronizedList(new ArrayList<String>());
	}
	
	
    public void put(List<String> list)
    {
    	// Null or empty input leaves the previous words in place.
    	if (list == null||list.size()==0)
    	{
    		Log.d(TAG,"hot list is null");
    		return;
    	}else{
    		Log.d(TAG,"hot list--->"+list.toString());
    	}
    	// Clear and addAll run under the list's lock, so a reader that synchronizes on it never
    	// sees a half-replaced list.
    	synchronized (mhotlist) {
    	if (mhotlist.size() > 0)
    	{
    		// 清空之前的搜索列表
    		mhotlist.clear();
    	}
    	mhotlist.addAll(list);
		}
    }
    
    /**
     * Returns the shared list itself, so later puts change what the caller holds; iterate it
     * inside synchronized on the list.
     */
    public List<String> gethotwordsList(){
    	return mhotlist;
    }
	
	
}
