/*
 * Plain holder for one navigation entry: its name, code, sort number, app count and an integer
 * style, with a getter and setter for each field.
 */
package com.torsazo.appstore.client2.api.model.bean;

public class Navigation {
	private String name; // 导航名
	private String navigationCode; // 导航code
	private int order; // 排序号
	/**
	 * This count is whatever value was set; nothing here keeps it in step with an actual app list.
	 */
	private int appNumber; // 该分类下软件数量 
	private int style;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNavigationCode() {
		return navigationCode;
	}

	public void setNavigationCode(String navigationCode) {
		this.navigationCode = navigationCode;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getAppNumber() {
		return appNumber;
	}

	public void setAppNumber(int appNumber) {
		this.appNumber = appNumber;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Prints all five fields, so log lines show the complete entry.
	 */
	@Override
	public String toString() {
		return "Navigation [name=" + name + ", navigationCode="
				+ navigationCode + ", order=" + order + ", appNumber="
				+ appNumber + ", style=" + style + "]";
	}

}
