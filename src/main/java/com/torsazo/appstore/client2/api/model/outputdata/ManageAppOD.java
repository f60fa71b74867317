/*
 * Response payload that sorts apps into four groups: possible updates, forced updates, forced
 * installs and forced uninstalls. Each group is a separate LinkedList of App that stays null until
 * set. The getters return the stored list, so changes a caller makes to it change this payload.
 */
package com.torsazo.appstore.client2.api.model.outputdata;

import com.torsazo.appstore.client2.api.model.bean.App;

import java.util.LinkedList;

public class ManageAppOD extends BaseOutputData {
	// 可能升级项
	private LinkedList<App> possibleUpdate;
	// 强制升级项
	private LinkedList<App> forceUpdate;
	// 强制安装项
	private LinkedList<App> forceInstall;
	// 强制卸载项
	private LinkedList<App> forceUninstall;

	public LinkedList<App> getPossibleUpdate() {
		return possibleUpdate;
	}

	public void setPossibleUpdate(LinkedList<App> possibleUpdate) {
		this.possibleUpdate = possibleUpdate;
	}

	public LinkedList<App> getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(LinkedList<App> forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public LinkedList<App> getForceInstall() {
		return forceInstall;
	}

	public void setForceInstall(LinkedList<App> forceInstall) {
		this.forceInstall = forceInstall;
	}

	public LinkedList<App> getForceUninstall() {
		return forceUninstall;
	}

	public void setForceUninstall(LinkedList<App> forceUninstall) {
		this.forceUninstall = forceUninstall;
	}

	/**
	 * Prints all four groups with each App in full, so the output can be very long.
	 */
	@Override
	public String toString() {
		return "ManageAppOD [possibleUpdate=" + possibleUpdate
				+ ", forceUpdate=" + forceUpdate + ", forceInstall="
				+ forceInstall + ", forceUninstall=" + forceUninstall + "]";
	}

}
