/*
 * Estimates frames per second from the wall-clock time between two getFps calls.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Paint;

public class FpsCalculator {

	private Paint paint = new Paint();
	private long lastFrameTime = 0;
	
	public FpsCalculator(Context context) {
		paint.setTextSize(UnitsHelper.dpToPx(context, 18));
		TextHelper.getTextY(20, 20, TextHelper.VAlign.TOP, paint);
	}
	
	public float getFps() {
		long frameTime = System.currentTimeMillis();
		// Uses the time since the previous call. The first call measures from 0, so it returns a
		// value near zero, and two calls in the same millisecond give Infinity.
		float fps = 1000f / (frameTime - lastFrameTime);
		lastFrameTime = frameTime;
		return fps;
	}
}
