/*
 * A TranslateAnimation that reports its interpolated time to a listener on every frame, so another
 * view can follow the translation.
 */
package com.torsazo.appstore.client2.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class FollowTransAnimation extends TranslateAnimation {

	/**
	 * Must not be null: applyTransformation calls it on every frame without a check.
	 */
	private IanimOfActionWithTranslate processBar = null;

	public FollowTransAnimation(float fromXDelta, float toXDelta,
			float fromYDelta, float toYDelta, IanimOfActionWithTranslate switchButton) {

		super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		processBar = switchButton;
	}

	public FollowTransAnimation(Context context, AttributeSet attrs, IanimOfActionWithTranslate switchButton) {
		super(context, attrs);
		processBar = switchButton;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The translation is applied before the callback, so the listener sees the same frame's
		// progress.
		super.applyTransformation(interpolatedTime, t);
		processBar.update(interpolatedTime);
	}
}
