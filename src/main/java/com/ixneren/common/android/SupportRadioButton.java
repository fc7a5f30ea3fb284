/*
 * Below Lollipop, swaps the radio button's indicator for a custom drawable that paints an
 * accent-colored ring, a center dot when checked and a translucent halo while pressed. On each
 * draw, the drawable collapses its state set to one state code. Certain code changes start a 150
 * ms decelerating grow of the ring, which keeps invalidating the outer view until it ends.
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
import android.widget.RadioButton;

import com.ixneren.common.math.Range2F;

public class SupportRadioButton extends RadioButton {

	private static final Interpolator interpolator = new DecelerateInterpolator();
	
	private static final float ANIM_DURATION = 150.0f;
	
	private int accentColor;
	
	public SupportRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		initDrawables(context);
	}
	
	private void initDrawables(Context context) {	
		// On Lollipop and later, the platform indicator is kept, so accentColor is not read from
		// the theme here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		
		accentColor = Colors.getAccentColor(context);
		
		Button button = new Button(context);
		setButtonDrawable(button);
	}
	
	/**
	 * The drawable reads accentColor on every draw, so invalidating is enough to repaint in the
	 * new color.
	 */
	public void setAccentColor(int color) {
		this.accentColor = color;
		invalidate();
	}
	
	class Button extends Drawable {
		private Paint paint;
		/**
		 * State codes: 1 pressed, 2 checked, 3 unchecked and enabled, 4 disabled. 0 exists only
		 * before the first draw, so that draw never animates.
		 */
		private int state = 0;
		private int previousState = 0;
		
		private int width;
		private int height;
		private float dotRadius, ringRadius, haloRadius;
		private float strokeWidth;
		
		/**
		 * Zero means no animation is running; otherwise it holds the wall-clock millisecond the
		 * current ring animation began.
		 */
		private long animStartTime = 0;
		
		private Button(Context context) {
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			this.width = (int) UnitsHelper.dpToPx(context, 32);
			this.height = width;
			
			dotRadius= UnitsHelper.dpToPx(context, 4);
			ringRadius= UnitsHelper.dpToPx(context, 8);
			haloRadius= UnitsHelper.dpToPx(context, 16);
			strokeWidth= UnitsHelper.dpToPx(context, 2);
		}

		private boolean containsState(int[] array, int value) {
			for (int a : array) {
				if (a == value) {
					return true;
				}
			}
			
			return false;
		}
		
		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			float cx = (bounds.left + bounds.right) * 0.5f;
			float cy = (bounds.top + bounds.bottom) * 0.5f;
		
			int[] stateSet = getState();
			
			// The order of these tests sets precedence: disabled wins over pressed, and pressed
			// wins over checked, so a pressed checked button draws as code 1.
			if (!containsState(stateSet, android.R.attr.state_enabled)) {
				state = 4;
			} else if (containsState(stateSet, android.R.attr.state_pressed)) {
				state = 1;
			} else if (containsState(stateSet, android.R.attr.state_checked)) {
				state = 2;
			} else {
				state = 3;
			}
			
			if (state != previousState) {
				// Only a checked/unchecked toggle or a release from pressed animates; for example,
				// 3 to 4 (becoming disabled) snaps with no animation.
				if ((previousState == 2 && state == 3) || 
					(previousState == 3 && state == 2) ||
					(previousState == 1 && state == 2) ||
					(previousState == 1 && state == 3)) {
					animStartTime = System.currentTimeMillis();
				} else {
					animStartTime = 0;
				}
				
				previousState = state;
			}
			
			if (state == 4) {
				// disabled
				paint.setColor(0xFFB0B0B0);
			} else {
				if (state == 1) {
					// clicked
					paint.setColor(accentColor);
					paint.setAlpha(64);
					paint.setStrokeWidth(0);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(cx, cy, haloRadius, paint);
				}
				
				// Setting the color again also restores full alpha after the halo's setAlpha(64),
				// so the ring and dot are opaque.
				paint.setColor(accentColor);
			}
			
			if (state == 2) {
				paint.setStrokeWidth(0);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(cx, cy, dotRadius, paint);
			}
			
			float interpolation = 1.0f;
			if (animStartTime != 0) {
				int duration = (int) (System.currentTimeMillis() - animStartTime);
				interpolation = Range2F.remap(0, ANIM_DURATION, duration, 0.0f, 1.0f);
				if (interpolation >= 1.0f) {
					animStartTime = 0;
				} else {
					interpolation = interpolator.getInterpolation(interpolation);
					// This calls the enclosing RadioButton's invalidate, which schedules another
					// draw, so the animation advances frame by frame until the interpolation
					// reaches 1.
					invalidate();
				}
			}
			float radius = ringRadius;
			if (state == 1) {
				paint.setStyle(Paint.Style.FILL);
			} else {
				// A pressed button gets a solid 8 dp disc over the halo; every other state strokes
				// a ring 2 dp wide.
				paint.setStyle(Paint.Style.STROKE);
				if (animStartTime != 0) {
					// While animating, the ring radius grows from 1 px toward the full ring radius
					// along the decelerated curve.
					radius = Range2F.remap(0, 1, interpolation, 1, radius);
				}
			}
			paint.setStrokeWidth(strokeWidth);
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
			return height;
		}
		
		@Override
		public int getIntrinsicWidth() {
			return width;
		}
	}
}
