/*
 * Keeps one ImageView that plays a move animation, positioned in absolute coordinates. With the
 * first constructor the caller's ImageView is only shown and hidden. With the second, the
 * container builds a hidden ImageView from the drawable, adds it to root, removes it in
 * clearAnimation and re-adds it in startAnimation. Callers position the view with
 * setFlashViewLayoutParams, then call startAnimation, and end with clearAnimation.
 */
package com.torsazo.appstore.client2.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

/**
 * 功能描述：快捷栏和APP之间的飞入飞出动画的容器, 建议用在一个总布局页面中
 * 
 * 飞入飞出的动画显示在所给的ImageView上
 * 
 */
public class FlashViewContainer {
	/**
	 * Default offsets, in pixels, subtracted from the given coordinates when positioning.
	 */
	static final int DEFAULT_FLASH_MARGIN_TOP = 10;
	static final int DEFAULT_FLASH_MARGIN_LEFT = 10;
	//飞入飞出的动画从ImageView中取来, 不从点击事件中取
	private ImageView flashView;
	
	/**
	 * Only touched to clear its animation when clearAnimation asks for it.
	 */
	private View sourceView;
	
	private View viewParent;
	
	private Drawable flash_drawable;
	//动画执行时需要将flashview add到这里
	private ViewGroup rootView;

	//飞入飞出图片的位置偏移量
	private int marginTop = DEFAULT_FLASH_MARGIN_TOP;
	private int marginLeft = DEFAULT_FLASH_MARGIN_LEFT;
	
	private Animation flashAnimation;
	
	/**
	 * rootView stays null here, so start and clear only change visibility and never add or remove
	 * the view.
	 */
	public FlashViewContainer(View v, ImageView flash) {
		this.sourceView = v;
		this.flashView = flash;
	}
	
	public FlashViewContainer(ViewGroup root, View v, Drawable flash_drawable) {
		sourceView = v;
		rootView = root;
		viewParent = (View)v.getParent();
		this.flash_drawable = flash_drawable;
		flashView = new ImageView(root.getContext());
		flashView.setBackgroundDrawable(flash_drawable);
		flashView.setVisibility(View.GONE);
		// Added at construction but kept GONE until startAnimation makes it visible.
		root.addView(flashView);
	}
	
	/**
	 * Affects only later setFlashViewLayoutParams calls, not a view already positioned.
	 */
	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}
	
	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}
	
	/**
	 * @param animation
	 *  start flash
	 */
	public void startAnimation(Animation animation) {
		// Re-adds the view only while it is detached, because adding a view that already has a
		// parent throws IllegalStateException.
		if(rootView != null && flashView.getParent() == null)
			rootView.addView(flashView);
		flashView.setVisibility(View.VISIBLE);
		flashView.startAnimation(animation);	
	}
	
	/**
	 * clear flash animation in flashView and make flashView invisible.
	 */
	public void clearAnimation(boolean clearSourceAnimation) {
		// With the second constructor the view is also removed from root until the next
		// startAnimation adds it back.
		flashView.clearAnimation();
		if(clearSourceAnimation)
			sourceView.clearAnimation();
		flashView.setVisibility(View.GONE);
		if(rootView != null) 
			rootView.removeView(flashView);
	}	
	
	/**
	 * 根据给定坐标减去偏移量设置飞入飞出图片的位置
	 * 
	 * @param x
	 * @param y
	 */
	public void setFlashViewLayoutParams(int x, int y) {
		// With default margins, x=200, y=150 places the view's top-left corner at (190, 140); the
		// params only take effect in an AbsoluteLayout parent.
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				x - marginLeft,
				y - marginTop);
		
		flashView.setLayoutParams(lp);
	}	
}
