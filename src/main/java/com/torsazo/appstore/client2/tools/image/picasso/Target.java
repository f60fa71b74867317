package com.torsazo.appstore.client2.tools.image.picasso;

import com.squareup.picasso.Picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Receives results as a bitmap or drawables instead of an ImageView, so the implementer decides
 * where the image goes.
 */
public interface Target
{
  /**
   * 图片下载完成后，回调该方法
   * Callback when an image has been successfully loaded.
   * <p>
   * <strong>Note:</strong> You must not recycle the bitmap.
   */
  void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);

  /**
   * Callback indicating the image could not be successfully loaded.
   */
  void onBitmapFailed(Drawable errorDrawable);

  /**
   *  在图片下载前,回调该方法
   * Callback invoked right before your request is submitted.
   */
  void onPrepareLoad(Drawable placeHolderDrawable);
}
