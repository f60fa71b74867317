/*
 * Base listener with an empty network-change hook that subclasses override.
 */
package com.torsazo.appstore.client2.controller;

public class onNetWorkControllerListener {
	
	public void onNetworkChanged(boolean bConnected){}

}
