package com.torsazo.appstore.client2;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		/**
		 * This permission uses the com.torsazo.appstore.client prefix, not client2.
		 */
		public static final String ACCESS_APPS="com.torsazo.appstore.client.ACCESS_APPS";
		public static final String MANAGE_LOCAL_APPS="com.torsazo.appstore.client2.MANAGE_LOCAL_APPS";
	}
}
