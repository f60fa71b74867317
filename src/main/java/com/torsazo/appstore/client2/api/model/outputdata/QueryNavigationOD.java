/*
 * Response payload carrying navigation entries as a LinkedList. Nothing here sorts the list, so
 * its order does not follow each entry's order field.
 */
package com.torsazo.appstore.client2.api.model.outputdata;

import com.torsazo.appstore.client2.api.model.bean.Navigation;

import java.util.LinkedList;

public class QueryNavigationOD extends BaseOutputData {

	private LinkedList<Navigation> navigations;

	public LinkedList<Navigation> getNavigations() {
		return navigations;
	}

	public void setNavigations(LinkedList<Navigation> navigations) {
		this.navigations = navigations;
	}

	@Override
	public String toString() {
		return "QueryNavigationOD [navigations=" + navigations + "]";
	}

}
