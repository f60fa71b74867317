/*
 * Holds navigation bar data in memory for the whole process: a sorted list of navigations and, for
 * each navigation code, the list of apps fetched for it. putNavigationApps stamps each app with a
 * 1-based page number, and the page queries later filter on that stamp instead of slicing the
 * list. A position in the navigation list leads to an app list through that Navigation's
 * navigation code. The single instance is created on first use of getInstance through the holder
 * class.
 */
package com.torsazo.appstore.client2.controller;

import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.bean.Navigation;
import com.torsazo.appstore.client2.utils.ComparatorNav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***
 * 导航栏数据缓存
 * 
 */
public class NavigationDataCacheController {

	private NavigationDataCacheController() {
	}

	private static class SingletonHolder {
		private static NavigationDataCacheController instance = new NavigationDataCacheController();
	}

	public static NavigationDataCacheController getInstance() {
		return SingletonHolder.instance;

	}
	/**
	 * Page size used both when stamping page numbers and when counting pages.
	 */
	public final int appNumberPerPage=12;//默认客户端应用显示数量
	private Map<String, List<App>> mnavigationMap = new ConcurrentHashMap<String, List<App>>();
	public List<Navigation> mnavigations = Collections.synchronizedList(new ArrayList<Navigation>());

	public void putNavigation(List<Navigation> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		synchronized (mnavigations) {
			// Appends instead of replacing, so two calls without clear() in between keep both
			// batches, re-sorted together.
			mnavigations.addAll(list);
			ComparatorNav comparator = new ComparatorNav();
			//对列表进行排序
			Collections.sort(mnavigations, comparator);
		}
	}

	public List<Navigation> getNavigation() {
		synchronized (mnavigations) {
			return this.mnavigations;
		}
	}

	public void putNavigationApps(String navid, List<App> list) {
		// 分页
		//计算当前页数
		int index=0;
		for(App app:list){
			// Example with 12 per page: indices 0 to 11 get page 1 and index 12 gets page 2, so 25
			// apps span pages 1 to 3.
			app.mpage=index/appNumberPerPage+1;
			index++;
		}
		// Replaces any list stored earlier under the same navid; a null list throws
		// NullPointerException in the loop above before reaching this point.
		mnavigationMap.put(navid, list);
	}
	
	public List<App> getNavigationApps(String navid) {
		return this.mnavigationMap.get(navid);
	}
	
	/***
	 * 从本地的APP数据
	 * @param navid 导航id
	 * @param position 导航应用列表位置
	 * @return
	 */
	public App getApp(String navid,int position){
		List<App> apps=getNavigationApps(navid);//从内存中将缓存，取出对应导航栏数据
		//判断位置是否超出范围
		if(apps==null||position<0||position>=apps.size())
			return null;
		return apps.get(position);
	}
	
	/***
	 * 根据导航栏位置，获取每个导航栏内的应用列表
	 * @param position ListView中的item位置
	 * @return
	 */
	public List getNavigationApps(int position){
		if(position>=mnavigations.size()||position<0)
			return null;
		Navigation nav=mnavigations.get(position);
		if(nav!=null)
			return getNavigationApps(nav.getNavigationCode());
		return null;
	}
	
	/**
	 * Counts navigations that have an app list stored, not the entries in mnavigations.
	 */
	public int getNavigationSize(){
		return mnavigationMap.size();
	}
	
	/***
	 * 清除所有数据
	 */
	public void clear(){
		mnavigationMap.clear();
		mnavigations.clear();
	}
	
	
	/***
	 * 获取对应导航ID的总页数
	 * @param navgationid 导航ID
	 * @return
	 */
	public int getTotalPage(String navgationid){
		List<App> all_apps=getNavigationApps(navgationid);
		int totalPage=0;
		if(all_apps!=null){
			//计算总页数
			totalPage=all_apps.size()/appNumberPerPage;
			if(all_apps.size()%appNumberPerPage!=0)
				totalPage+=1;
		}
		return totalPage;
	}
	
	/***
	 * 获取对应导航ID的包含指定页数的应用列表
	 * @param navgationid 导航ID
	 * @param pageNo 页数
	 * @return
	 */
	public List<App> getNavigationApps(String navgationid,int pageNo){
		if(pageNo<1||!mnavigationMap.containsKey(navgationid)){
			return null;
		}
		List<App> apps=new ArrayList<App>();
		//遍历所有的APPS，抽取对应PAGE的APP
		List<App> appslist=getNavigationApps(navgationid);
		if(appslist==null)
			return null;
    	// Matches on the mpage values set by putNavigationApps; a page number past the last page
    	// returns an empty list, not null.
    	for(App app:appslist){
    		if(app.mpage==pageNo)
    			apps.add(app);
    	}
		return apps;
	}
	


	/***
	 * 获取每一页应用显示数量
	 */
	public int getAppNumberPerPage() {
		return appNumberPerPage;
	}
}
