/*
 * Scales bitmaps to fixed dip sizes for icons, ads, topics and detail icons, converting dip to
 * pixels with the display density.
 */
package com.torsazo.appstore.client2.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 将下载的图片缩放到各显示位置的大小（dip）
 */
public class ImageSEUtil {

	public static Bitmap createIcon(Context context, Bitmap bitmap) {
		return scale(context, bitmap, 96, 96);
	}

	public static Bitmap createAd(Context context, Bitmap bitmap) {
		return scale(context, bitmap, 640, 360);
	}

	public static Bitmap createTopic(Context context, Bitmap bitmap) {
		return scale(context, bitmap, 320, 180);
	}

	public static Bitmap createDetailIcon(Context context, Bitmap bitmap) {
		return scale(context, bitmap, 128, 128);
	}

	private static Bitmap scale(Context context, Bitmap bitmap, int widthDip, int heightDip) {
		if (bitmap == null) {
			return null;
		}
		float density = context.getResources().getDisplayMetrics().density;
		// Example: the 96 dip icon at density 1.5 becomes 144 px square. The cast truncates, and
		// the source aspect ratio is not kept. A null bitmap returns null.
		return Bitmap.createScaledBitmap(bitmap, (int) (widthDip * density), (int) (heightDip * density), true);
	}

}
