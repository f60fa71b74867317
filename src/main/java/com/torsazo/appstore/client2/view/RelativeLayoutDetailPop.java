/*
 * RelativeLayout subclass with only a Context constructor, so it is built in code rather than
 * inflated.
 */
package com.torsazo.appstore.client2.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 详情页全屏截图弹窗的图片容器
 */
public class RelativeLayoutDetailPop extends RelativeLayout {

	public RelativeLayoutDetailPop(Context context) {
		super(context);
	}
}
