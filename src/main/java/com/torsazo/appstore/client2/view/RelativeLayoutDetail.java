/*
 * RelativeLayout subclass with only the layout-inflation constructor; it adds no behavior.
 */
package com.torsazo.appstore.client2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 详情页左侧的按钮容器（下载、收藏、评分）
 */
public class RelativeLayoutDetail extends RelativeLayout {

	public RelativeLayoutDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
