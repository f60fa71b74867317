/*
 * Wraps one content view and builds focusable PopupWindows around it, either filling the parent or
 * with a given size.
 */
package com.torsazo.appstore.client2.utils;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class PopUtils {
	private View view;

	public PopUtils(View view) {
		this.view = view;
	}

	public PopupWindow addPop() {
		// Creating the window does not show it; the caller must still show it, and focusable true
		// lets it take key input.
		PopupWindow mPop = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		return mPop;
	}
	public PopupWindow addPopWidthAndHeight(int width, int height){
		PopupWindow mPop = new PopupWindow(view, width, height, true);
		return mPop;
	}
}
