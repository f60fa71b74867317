/*
 * Reads the device's current connection through ConnectivityManager and returns its type, or
 * NETWORK_NOT_CONNECT when no connected network exists.
 */
package com.torsazo.appstore.client2.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetWorkController {
	public static int NETWORK_NOT_CONNECT=-1;
	private onNetWorkControllerListener mlistener=null;
	private Context mcontext=null;
	private final static String TAG="NetWorkController"; 
	public NetWorkController(onNetWorkControllerListener listener,Context context){
		mlistener=listener;
		mcontext=context;
	}
	
	/**
	 * Returns networkInfo.getType() when connected, so callers compare the result with
	 * ConnectivityManager type constants; returns NETWORK_NOT_CONNECT when the service is missing
	 * or nothing is connected.
	 */
	public int checkNetWorkState(){
		ConnectivityManager connManager=(ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connManager==null){
			return NETWORK_NOT_CONNECT;
		}
	    NetworkInfo networkInfo=connManager.getActiveNetworkInfo();
	    if(networkInfo!=null&&networkInfo.isConnected()){
	    	Log.d(TAG, "network has connected and type is "+networkInfo.getType());
	    	return networkInfo.getType();
	    }
		return NETWORK_NOT_CONNECT;
	}
}
