/*
 * Draws a filled shape centred in the view: a triangle pointing right in the PLAY state and a
 * square in the other state. After setState, the shape morphs and rotates between the two over 220
 * ms. setState records the start time and invalidates. onDraw derives the shape from the elapsed
 * time and keeps invalidating until 220 ms have passed, then clears the start time. The size of
 * the shape is set in onSizeChanged.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.common.math.Range2F;

/**
 * A button that transforms from play to stop.
 */
public class PlayStopButton extends View {
	private PlayStopState state = PlayStopState.PLAY;
	private int color = Color.WHITE;
	
	private float radius;
	private Paint fillPaint;
	private Path path;
	private Matrix matrix;
	
	/**
	 * Start of the running transition in ms, or 0 when none is running; onDraw resets it to 0 once
	 * 220 ms have elapsed.
	 */
	private long stateChangeTime = 0L; 

	public PlayStopButton(Context context) {
		super(context);
		init(context);
	}
	public PlayStopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public PlayStopButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Style.FILL);
		path = new Path();
		matrix = new Matrix();
		setClickable(true);
	}
	
	public PlayStopState getState() {
		return state;
	}

	public void setState(PlayStopState state) {
		if (state != this.state) {
			this.state = state;
			// A second change while a transition is still running ends the animation, so the new
			// state is shown at once instead of the transition restarting.
			if (stateChangeTime != 0L) {
				stateChangeTime = 0L;
			} else {
				stateChangeTime = System.currentTimeMillis();
			}
			invalidate();
		}
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0) {
			return;
		}
		// Half the side of the shape, for example 0.22 × 80 = 17.6 px in a 100×80 view; it stays 0
		// until the first non-empty size.
		radius = Math.min(w, h) * 0.22f;
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();

		if (w == 0 || h == 0) {
			return;
		}
		
		float x = w / 2;
		float y = h / 2;
		
		path.reset();
		path.moveTo(x - radius, y - radius);
		// top is the half-height of the right edge: 0 collapses it to a tip at the centre right
		// (triangle), and radius gives a square.
		float top = radius;
		
		if (state == PlayStopState.PLAY) {
			top = 0;
		}
		
		// Stays -1 when no transition runs; the rotation step below is then skipped because
		// stateChangeTime is 0.
		int dt = -1;
		if (stateChangeTime != 0L) {
			dt = (int) (System.currentTimeMillis() - stateChangeTime);
			if (dt >= 220) {
				stateChangeTime = 0L;
			} else {
				if (state == PlayStopState.PLAY) {
					top = Range2F.remap(0,  220, dt, radius, 0);
				} else {
					top = Range2F.remap(0,  220, dt, 0, radius);
				}
				invalidate();
			}
		}
		
		path.lineTo(x + radius, y - top);
		if (top != 0) {
			path.lineTo(x + radius, y + top);
		}
		path.lineTo(x - radius, y + radius);
		path.close();
		
		// During the transition the path is also turned about the centre, from -90 to 0 degrees
		// toward PLAY and from 0 to 90 toward the other state.
		if (stateChangeTime != 0L) {
			float deg;
			if (state == PlayStopState.PLAY) {
				deg = Range2F.remap(0,  220, dt, -90, 0);
			} else {
				deg = Range2F.remap(0,  220, dt, 0, 90);				
			}
			matrix.reset();
			matrix.postRotate(deg, x, y);
			path.transform(matrix);
		}
		
		fillPaint.setColor(color);
		canvas.drawPath(path, fillPaint);
	}
	
}
