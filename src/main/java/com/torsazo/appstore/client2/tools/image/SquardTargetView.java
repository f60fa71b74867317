/*
 * Lets any View, not only an ImageView, show a Picasso image as its background. Picasso calls
 * onPrepareLoad with the placeholder, then onBitmapLoaded or onBitmapFailed, and each one replaces
 * the held view's background.
 */
package com.torsazo.appstore.client2.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * View版的picasso
 */
public class SquardTargetView implements Target {
  private View targetView;
  private Context context;
  public SquardTargetView(Context context, View targetView) {
    this.context = context;
    this.targetView = targetView;
   
  }

  @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
	  targetView.setBackgroundDrawable(placeHolderDrawable);
  }

  @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	  
	  // A frame-animation placeholder is stopped before it is replaced. The bitmap is wrapped with
	  // the context's resources so that the drawable uses the screen density.
	  Drawable drawable=targetView.getBackground();
	  if(drawable instanceof AnimationDrawable){
		  AnimationDrawable animationDrawable=(AnimationDrawable)drawable;
		  animationDrawable.stop();
		  
	  }
       BitmapDrawable mBitmapDrawable=new BitmapDrawable(context.getResources(), bitmap);
       
       targetView.setBackgroundDrawable(mBitmapDrawable);
  }

  @Override public void onBitmapFailed(Drawable drawable) {
	  targetView.setBackgroundDrawable(drawable);
  }
}
