/*
 * Carries the total app count from a query; count stays null until it is set.
 */
package com.torsazo.appstore.client2.api.model.bean;

/**
 * 查询结果：应用总数
 * 
 */
public class QueryAppsResult {

	private Integer count;

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return "QueryAppsResult [count=" + count + "]";
	}

}
