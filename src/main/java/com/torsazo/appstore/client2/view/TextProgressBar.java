/*
 * Progress bar that draws a centered white text label over itself after the normal drawing.
 */
package com.torsazo.appstore.client2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 在进度条中间显示文字（如“12M/30M”）的进度条
 */
public class TextProgressBar extends ProgressBar {

	private String text = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		// Text size is 14 sp, because scaledDensity includes the user's font scale.
		paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
	}

	public synchronized void setText(String text) {
		// Null is stored as empty text so onDraw can always measure it; invalidate redraws the
		// view with the new label.
		this.text = text == null ? "" : text;
		invalidate();
	}

	public String getText() {
		return text;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		// Centers the text bounds. Example: on a 200 by 40 view, text 60 wide and 10 high starts
		// at x 70 with its baseline at y 25.
		canvas.drawText(text, (getWidth() - rect.width()) / 2, (getHeight() + rect.height()) / 2, paint);
	}
}
