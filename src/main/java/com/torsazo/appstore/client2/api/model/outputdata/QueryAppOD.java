/*
 * Response payload for an app query, pairing a QueryAppsResult with the list of matching App
 * objects; either part stays null until set.
 */
package com.torsazo.appstore.client2.api.model.outputdata;

import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.bean.QueryAppsResult;

import java.util.LinkedList;

public class QueryAppOD extends BaseOutputData {
	
	private QueryAppsResult queryAppsResult; // 查询结果

	
	private LinkedList<App> apps;

	public QueryAppsResult getQueryAppsResult() {
		return queryAppsResult;
	}

	public void setQueryAppsResult(QueryAppsResult queryAppsResult) {
		this.queryAppsResult = queryAppsResult;
	}

	public LinkedList<App> getApps() {
		return apps;
	}

	public void setApps(LinkedList<App> apps) {
		this.apps = apps;
	}

	/**
	 * The printed prefix is ServerResponseOutputData, not this class's name, so log searches need
	 * that text.
	 */
	@Override
	public String toString() {
		return "ServerResponseOutputData [queryAppsResult=" + queryAppsResult
				+ ", apps=" + apps + "]";
	}
	
	

}
