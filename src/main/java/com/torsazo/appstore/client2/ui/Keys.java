/*
 * Groups string constants under Home, each equal to its own name.
 */
package com.torsazo.appstore.client2.ui;

public final class Keys {
	public static  final class Home{
		public static final String BOTTOMFLIPPER = "BOTTOMFLIPPER";
		public static final String TOPFLIPPER = "TOPFLIPPER";
	}
}
