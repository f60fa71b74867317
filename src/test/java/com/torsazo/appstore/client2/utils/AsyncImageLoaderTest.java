package com.torsazo.appstore.client2.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.torsazo.appstore.client2.AppHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {

	/**
	 * The image cache is in the app's cache directory: a cached copy there stands in for an image
	 * the server no longer has, and is pruned when that file system runs low.
	 */
	@Test
	public void cacheInAppCacheDir() throws Exception {
		AppHost.reset();
		Field root = AsyncImageLoader.class.getDeclaredField("cachePath");
		root.setAccessible(true);
		root.set(null, null); // set on first use; an earlier test's cache directory is gone
		Context context = AppHost.context();
		File cached = new File(context.getCacheDir(),
				"AppStore/download.appstore.example/-1/upload/image/gone.bmp." + AsyncImageLoader.TYPE_NOMAL_IMAGE + ".1400000000000");
		cached.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", cached);
		String url = "http://download.appstore.example/upload/image/gone.bmp"; // the server answers 404

		ShadowStatFs.registerStats(context.getCacheDir(), 1000, 1000, 1000);
		BitmapDrawable d = (BitmapDrawable) AsyncImageLoader.getInstance().loadImageFromUrl(context, url,
				AsyncImageLoader.TYPE_NOMAL_IMAGE);
		assertNotNull(d.getBitmap());

		ShadowStatFs.registerStats(context.getCacheDir(), 1000, 10, 10);
		AsyncImageLoader.getInstance().loadImageFromUrl(context, url, AsyncImageLoader.TYPE_NOMAL_IMAGE);
		assertFalse(cached.exists());
	}
}
