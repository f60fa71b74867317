/*
 * Converts pixels to dip, rounding to the nearest value: 301 px at density 2.0 gives 151.
 */
package com.torsazo.appstore.client2.utils;

import android.content.Context;

/**
 * px与dip换算
 */
public class DensityUtil {

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

}
