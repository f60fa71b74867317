/*
 * Focus listener for item views. On gaining focus it swaps in the focused background, plays the
 * to_large animation and brings the view to the front; on losing focus it restores the normal
 * background and plays to_small. setFillAfter keeps the scaled end state, so the item stays
 * enlarged for as long as it holds focus. The nested animation listener sets the visibility of its
 * own ImageView at animation end, based on whether the watched view still has focus.
 */
package com.torsazo.appstore.client2.activities;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.torsazo.appstore.client2.R;

class AppFocusChangeListener implements View.OnFocusChangeListener {

	private static final String TAG = "AppFocusChangeListener";
	/**
	 * Drawable resource ids passed to setBackgroundResource: mbgid for the unfocused state and
	 * mfocusbgid for the focused state.
	 */
	private int mbgid = 0;
	private int mfocusbgid = 0;
	Context mcontext = null;

	AppFocusChangeListener(Context context, int bgid, int focusbgid) {
		mfocusbgid = focusbgid;
		mbgid = bgid;
		mcontext = context;
	}

	public void onFocusChange(View v, boolean hasFocus) {

		try {
			if (hasFocus == true) {
				v.setBackgroundResource(mfocusbgid);
				Animation animation = AnimationUtils.loadAnimation(mcontext, R.anim.to_large);
				animation.setFillAfter(true);
				v.startAnimation(animation);
				// Raises the view within its parent so the enlarged item draws over its neighbours
				// and is not clipped by them.
				v.bringToFront();

				Log.d(TAG, "onFocus view id is-->" + v.getId());

			} else {
				v.setBackgroundResource(mbgid);
				Animation animation2 = AnimationUtils.loadAnimation(mcontext, R.anim.to_small);
				animation2.setFillAfter(true);
				v.startAnimation(animation2);
			}
		} catch (Exception ex) {
			// Any failure, such as a missing animation resource, is printed and swallowed, so
			// focus still moves even without the visual change.
			ex.printStackTrace();
		}
	}

	public class CustomAnimationListener implements Animation.AnimationListener {

		private View mv = null;
		private ImageView mimageview = null;

		public CustomAnimationListener(View v) {
			mv = v;
			mimageview = new ImageView(mcontext);
		}

		public void onAnimationEnd(Animation arg0) {
			Log.d(TAG, "onAnimationEnd");
			if (mv != null) {
				// Focus is checked at animation end, not at start, so a focus change during the
				// animation decides the final visibility.
				if (mv.hasFocus()) {
					mimageview.setVisibility(View.VISIBLE);
				} else {
					mimageview.setVisibility(View.GONE);
				}
			}

		}

		public void onAnimationRepeat(Animation arg0) {
			Log.d(TAG, "onAnimationRepeat");
		}

		public void onAnimationStart(Animation arg0) {

			Log.d(TAG, "onAnimationStart");

		}

		private void calcSizeAndPosition() {

			int[] outLocation = new int[2];
			mv.getLocationOnScreen(outLocation);
			// Position is scaled by 0.95 and size by 1.1; a view at x=200, y=100 and 100 wide
			// gives left 190, top 95 and w 110.
			int left = (int) (outLocation[0] * 0.95);
			int top = (int) (outLocation[1] * 0.95);

			int h = (int) ((mv.getHeight()) * 1.1);
			int w = (int) ((mv.getWidth()) * 1.1);
		}

	}
}
