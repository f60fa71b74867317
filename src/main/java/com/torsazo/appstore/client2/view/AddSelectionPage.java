/*
 * Builds a horizontal row of screenshot ImageViews, sized from dimension resources, and keeps the
 * views from the latest build so callers can fill them. getPageViews is empty until addView has
 * run.
 */
package com.torsazo.appstore.client2.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsazo.appstore.client2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情页的截图页：横向排列的可获得焦点、可点击的截图
 */
public class AddSelectionPage {

	private Context context;
	private List<View> pageViews = new ArrayList<View>();

	public AddSelectionPage(Context context) {
		this.context = context;
	}

	/**
	 * 生成pageCount个截图页，每次调用都生成新的视图
	 */
	public LinearLayout addView(int pageCount, int marginLeft, int marginTop) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		int width = context.getResources().getDimensionPixelSize(R.dimen.detail_selectPage_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.detail_selectPage_height);
		// Clearing here means getPageViews holds only the views from the latest call.
		pageViews.clear();
		for (int i = 0; i < pageCount; i++) {
			ImageView page = new ImageView(context);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setFocusable(true);
			page.setClickable(true);
			// Ids start at 1, so page i gets id i+1; a pageCount of 0 gives an empty layout.
			page.setId(i + 1);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			lp.setMargins(marginLeft, marginTop, 0, 0);
			layout.addView(page, lp);
			pageViews.add(page);
		}
		return layout;
	}

	public List<View> getPageViews() {
		return pageViews;
	}
}
