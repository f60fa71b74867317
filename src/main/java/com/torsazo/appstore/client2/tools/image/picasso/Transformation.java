package com.torsazo.appstore.client2.tools.image.picasso;

import android.graphics.Bitmap;

/**
 * A mechanism to transform downloaded bitmaps before they are returned or cached.
 */
public interface Transformation {
  /**
   * 改变bitmap
   * Transform the source bitmap into a new bitmap. If you create a new bitmap instance, you must
   * call {@link android.graphics.Bitmap#recycle()} on {@code source}. You may return the original if no
   * transformation is required.
   */
  Bitmap transform(Bitmap source);

  /** 
   * 
   * 用来唯一标识该转换对象，这样我们可以缓存改变后的bitmap,
   * 如果该转换对象改变了,则用一个新的标识来返回,这样就不会走缓存
   * Returns a unique key for the transformation, used for caching purposes. If the transformation
   * has parameters (e.g. size, scale factor, etc) then these should be part of the key.
   */
  String key();
}
