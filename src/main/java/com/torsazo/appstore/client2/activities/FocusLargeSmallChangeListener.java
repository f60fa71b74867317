/*
 * Focus listener that scales a view up with to_large when it gains focus and back down with
 * to_small when it loses it. setFillAfter keeps the end state, and bringToFront lets the focused
 * view draw over its neighbours. Exceptions are printed and swallowed, so a failed animation load
 * does not interrupt focus changes. CollectionListActivity attaches one to each tile.
 */
package com.torsazo.appstore.client2.activities;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torsazo.appstore.client2.R;

class FocusLargeSmallChangeListener implements View.OnFocusChangeListener {
	private static final String TAG = "FocusLargeSmallChangeListener";
	private Context mcontext = null;

	FocusLargeSmallChangeListener(Context context) {
		mcontext = context;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		try {
			if (hasFocus == true) {
				Animation animation = AnimationUtils.loadAnimation(mcontext, R.anim.to_large);
				animation.setFillAfter(true);
				v.startAnimation(animation);
				v.bringToFront();
				Log.d(TAG, "onFocus view id is-->" + v.getId());
			} else {
				// A new animation is loaded on every focus change, so each view gets its own
				// instance rather than a shared one.
				Animation animation2 = AnimationUtils.loadAnimation(mcontext, R.anim.to_small);
				animation2.setFillAfter(true);
				v.startAnimation(animation2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
