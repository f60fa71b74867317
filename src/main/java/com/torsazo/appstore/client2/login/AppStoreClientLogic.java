package com.torsazo.appstore.client2.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsazo.appstore.client2.MainApplication;

public class AppStoreClientLogic {
	private static final String TAG = "AppStoreClientLogic";
	
	public static final int NETWORK_NOT_CONNECT=-1;//没有网络
	
	private static AppStoreClientLogic instance=null;
	
	private AppStoreClientLogic(){
		
	}
	
	public static AppStoreClientLogic getInstance(){
		if(instance == null){
			instance = new AppStoreClientLogic();
		}
		return instance;
	}
	
	
	/*
	 * 检测当前上网设备类型
	 */
	public int checkNetState() {
		// Stays NETWORK_NOT_CONNECT when there is no connectivity service,
		// no active network, or the network is not connected. Otherwise it is the
		// ConnectivityManager type, such as TYPE_WIFI.
		int netType = NETWORK_NOT_CONNECT;
		ConnectivityManager manager = (ConnectivityManager) MainApplication.getMainApplication().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if(networkInfo != null && networkInfo.isConnected()){
            	netType = networkInfo.getType();
	        }
        }
        return netType;
	}
}
