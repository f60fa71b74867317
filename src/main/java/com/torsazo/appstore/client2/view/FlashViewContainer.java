/*
 * Shows a flash image over a source view by animating a separate ImageView. Callers first set the
 * margins, then position the view with setFlashViewLayoutParams. After that, startAnimation shows
 * and animates it, and clearAnimation stops and hides it. With the three-argument constructor, the
 * view lives in rootView and is added and removed on each start and clear. With the two-argument
 * one, rootView stays null, so the view is only shown and hidden.
 */
package com.torsazo.appstore.client2.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.torsazo.appstore.client2.R;

public class FlashViewContainer {
	private View sourceView;
	private ImageView flashView;
	/**
	 * Offsets subtracted from the coordinates given to setFlashViewLayoutParams, so they must be
	 * set before that call.
	 */
	private int marginTop = 10, marginLeft = 10;
	private Animation flashAnimation;
	private ViewGroup rootView;
	private View viewParent;
	private Drawable flash_drawable;

	public FlashViewContainer(View sourceView, ImageView flashView) {
		this.sourceView = sourceView;
		this.flashView = flashView;
	}

	/**
	 * Builds its own hidden flash ImageView and adds it to rootView. clearAnimation removes it
	 * again, and startAnimation adds it back.
	 */
	public FlashViewContainer(ViewGroup rootView, final View sourceView, Drawable flashDrawable) {
		this.sourceView = sourceView;
		this.rootView = rootView;
		viewParent = (View) sourceView.getParent();
		this.flash_drawable = flashDrawable;
		flashView = new ImageView(rootView.getContext());
		flashView.setBackgroundDrawable(flashDrawable);
		flashView.setVisibility(View.GONE);
		rootView.addView(flashView);
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public void startAnimation(Animation animation) {
		if (animation == null) {
			// A null argument falls back to the flash_view animation resource.
			animation = AnimationUtils.loadAnimation(sourceView.getContext(),
					R.anim.flash_view);
		}

		// The parent check keeps the view from being added twice, since addView throws for a view
		// that already has a parent.
		if (rootView != null && flashView.getParent() == null)
			rootView.addView(flashView);
		flashView.setVisibility(View.VISIBLE);
		flashView.startAnimation(animation);
	}

	public void clearAnimation(boolean clearSourceAnimation) {
		flashView.clearAnimation();
		if (clearSourceAnimation)
			sourceView.clearAnimation();
		flashView.setVisibility(View.GONE);
		if (rootView != null)
			rootView.removeView(flashView);
	}

	public void setFlashViewLayoutParams(int left, int top) {
		// For example, left 100 and top 50 with the default margins give an x of 90 and a y of 40.
		flashView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, left
						- marginLeft, top - marginTop));
	}

}
