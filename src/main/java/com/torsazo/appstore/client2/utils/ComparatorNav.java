/*
 * Orders Navigation items by their order value, breaking ties by name.
 */
package com.torsazo.appstore.client2.utils;

import com.torsazo.appstore.client2.api.model.bean.Navigation;

import java.util.Comparator;

public class ComparatorNav implements Comparator{
	public int compare(Object object1, Object object2){
		int flag = 0; 
		Navigation navigation1 = (Navigation)object1;
		Navigation navigation2 = (Navigation)object2;
		// Orders are compared through their string forms, character by character.
		flag = (navigation1.getOrder() + "").compareTo(navigation2.getOrder() + "");
		if(flag == 0){
			flag = navigation1.getName().compareTo(navigation2.getName());
		}
		return flag;
	}
}
