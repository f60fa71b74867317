/*
 * Wraps one shared Picasso that loads images from a URL into an ImageView or a Picasso Target.
 * getInstance must run before either loadImage call, because it builds the Picasso from the first
 * context passed and keeps that Picasso for all later calls.
 */
package com.torsazo.appstore.client2.tools.image;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * 图片加载工具类
 */
public class ImageLoader {
	private static ImageLoader minstance = new ImageLoader();
	private static final String  TAG="ImageLoader";
	private static Picasso.Builder builder;
	private static Picasso picasso;

	public static ImageLoader getInstance(Context conetext) {
		if (builder == null) {
			builder = new Picasso.Builder(conetext);
		}
		if (picasso == null) {

			picasso = builder.build();
		}
		 
		return minstance;
	}

	/**
	 * A null view is skipped, and fit() scales the image to the view's measured size.
	 */
	public void loadImage(String imageUrl, ImageView elseView) {
		
		if (elseView != null) {
			Log.d(TAG, "elseView:"+imageUrl);
			picasso.load(imageUrl).fit().into(elseView);
		}
	}

	public void loadImage(String imageUrl, Target target) {
		
		if (target != null) {
			Log.d(TAG, "elseView:"+imageUrl);
			picasso.load(imageUrl).into(target);
		}
	}


}
