/*
 * Supplies device identity and capability values: a persistent ID, and fixed platform, screen,
 * language and feature strings.
 */
package com.torsazo.appstore.client2.utils;

import android.util.Log;

import com.torsazo.appstore.client2.controller.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class DeviceUtils
{
	private static final String TAG = "DeviceUtils";

	private static final String NULL_STRING = "NULL";
	
	private static final String NAME_MAC_ADDRESS = "mac_address";

	/**
	 * Returns the mac_address property from the properties file when present; otherwise generates
	 * a random UUID and passes it to Configuration.save. Exceptions are printed, not thrown, so
	 * the result is null only if one occurs before a value is assigned.
	 */
	public static String getMacAddress()
	{
		String macAddress = null;

		try {

			File configFile = new File("/data/data/com.torsazo.appstore.client2/configuration.properties");

			if ((configFile.exists()) && (configFile.isFile())) {

				Properties prop = new Properties();

				FileInputStream istream = new FileInputStream(configFile);
				prop.load(istream);
				istream.close();

				macAddress = prop.getProperty(NAME_MAC_ADDRESS);

			}

			// Also covers a missing or unreadable-as-file path, since then macAddress is still
			// null here.
			if (macAddress==null) {
				macAddress = UUID.randomUUID().toString();
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put(NAME_MAC_ADDRESS, macAddress);
				Configuration.save(parameters);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.v(TAG, "getMacAddress(), macAddress=" + macAddress);
		
		return macAddress;
	}

	public static String getSmartCardId()
	{
		return NULL_STRING;
	}

	public static String getPlatform()
	{
		return "Android 2.2";
	}

	public static String getScreen()
	{
		return "HD";
	}

	public static String getLanguage()
	{
		return "zh";
	}

	/**
	 * Builds a new list on each call, so a caller changing it affects no other caller.
	 */
	public static List<String> getFeatures()
	{
		List<String> features = new LinkedList<String>();
		features.add("FEATURE_NETWORK");
		features.add("FEATURE_REMOTE_CONTROLLER_PLAIN");
		features.add("FEATURE_REMOTE_CONTROLLER_SS");
		
		return features;
	}
}
