package com.ixneren.common.android;

import android.content.Context;
import android.view.MotionEvent;

import com.ixneren.common.math.Range2F;

/**
 * Detect position delta / scale / rotate from a multi-touch gesture.
 * 
 */
public class MoveScaleRotateGestureDetector {
	/**
	 * Deltas are offsets from the base point in prevX1/prevY1, not from the previous event.
	 */
	private float deltaX = 0;
	private float deltaY = 0;
	private float rotation = 0;
	private float scale = 1f;
	private boolean scaling = false;
	
	/**
	 * -1 means no pointer is tracked.
	 */
	private int primaryPointerId = -1;
	private int secondaryPointerId = -1;
	
	private boolean gestureStarted = false;
	
	private OnGestureListener listener;

	private float x1;
	private float x2;
	private float y1;
	private float y2;
	
	private float prevX1;
	private float prevX2;
	private float prevY1;
	private float prevY2;
	
	private boolean movedX;

	private boolean movedY;
	private float scaleThreshold;
	private float distanceThreshold;
	private float moveThreshold;

	/**
	 * Callbacks for the MoveScaleRotateGestureDetector events.
	 */
	public interface OnGestureListener {
		/**
		 * Notice that the detector's state has changed.
		 */
		public void onGestureChanged(MoveScaleRotateGestureDetector detector);
		
		/**
		 * Gesture ended.
		 */
		public void onGestureEnd(MoveScaleRotateGestureDetector detector);
	}
	
	/**
	 * Thresholds are in dp converted to pixels, e.g. density 2 gives move 48 px, scale 48 px,
	 * distance 16 px.
	 */
	public MoveScaleRotateGestureDetector(Context context, OnGestureListener listener) {
		this.listener = listener;
		
		float density = context.getResources().getDisplayMetrics().density;
		
		moveThreshold = 24 * density;
		scaleThreshold = 24 * density;
		distanceThreshold = 8 * density;
	}
	
	/**
	 * Snaps the sum of two angles to the closest 'hard' angle (0, 90, 180, 270) with some looseness.
	 * Returns the first angle unchanged when start is zero.
	 */
	private static float snapAngle(float a, float start) {
		// With zero rotation the angle comes back unchanged, so snapping applies only while
		// rotating.
		if (start == 0) {
			return a;
		}
		
		// Java % keeps the dividend's sign: -30 % 360 is -30, which becomes 330.
		float n = (a+start) % 360;
		if (n < 0) {
			n += 360;
		}
		
		// Within 12 degrees of 0, 90, 180 or 270 the result is that angle exactly; bands in
		// between go through Range2F.remap.
		if (n<=12) {
			return 0f;
		} else if (n <= 78) {
			return Range2F.remap(12, 78, n, 0, 90);
		} else if (n <= 102) {
			return 90f;
		} else if (n <= 168) {
			return Range2F.remap(102, 168, n, 90, 180);
		} else if (n <= 192) {
			return 180f;
		} else if (n <= 258) {
			return Range2F.remap(192, 258, n, 180, 270);
		} else if (n <= 282) {
			return 270f;
		} else if (n <= 348) {
			return Range2F.remap(282, 348, n, 270, 360);
		} else {
			return 0f;
		}
	}
	
