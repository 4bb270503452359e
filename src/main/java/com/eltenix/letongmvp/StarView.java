/*
 * Keeps thirty stars as parallel arrays of x, y and speed. Callers load the bitmap with
 * LoadSnowImage, pass the size with SetView and scatter the stars with addRandomSnow. onDraw draws
 * nothing until the bitmap is loaded, and it never invalidates itself, so the stars move only as
 * often as the view is redrawn.
 */
package com.eltenix.letongmvp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Falling stars over the screen. Each draw moves every star down a step; a star that leaves the
 * bottom starts again at the top.
 */
public class StarView extends View {
	private static final int STAR_COUNT = 30;

	private Bitmap bmp_star;
	private int view_height;
	private int view_width;
	private float[] xs = new float[STAR_COUNT];
	private float[] ys = new float[STAR_COUNT];
	private float[] speeds = new float[STAR_COUNT];
	private Random random = new Random();

	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void LoadSnowImage() {
		bmp_star = BitmapFactory.decodeResource(getResources(), R.drawable.star_yes);
	}

	public void SetView(int heightPixels, int widthPixels) {
		view_height = heightPixels;
		view_width = widthPixels;
	}

	public void addRandomSnow() {
		for (int i = 0; i < STAR_COUNT; i++) {
			// nextInt needs a positive bound, so a size of zero falls back to 1 and every star
			// then starts at 0.
			xs[i] = random.nextInt(Math.max(view_width, 1));
			ys[i] = random.nextInt(Math.max(view_height, 1));
			// Each star falls between 5 and 19 pixels per draw.
			speeds[i] = 5 + random.nextInt(15);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bmp_star == null) {
			return;
		}
		for (int i = 0; i < STAR_COUNT; i++) {
			canvas.drawBitmap(bmp_star, xs[i], ys[i], null);
			ys[i] += speeds[i];
			if (ys[i] > view_height) {
				ys[i] = -bmp_star.getHeight();
				xs[i] = random.nextInt(Math.max(view_width, 1));
			}
		}
	}
}
