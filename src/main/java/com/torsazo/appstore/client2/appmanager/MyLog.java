/*
 * Logs an info message tagged with the given class's fully qualified name.
 */
package com.torsazo.appstore.client2.appmanager;

import android.util.Log;

public class MyLog {

	public static void i(Class clazz, String msg) {
		String className = clazz.getName();
        Log.i(className, msg);
    }
}