	/**
	 * One finger while secondaryPointerId is negative; two otherwise.
	 */
	private void updateGesture() {
		//single-touch
		if (secondaryPointerId < 0) {
			float dx = x1-prevX1;
			float dy = y1-prevY1;
			
			//just-pressed or next to zeroed values. don't start on small preview changes
			if ((!gestureStarted && scale == 1f && rotation == 0 && Math.abs(dx)<=moveThreshold && Math.abs(dy)<=moveThreshold )) {
				// Nothing starts until the finger passes moveThreshold on some axis, while no
				// scale or rotation is pending.
				return;
			}
			
			//already moved by many pixels (left or right)
			if (gestureStarted) {
				// Each axis locks in on its own; until then its delta stays 0, so drift along the
				// other axis is ignored.
				if (movedX) {
					deltaX = dx;
				} else if (Math.abs(dx) > moveThreshold ) {
					movedX = true;
					//reset the base point
					prevX1 = x1;
				}
				if (movedY) {
					deltaY = dy;
				} else if (Math.abs(dy) > moveThreshold) {
					movedY = true;
					//reset the base point
					prevY1 = y1;
				}
				
			} else {
				// Base set to the current point, so the first reported deltas are 0.
				gestureStarted = true;
				prevX1 = x1;
				prevY1 = y1;
				movedX = Math.abs(dx)>moveThreshold;
				movedY = Math.abs(dy)>moveThreshold;
				deltaX = 0;
				deltaY = 0;
			}
			
			listener.onGestureChanged(this);
			return;
		}
		
		//two fingers
		float dx = x1-prevX1;
		float dy = y1-prevY1;
		
		float dx2 = x2-prevX2;
		float dy2 = y2-prevY2;
		
		
		// Finger-to-finger vectors at the baseline and now.
		float oldDx = prevX1-prevX2;
		float oldDy = prevY1-prevY2;
		
		float newDx = x1-x2;
		float newDy = y1-y2;
		
		float oldDistance = (float)Math.sqrt(oldDx*oldDx + oldDy*oldDy);
		float newDistance = (float)Math.sqrt(newDx*newDx + newDy*newDy);
		
		// Direction of the line from finger one to finger two; the rotation is the change in it.
		double angle1 = Math.atan2(prevY2-prevY1, prevX2-prevX1);
		
		double angle2 = Math.atan2(y2-y1, x2-x1);

		float rotation = ((float) Math.toDegrees(angle2 - angle1)) % 360;

			
		// Brings the change into (-180, 180], e.g. 350 becomes -10; this local shadows the
		// rotation field.
		if (rotation <= -180) {
			rotation += 360;
		} else if (rotation > 180) {
			rotation -= 360;
		}

		rotation = rotation % 360;
		
					
		//don't do much until we identify the kind of gesture
		if (!scaling && Math.abs(oldDistance - newDistance)<=scaleThreshold && Math.abs(rotation) < 2) {
			//move
			float dist1 = (float) Math.sqrt(dx*dx + dy*dy);
			float dist2 = (float) Math.sqrt(dx2*dx2 + dy2*dy2);
			
			// Fingers moved about equally: the first finger's delta is used.
			if (this.rotation == 0 && Math.abs(dist1 - dist2)<distanceThreshold) {
				//can't decide yet
				//still moving
				this.deltaX = dx;
				this.deltaY = dy;
				
				this.rotation = 0;
				this.scale = 1f;
				
				listener.onGestureChanged(this);
				return;
				
			} else {
				//moving by the finger that moved less
				boolean firstFingerRelevant = (dist1 <= dist2);
				
				// The steadier finger drives the move.
				if (firstFingerRelevant) {
					this.deltaX = dx;
					this.deltaY = dy;
				} else {
					this.deltaX = dx2;
					this.deltaY = dy2;
				}
				this.scale = 1f;
				listener.onGestureChanged(this);
			}
			
		} else {
			//the second touch will cause a jump in coordinates
			if (!scaling) {
				//just started scaling / rotating. let's start then
				scaling = true;
				
				//cancel any movement and zero
				if (this.deltaX != 0 || this.deltaY != 0) {
					listener.onGestureEnd(this);
					this.deltaX = 0;
					this.deltaY = 0;
				}
				
				this.rotation = 0;
				this.scale = 1f;
				
				// Baselines reset to the current positions, so scale and rotation count from the
				// moment scaling begins.
				this.prevX1 = this.x1;
				this.prevY1 = this.y1;
				
				this.prevX2 = this.x2;
				this.prevY2 = this.y2;
				
			} else {
				// Ratio to the baseline distance, e.g. 100 px to 150 px gives 1.5; a zero baseline
				// gives an infinite or NaN ratio.
				this.scale = newDistance / oldDistance;
				this.rotation = rotation;
			}
			
			listener.onGestureChanged(this);
		}
	}
	
	
	private void handleMove(MotionEvent event) {
		// Ignored with no primary pointer, e.g. after ACTION_UP reset it.
		if (primaryPointerId < 0) {
			return;
		}
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Coordinates refresh only for down and move actions; other actions reuse the last
			// ones.
			if (event.getPointerCount() <= 1) {
				x1 = event.getX();
				y1 = event.getY();
			} else {
				int p1 =  event.findPointerIndex(primaryPointerId);
				// findPointerIndex returns -1 when the pointer is absent from this event; the old
				// coordinates are kept.
				if (p1 > -1) {
					x1 = event.getX(p1);
					y1 = event.getY(p1);
				}
			}
			
			if (secondaryPointerId >= 0) {
				int p2 = event.findPointerIndex(secondaryPointerId);
				if (p2 > -1) {
					x2 = event.getX(p2);
					y2 = event.getY(p2);
				}
			}
		}
		
