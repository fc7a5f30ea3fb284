/*
 * Below Lollipop, replaces the seek bar's track and thumb with custom drawables in the accent
 * color. The track draws a gray line across its bounds, then overlays an accent line up to the
 * current progress. The thumb reads the outer view's enabled and pressed flags on each draw and
 * picks one of three states. Moving between pressed and idle animates the thumb radius over 150
 * ms, with the thumb re-invalidating the view until the animation finishes.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.SeekBar;

import com.ixneren.common.math.Range2F;

public class SupportSeekBar extends SeekBar {

	private static final Interpolator interpolator = new DecelerateInterpolator();
	
	private static final float ANIM_DURATION = 150.0f;
	
	private int accentColor;
	
	public SupportSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawables(context);
	}

	private void initDrawables(Context context) {	
		// On Lollipop and later, the platform drawables stay, so neither custom drawable is
		// installed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		
		accentColor = Colors.getAccentColor(context);
		
		Thumb thumb = new Thumb(context);
		
		setThumb(thumb);
		
		Bar bar = new Bar(context);
		
		setProgressDrawable(bar);
	}
	
	
	/**
	 * Has no intrinsic size, so it fills whatever bounds the seek bar assigns to its progress
	 * drawable.
	 */
	class Bar extends Drawable {
		private Paint paint;
		private float strokeWidth;
		
		private Bar(Context context) {
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokeWidth= UnitsHelper.dpToPx(context, 1.5f);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
		
			float cy = (bounds.top + bounds.bottom) * 0.5f;

			paint.setColor(0xFFB0B0B0);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			canvas.drawLine(bounds.left, cy, bounds.right, cy, paint);
			
			paint.setColor(accentColor);
			// getMax and getProgress belong to the enclosing SeekBar, so the accent line's end
			// point follows progress on every redraw.
			float px = Range2F.remap(0, getMax(), getProgress(), bounds.left, bounds.right);
			canvas.drawLine(bounds.left, cy, px, cy, paint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
	
	/**
	 * Draws a filled circle, centered in its 48 dp box, with an 8 dp radius that grows to 16 dp
	 * while pressed.
	 */
	class Thumb extends Drawable {
		private Paint paint;
		private int size;
		private float normalRadius, pressedRadius;
		
		private int state = 0;
		private int previousState;
		private long animStartTime = 0;
		
		private Thumb(Context context) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			size = (int) UnitsHelper.dpToPx(context, 48);
			normalRadius = UnitsHelper.dpToPx(context, 8);
			pressedRadius = UnitsHelper.dpToPx(context, 16);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			float cx = (bounds.left + bounds.right) * 0.5f;
			float cy = (bounds.top + bounds.bottom) * 0.5f;
		
			int newState;
			// Drawable has no isEnabled or isPressed, so these calls read the enclosing SeekBar's
			// flags. The codes are 1 disabled, 2 pressed and 3 idle.
			if (!isEnabled()) {
				newState = 1;
			} else if (isPressed()) {
				newState = 2;
			} else {
				newState = 3;
			}
			
			if (newState != state) {
				// Only press and release animate; a change to or from disabled, or the first draw
				// from state 0, snaps at once.
				if ((state == 3 && newState == 2) ||
						(state == 2 && newState == 3)) {
					animStartTime = System.currentTimeMillis();
				} else {
					animStartTime = 0;
				}
				// The old state is kept so that the animation starts from the radius that state
				// used.
				previousState = state;
				state = newState;
			}
			
			float interpolation = 1.0f;
			if (animStartTime != 0) {
				int duration = (int) (System.currentTimeMillis() - animStartTime);
				interpolation = Range2F.remap(0, ANIM_DURATION, duration, 0.0f, 1.0f);
				if (interpolation >= 1.0f) {
					animStartTime = 0;
				} else {
					interpolation = interpolator.getInterpolation(interpolation);
					// This invalidates the outer SeekBar, so draw runs again until the elapsed
					// time passes 150 ms.
					invalidate();
				}
			}
			
			if (newState == 1) {
				// disabled
				paint.setColor(0xFFB0B0B0);
			} else {
				paint.setColor(accentColor);
			}
			
			float radius = normalRadius;
			if (newState == 2) {
				radius = pressedRadius;
			}
			if (animStartTime != 0) {
				// Interpolates from the previous state's radius to the target radius, for example
				// from 8 dp toward 16 dp when pressed.
				radius = Range2F.remap(0, 1, interpolation, 
						previousState == 2 ? pressedRadius : normalRadius,
								radius);
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, radius, paint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
		
		@Override
		public int getIntrinsicHeight() {
			return size;
		}
		
		@Override
		public int getIntrinsicWidth() {
			return size;
		}
	}

}
