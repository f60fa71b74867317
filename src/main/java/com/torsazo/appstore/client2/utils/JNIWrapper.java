/*
 * Declares one native method that returns a MAC address string.
 */
package com.torsazo.appstore.client2.utils;

public final class JNIWrapper
{
	public static native String getMacAddress();
}
