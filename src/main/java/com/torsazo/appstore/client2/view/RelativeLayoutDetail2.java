/*
 * RelativeLayout subclass with only the AttributeSet constructor, so it can be inflated from
 * layouts; it adds no behavior.
 */
package com.torsazo.appstore.client2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 详情页的推荐应用容器，第0个子视图为标题，之后为recommend_app1..6
 */
public class RelativeLayoutDetail2 extends RelativeLayout {

	public RelativeLayoutDetail2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
