/*
 * A ProgressBar built only from code, whose computeScroll override just defers to the base class.
 */
package com.torsazo.appstore.client2.view;

import android.content.Context;
import android.widget.ProgressBar;

public class DownloadingProgressBar extends ProgressBar {

	public DownloadingProgressBar(Context context) {
		super(context);
	}

	@Override
	public void computeScroll() {

		super.computeScroll();

	}
}