		updateGesture();
	}
	
	public float getDeltaX() {
		return this.deltaX;
	}
	
	public float getDeltaY() {
		return this.deltaY;
	}
	
	public float getRotation() {
		return this.rotation;
	}
	
	/**
	 * @return The result of snapRotation for the current rotation.
	 */
	public float getSnappedRotation() {
		return snapRotation(this.rotation);
	}

	/**
	 * @return The given angle plus the current rotation, snapped to 0,90,180 or 270 degrees with some looseness
	 * (the given angle itself when there is no rotation).
	 */
	public float snapRotation(float a) {
		return snapAngle(a, getRotation());
	}
	
	public float getScale() {
		return this.scale;
	}


	/**
	 * Handle touch events.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int idx = 0;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The pointer index is packed into the action bits; for ACTION_DOWN it is always 0.
			idx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			primaryPointerId = event.getPointerId(idx);
			
			idx = event.findPointerIndex(primaryPointerId);
			if (idx>-1) {
				prevX1 = event.getX(idx);
				prevY1 = event.getY(idx);
			}
			return true;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// A third or later finger is ignored.
			if (secondaryPointerId < 0) { // only start second point if didn't have one
				//cancel any movement and zero
				listener.onGestureEnd(this);
				
				this.deltaX = 0;
				this.deltaY = 0;
				
				// The primary base is re-read so two-finger deltas start from this event.
				idx = event.findPointerIndex(primaryPointerId);
				if (idx>-1) {
					prevX1 = event.getX(idx);
					prevY1 = event.getY(idx);
				}

				idx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				secondaryPointerId = event.getPointerId(idx);
				
				idx = event.findPointerIndex(secondaryPointerId);
				if (idx>-1) {
					prevX2 = event.getX(idx);
					prevY2 = event.getY(idx);
				}
				this.handleMove(event);
			}
			
			return true;
		
		case MotionEvent.ACTION_MOVE:
			this.handleMove(event);
			return true;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			//end gesture no matter who lifted
			this.handleMove(event);
			listener.onGestureEnd(this);
			
			// Full reset: the next ACTION_DOWN starts a fresh gesture.
			this.deltaX = 0;
			this.deltaY = 0;
			
			this.rotation = 0;
			this.scale = 1f;
			
			this.scaling = false;
			this.primaryPointerId = -1;
			this.secondaryPointerId = -1;
			this.gestureStarted = false;
			
			return true;
	
		case MotionEvent.ACTION_POINTER_UP:
			//end gesture, next touch will start a different one
			idx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int removedPointerId = event.getPointerId(idx);
			
			if (removedPointerId == secondaryPointerId) {
				//preserve position of remaining finger, losing current rotation accuracy
				secondaryPointerId = -1;
				
				if (scaling) {
					prevX1 = x1;
					prevY1 = y1;
				}
				
			} else if (removedPointerId == primaryPointerId) {
				//like before, preserve position of remaining finger, losing current rotation accuracy
				primaryPointerId = secondaryPointerId;
				// The second finger becomes primary, keeping its base and current point.
				prevX1 = prevX2;
				prevY1 = prevY2;
				x1 = x2;
				y1 = y2;
				
				secondaryPointerId = -1;
				scaling = false;
			} else {
				// Lifting an untracked finger changes nothing.
				removedPointerId = -1;
			}
			
			
	
			// After a tracked finger lifts, the gesture ends and the remaining finger's position
			// in this event becomes the base.
			if (removedPointerId != -1) {
				listener.onGestureEnd(this);
	
				this.rotation = 0;
				this.scale = 1f;
				this.scaling = false;
				
				idx = event.findPointerIndex(primaryPointerId);
				if (idx>-1) {
					prevX1 = event.getX(idx);
					prevY1 = event.getY(idx);
				}
				
			}
	
			// From here on the one-finger path applies; gestureStarted stays set, so movement
			// continues without a new threshold.
			this.handleMove(event);
			return true;
			
		default:
			break;
		}
		
		return false;
	}

	/**
	 * True while any move, rotation or scale differs from identity.
	 */
	public boolean hasTransform() {
		return deltaX != 0 || deltaY != 0 || rotation!=0 || scale!=1;
	}

}
