/*
 * A vertical LinearLayout whose first child is a header that shrinks or grows as the user drags
 * vertically below it, then snaps fully open or to a minimum height on release. dispatchTouchEvent
 * sees every gesture before the children and takes over once a mostly vertical move passes touch
 * slop. onLayout captures the header, its first laid-out height as the maximum and its
 * LayoutParams, so touch handling assumes a layout pass has happened. The minimum height comes
 * either from a number or from another view's height, which is read at layout time if that view
 * isn't sized yet.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

public class ShrinkingHeaderLayout extends LinearLayout {
	private View header = null;
	private float downY;
	private float downX;
	private float touchSlop;
	private float lastDeltaY;
	private boolean dragging = false;
	/**
	 * Header height at first layout; the upper bound for dragging and snapping.
	 */
	private int maxHeight;
	/**
	 * Lower bound, never negative; at 0 the header collapses and becomes invisible.
	 */
	private int minHeight;
	private boolean forwardEvents = false;
	private LayoutParams headerParams;
	private MotionEvent pendingEvent = null;
	private View minimalHeader;
	
	public ShrinkingHeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		minHeight = 0;
		this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	/**
	 * Animates the LayoutParams height over 160 ms with deceleration. Going from 200 to 0, an
	 * interpolated time of 0.5 gives height 100; the header is hidden only at exactly 0.
	 */
	private void animateHeightTo(final int to) {
		final int from = header.getHeight();
		Animation heightAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				int newHeight = (int) Range2F.remap(0, 1, interpolatedTime, from, to);
				headerParams.height = newHeight;
				header.setVisibility(newHeight == 0 ? View.INVISIBLE : View.VISIBLE);
				header.requestLayout();
			}
		};
		heightAnimation.setDuration(160);
		heightAnimation.setInterpolator(new DecelerateInterpolator());
		header.startAnimation(heightAnimation);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		int action = ev.getActionMasked();
		float x = ev.getX();
		float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			downX = x;
			downY = y;
			dragging = false;
			break;

		case MotionEvent.ACTION_MOVE:
			float deltaY = y - downY;
			int headerHeight = header.getHeight();

			if (dragging) {
				// already dragging:
				if (MathF.abs(deltaY) > 1) {
					// Height follows the finger's movement since the last step, clamped to
					// [minHeight, maxHeight]. With height 100, max 120 and a 30 px downward move,
					// the new height is 120. Once the clamp stops the height from changing, the
					// drag ends and the rest of the gesture goes to the children.
					int toChange = (int) deltaY;
					int newHeight = Range2F.clampInt(headerHeight + toChange, minHeight, maxHeight);
					if (newHeight == headerParams.height) {
						dragging = false;
						if (forwardEvents) {
							pendingEvent = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
									MotionEvent.ACTION_DOWN, ev.getX(), ev.getY(), 0);
						}
					} else {
						headerParams.height = newHeight;
						header.setVisibility(newHeight == 0 ? View.INVISIBLE : View.VISIBLE);
						header.requestLayout();
						// Re-anchors so the next move applies only the new increment.
						downY = y;
						lastDeltaY = deltaY;
					}
					if (forwardEvents) {
						return true;
					}
				}
			} else {
				// not dragging yet. Possibly start:

				if (isEnabled()
						&& y > headerHeight
						&& MathF.abs(deltaY) >= touchSlop
						&& MathF.abs(x - downX) < 2*touchSlop
						&& ((deltaY < 0 && headerHeight > minHeight) || (deltaY > 0 && headerHeight < maxHeight))
						) {
					// A drag starts only when the layout is enabled, the touch is below the
					// current header, the vertical move reaches touch slop, the horizontal drift
					// stays under twice the slop, and the header can still move in that direction.
					dragging = true;
					downY = y;
					lastDeltaY = deltaY;
					if (forwardEvents) {
						if (pendingEvent != null) {
							pendingEvent.recycle();
							pendingEvent = null;
						}
						MotionEvent evCancel = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
								MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0);
						super.dispatchTouchEvent(evCancel);
						evCancel.recycle();
						return true;
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				headerHeight = header.getHeight();
				// Snap direction follows the last recorded movement: upward collapses to
				// minHeight, otherwise the header expands to maxHeight.
				int to = lastDeltaY < 0 ? minHeight : maxHeight;
				if (to != headerHeight) {
					animateHeightTo(to);
				}
				dragging = false;
				if (forwardEvents) {
					return true;
				}

			}
			break;
		}

		if (forwardEvents && pendingEvent != null) {

			if (action == MotionEvent.ACTION_MOVE) {
				super.dispatchTouchEvent(pendingEvent);
			}
			pendingEvent.recycle();
			pendingEvent = null;

		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs once: the first child becomes the header, and its first laid-out height becomes
		// maxHeight.
		if (header == null) {
			header = getChildAt(0);
			maxHeight = header.getHeight();
			headerParams = (LayoutParams) header.getLayoutParams();
		}
		// Reads a deferred minimal-header view now that it has a size; the int overload clears
		// minimalHeader, so this happens once.
		if (minimalHeader != null) {
			setMinimalHeaderHeight(minimalHeader.getVisibility() == VISIBLE ? minimalHeader.getHeight() : 0);
		}
	}
	
	public void setMinimalHeaderHeight(int height) {
		minHeight = Math.max(0, height);
		minimalHeader = null;
	}
	
	/**
	 * Before this layout has a size, the view's height is unknown, so the view is stored and read
	 * on the next layout. A view that isn't VISIBLE counts as height 0.
	 */
	public void setMinimalHeaderHeight(View v) {
		if (getWidth() > 0 && getHeight() > 0) {
			setMinimalHeaderHeight(v.getVisibility() == VISIBLE ? v.getHeight() : 0);
		} else {
			minimalHeader = v;
		}
	}
}
