/*
 * Serializable app tag with public fields for type, icon, name, order and id; only the icon has a
 * getter, so the other fields are read directly.
 */
package com.torsazo.appstore.client2.api.model.bean;

import java.io.Serializable;

/**
 * 应用标签：tagType为"1"时显示在右上角，为"0"时显示在右下角
 * 
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	public String tagType;
	public String tagIcon;
	public String name;
	public int order;
	public String tagId;

	public String getTagIcon() {
		return tagIcon;
	}

	@Override
	public String toString() {
		return "Tag [tagType=" + tagType + ", tagIcon=" + tagIcon + ", name=" + name + ", order=" + order + ", tagId="
				+ tagId + "]";
	}

}
