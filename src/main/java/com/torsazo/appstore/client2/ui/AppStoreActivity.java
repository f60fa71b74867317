/*
 * Base activity that fetches images through the shared AsyncImageLoader and puts them on views.
 * Each loadingImage variant asks the loader for a drawable and passes a callback. A non-null
 * return is applied at once, and the callback applies any non-null drawable that it is later
 * given. clearCache and clearQueue pass straight through to the loader.
 */
package com.torsazo.appstore.client2.ui;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mobstat.StatActivity;
import com.torsazo.appstore.client2.MainApplication;
import com.torsazo.appstore.client2.utils.AsyncImageLoader;

/**
 * 基础Activity，提供异步加载图片的方法
 */
public class AppStoreActivity extends StatActivity {
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();

	protected AlertDialog alertDialog;
	protected AlertDialog oneDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	protected void loadingImageCache(String imageUrl, View elseView, int type) {
	}

	protected void loadingImageCache(String imageUrl, View elseView, int type,
			String id) {
	}


	protected void loadingImageForDetail(String imageUrl, View elseView,
			final int type) {
	}

	protected void loadingImageForDetail(String imageUrl, View elseView,
			int type, String id) {
	}

	protected void loadingImageNotCache(String imageUrl, View elseView, int type) {
	}

	protected void loadingImageNotCache(String imageUrl, View evTextView,
			int type, String id) {
	}

	// 给主来面设置图片
	public void addImageToView(ImageView ivPoster, ViewGroup traView,
			int type, Drawable imageDrawable) {
	
		// Only the normal, ad and topic image types set a bitmap, and other types leave the view
		// as it was. The cast needs a BitmapDrawable, so any other drawable throws
		// ClassCastException.
		switch (type) {
		case AsyncImageLoader.TYPE_NOMAL_IMAGE:
		case AsyncImageLoader.TYPE_AD_IMAGE:
		case AsyncImageLoader.TYPE_TOPIC_IMAGE:
			ivPoster.setImageBitmap(((BitmapDrawable) imageDrawable)
					.getBitmap());
			break;
		default:
			break;
		}

	}

	
	protected void loadingImageNotCacheForI(String imageUrl, View ivPoster,
			int type) {
	}

	public void clearCache() {
		// Passes this activity's cache directory path to the loader's static removeAllCache.
		AsyncImageLoader.removeAllCache(this.getCacheDir().toString());
	}

	public void clearQueue() {
		asyncImageLoader.clearQueue();
	}

	/**
	 * 加载图片
	 * 
	 * @param url
	 *            图片链接
	 * @param iv
	 *            图片控件
	 * @param type
	 *            请求类型
	 */
	protected void loadingImage(final String url, final ImageView iv,
			final ViewGroup g, final int type) {
		// The loader gets the application context, not the activity. A null return leaves the view
		// unchanged until the callback runs.
		Drawable cachedImage = asyncImageLoader.loadDrawable(MainApplication.getMainApplication().getContext(),url, type,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// A null drawable is ignored, so a failed load keeps whatever the view
						// already shows.
						if(imageDrawable!=null)
							addImageToView(iv, g, type, imageDrawable);
					}
				});
		if (cachedImage != null) {
			addImageToView(iv, g, type, cachedImage);
		}

	}

	/**
	 * Follows the same flow as loadingImage, but sets the drawable as the view's background, so it
	 * works for any View.
	 */
	protected void loadingImageG(final String url, final View traView,
			final int type) {
		Drawable cachedImage = asyncImageLoader.loadDrawable(MainApplication.getMainApplication().getContext(),url, type,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// An exception from setting the background is printed and not rethrown, so
						// it does not reach the loader.
						try {
							if (imageDrawable != null)
								traView.setBackgroundDrawable(imageDrawable);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		if (cachedImage != null) {
			traView.setBackgroundDrawable(cachedImage);
		}
	}
	
	/**
	 * Follows the same flow as loadingImageG, but sets the drawable as the ImageView's content,
	 * not its background.
	 */
	protected void loadingImageG14(final String url, final ImageView traView,
			final int type) {
		Drawable cachedImage = asyncImageLoader.loadDrawable(MainApplication.getMainApplication().getContext(),url, type,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						try {
							if (imageDrawable != null)
							{
								traView.setImageDrawable(imageDrawable);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		if (cachedImage != null) {
			traView.setImageDrawable(cachedImage);
		} 
	}
	
    protected void loadingImagePreCache(String imageUrl){
    }

	protected void loadingImageCacheForImage(String imagePath, ImageView ivPoster, int type) {
	}

}
