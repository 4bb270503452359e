/*
 * Draws a filled rectangle from the left edge whose width is the share count/max of the view's
 * width; setData stores the pair and invalidates, so onDraw runs again with it.
 */
package com.eltenix.letongmvp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar whose filled length shows count against max.
 */
public class MyView extends View {
	private int count = 0;
	private int max = 0;
	private Paint paint = new Paint();

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0xFF, 0x99, 0x33));
	}

	public void setData(int count, int max) {
		this.count = count;
		this.max = max;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (max <= 0) {
			return;
		}
		// count is capped at max, and a max of 0 or less has already returned, so there is no
		// division by zero: width 200, count 3, max 4 gives 600 / 4.0 = 150, and count 6 gives the
		// full 200.
		float w = getWidth() * Math.min(count, max) / (float) max;
		canvas.drawRect(0, 0, w, getHeight(), paint);
	}
}
