/*
 * Vertical selector that scrolls its content by step pixels for each item as the position moves
 * between 1 and itemNum. onKeyDown and moveToPos start the Scroller and add the scroll distance to
 * current_pos, and computeScroll calls scrollTo with the Scroller's position until the scroll
 * ends.
 */
package com.torsazo.appstore.client2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class CusSelector extends LinearLayout {

	private Scroller mScroller;

	private ImageView selector_img;

	int current_pos = 1;

	int step = 57;

	int duration = 0;

	int itemCount;

	int itemNum = 6;

	public int getItemPos() {
		return itemPos;
	}

	/**
	 * itemNum is the upper limit that DPAD_DOWN checks.
	 */
	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
		this.itemNum = itemCount;
	}

	int itemPos = 1;

	public CusSelector(Context context) {
		this(context, null);
	}

	public CusSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		selector_img = new ImageView(context);
		addView(selector_img);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			final int newY = mScroller.getCurrY();
			scrollTo(0, newY);
			postInvalidate();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (itemPos > 1) {
				itemPos--;
				// Moving up scrolls by +step. For example, from current_pos 1 the scroll runs from
				// y 1 to y 58, and current_pos becomes 58.
				mScroller.startScroll(0, current_pos, 0, step, duration);
				current_pos += step;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (itemPos < itemNum) {
				itemPos++;
				mScroller.startScroll(0, current_pos, 0, -step, duration);
				current_pos -= step;
			}
			break;
		}
		postInvalidate();
		// Returns false, so the key event is reported as not handled.
		return false;
	}

	/**
	 * 按照目标项来定位
	 * 
	 * @param pos
	 */
	public void moveToPos(int pos) {
		// multi is positive when moving up. For example, going from itemPos 4 to 2 gives multi 2
		// and a scroll of 114.
		int multi = itemPos - pos;
		itemPos = pos;
		mScroller.startScroll(0, current_pos, 0, step * multi, duration);
		current_pos += step * multi;
	}
}
