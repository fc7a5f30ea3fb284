/*
 * Turns raw MotionEvents into drag, two-finger drag and pinch-scale gestures, reported through
 * OnGestureListener. onTouchEvent tracks a primary pointer and an optional secondary pointer by id
 * and forwards moves to onMove. onMove runs a small state machine (none, drag, two-finger drag,
 * scale) and fires the begin, step and end callbacks. While one finger is down the listener may
 * claim events through onInterceptTouch. When a second finger lands, the listener gets a synthetic
 * cancel and interception stops until the next up or cancel. finishGesture closes any open gesture
 * before a pointer change or a state switch.
 */
package com.ixneren.photosuite.editor.ui;

import android.content.Context;
import android.view.MotionEvent;

import com.ixneren.common.math.Line2F;
import com.ixneren.common.math.MathF;

/**
 * replacement for the default GestureDetector. Handles down-drag-scale-rotate
 * gestures.
 */
public class GestureDetector {
    
    public interface OnGestureListener {
        boolean onInterceptTouch(GestureDetector sourceDetector, MotionEvent e);
        void onGestureBegin(GestureDetector sourceDetector, float startX, float startY);
        void onDrag(GestureDetector sourceDetector, float dx, float dy);
        void onDragEnd(GestureDetector gestureDetector);
        void onScaleBegin(GestureDetector sourceDetector);
        void onScale(GestureDetector sourceDetector, float scale, float focusX, float focusY, float angle);
        void onScaleEnd(GestureDetector sourceDetector);
    }

    /**
     * Movement threshold in pixels, 12 dp scaled by density, so it is about the same physical
     * distance on any screen. A drag starts only after dx or dy reaches it.
     */
    private float slop;
    /**
     * Change in finger distance needed to start a scale, twice slop; for example 48 px at density
     * 2.
     */
    private float spanSlop;
    
    private int state; //0-none, 1-drag, 2-two finger drag, 3-scale
    /**
     * These hold pointer ids, not indexes, and -1 means no pointer; indexes are looked up per
     * event because they can change between events.
     */
    private int primaryPointerId = -1;
    private int secondaryPointerId = -1;
    
    private float currentX;
    private float currentY;
    private float secondX;
    private float secondY; 
    /**
     * Positions at the last event that produced a callback. onMove measures dx, dy, span and angle
     * against these, so small moves add up until a threshold is crossed.
     */
    private float prevX;
    private float prevY;
    private float prevSecondX;
    private float prevSecondY;
    /**
     * Finger distance when the current two-finger drag or scale began; two-finger drag compares
     * against it to decide when to switch to scale.
     */
    private float lastSpan;
    
    /**
     * Rotation threshold in degrees. angleEnabled is false and nothing in the class sets it, so
     * getRotationAngle returns 0 and rotation alone never starts a scale.
     */
    private float angleThreshold = 2;
    private boolean angleEnabled = false;
    
    private OnGestureListener listener;

    /**
     * True while the listener may intercept single-finger events; cleared when a second finger
     * lands and set again on the next up or cancel.
     */
    private boolean touchActive = true;
    
    /**
     * Constructor. 
     * @param context Context to pull values out of
     * @param listener Listener for when the gestures occur
     */
    public GestureDetector(Context context, OnGestureListener listener) {
        state = 0;
        this.listener = listener;
        
        final float density = context.getResources().getDisplayMetrics().density;
        // 12 dp in pixels: at density 2.0, slop is 24 px and spanSlop is 48 px.
        slop = 12 * density;
        spanSlop = slop * 2.0f;
    }
    
    /**
     * process a touch event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // For ACTION_DOWN the pointer index bits are 0, so this reads the id of the first
                // pointer.
                primaryPointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                secondaryPointerId = -1;
                
                int primaryPointerIndex = event.findPointerIndex(primaryPointerId);
                if (primaryPointerIndex > -1) {
                    prevX = event.getX(primaryPointerIndex);
                    prevY = event.getY(primaryPointerIndex);
                }
                
                touchActive = true;
                // The down is always offered to the listener, but its return value is ignored and
                // the detector tracks the pointer regardless.
                listener.onInterceptTouch(this, event);
                return true;
            }
                
            case MotionEvent.ACTION_MOVE: {
                // With one finger and interception active, a true return consumes the move and no
                // drag tracking runs. prev stays where it was, so a later drag measures from
                // there.
                if (touchActive && secondaryPointerId == -1 && listener.onInterceptTouch(this, event)) {
                    return true;
                }

                onMove(event);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Ends any open gesture before passing the up to the listener, then re-enables
                // interception for the next touch.
                finishGesture();
                if (touchActive) {
                    listener.onInterceptTouch(this, event);
                }

                touchActive = true;
                return true;
            }
                
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Only the second finger matters; a third or later finger is ignored while a
                // secondary pointer is held.
                if (secondaryPointerId < 0) {
                    finishGesture();

                    //bypass the drag handling that we might be in
                    MotionEvent e = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_CANCEL, currentX, currentY, 0);
                    listener.onInterceptTouch(this, e);
                    e.recycle();
                    touchActive = false;
                    
                    secondaryPointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    
                    int secondaryPointerIndex = event.findPointerIndex(secondaryPointerId);
                    if (secondaryPointerIndex > -1) {
                        prevSecondX = event.getX(secondaryPointerIndex);
                        prevSecondY = event.getY(secondaryPointerIndex);
                    }

                    // Runs the state machine at once with both pointers known; the state was just
                    // reset, so this can only start a new two-finger gesture.
                    onMove(event);
                }
                return true;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                
                // Lifting the secondary drops back to one finger; lifting the primary promotes the
                // secondary to primary and carries over its previous position.
                final int id = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                boolean changed = false;
                if (id == secondaryPointerId) {
                    secondaryPointerId = -1;
                    changed = true;
                } else {
                    if (id == primaryPointerId) {
                        primaryPointerId = secondaryPointerId;
                        prevX = prevSecondX;
                        prevY = prevSecondY;
                        secondaryPointerId = -1;
                        changed = true;
                    }
                }
                
                //if pointer we were using has changed
                if (changed) {
                    // Any open gesture ends first, so the next move must cross the slop again to
                    // start a new one with the remaining finger.
                    finishGesture();
                    //reset prev so that the jump doesn't get interpreted as a bunch of movement
                    int moveIndex = event.findPointerIndex(primaryPointerId);
                    if (moveIndex > -1) {
                        prevX = event.getX(moveIndex);
                        prevY = event.getY(moveIndex);
                    }
                    onMove(event); //so that we can keep going with what the other pointer is doing
                }
                return true;
            }
            

        }
        
        return false;
    }

    
    private void onMove(MotionEvent event) {
        // No primary pointer means no tracked touch, as after the primary lifts with no secondary
        // to promote.
        if (primaryPointerId < 0) {
            return;
        }

        boolean changed = false;
        
        // With one pointer, getX() without an index reads pointer 0.
        if (event.getPointerCount() <= 1) {
            currentX = event.getX();
            currentY = event.getY();
        } else {
            int moveIndex = event.findPointerIndex(primaryPointerId);
            if (moveIndex > -1) {
                currentX = event.getX(moveIndex);
                currentY = event.getY(moveIndex);
            }
        }
        
        //get 2nd pointer coordinates
        if (secondaryPointerId >= 0) {
            int secondaryIndex = event.findPointerIndex(secondaryPointerId);
            if (secondaryIndex > -1) {
                secondX = event.getX(secondaryIndex);
                secondY = event.getY(secondaryIndex);
            }
        }
        
        //movement since the last handled position
        float dx = currentX - prevX;
        float dy = currentY - prevY;
        
        //no gesture in progress yet
        if (state == 0) {
            if (secondaryPointerId < 0) {   //single pointer: only drag
                // Single finger: a drag starts once either axis moves at least slop from prev.
                if (MathF.abs(dx) >= slop || MathF.abs(dy) >= slop) {
                    state = 1;
                    listener.onGestureBegin(this, currentX, currentY);
                    changed = true;
                }
            } else {    //two pointers: scale or two finger drag
                // Two fingers: a span change over spanSlop (or an angle over the threshold) starts
                // a scale; otherwise, a move of at least slop with a span change under slop starts
                // a two-finger drag. Example at density 2: fingers spreading 50 px start a scale;
                // both moving 30 px together with the span changing 5 px start a drag.
                float prevSpan = Line2F.distance(prevX, prevY, prevSecondX, prevSecondY);
                float span = Line2F.distance(currentX, currentY, secondX, secondY);
                float angle = getRotationAngle();

                if (MathF.abs(span - prevSpan) > spanSlop || MathF.abs(angle) > angleThreshold) {
                    state = 3;
                    listener.onScaleBegin(this);
                    changed = true;
                    lastSpan = span;
                } else if ((MathF.abs(dx) >= slop || MathF.abs(dy) >= slop) && MathF.abs(span-prevSpan) < slop && MathF.abs(angle) < angleThreshold) {
                    state = 2;
                    listener.onGestureBegin(this, currentX, currentY);
                    changed = true;
                    lastSpan = span;
                }
            }
            
        } else {
            if (state == 1) {
                // Drag steps report dx and dy since the previous callback, because prev is updated
                // whenever changed is set.
                listener.onDrag(this, dx, dy);
                changed = true;
            } else {
                if (state == 2) {
                    listener.onDrag(this, dx, dy);
                    changed = true;

                    //switch from drag to scale once the span or angle changes enough
                    float span = Line2F.distance(currentX, currentY, secondX, secondY);
                    float angle = getRotationAngle();
                    if (MathF.abs(span - lastSpan) > spanSlop || MathF.abs(angle) > angleThreshold) {
                        finishGesture();
                        state = 3;
                        listener.onScaleBegin(this);
                        changed = true;
                        lastSpan = span;
                    }
                    
                } else {
                    if (state == 3) {
                        float prevSpan = Line2F.distance(prevX, prevY, prevSecondX, prevSecondY);
                        float span = Line2F.distance(currentX, currentY, secondX, secondY);
                        // Scale is relative to the previous callback, not to the gesture start;
                        // for example, span 220 after 200 gives 1.1. The listener must multiply
                        // the steps to get the total.
                        float scale = span / prevSpan;
                        float angle = getRotationAngle();
                        
                        //if no longer perceptibly scaling, go back to drag
                        if (scale > 0.995f && scale < 1.015f && angle > -1.0f && angle < 1.0f) {
                            if ((MathF.abs(dx) >= slop || MathF.abs(dy) >= slop) && MathF.abs(span-prevSpan) < slop && MathF.abs(angle) < angleThreshold) {
                                finishGesture();
                                state = 2;
                                listener.onGestureBegin(this, currentX, currentY);
                                changed = true;
                                lastSpan = span;
                            }
                        } else {
                            // The focus is the midpoint of the two fingers' current positions.
                            float focusX = (currentX + secondX) / 2.0f;
                            float focusY = (currentY + secondY) / 2.0f;
                            listener.onScale(this, scale, focusX, focusY, angle);
                            changed = true;
                        }
                    }
                }
            }
        }
        
        // prev moves only when a callback fired, so sub-threshold movement is measured again from
        // the same point on the next event.
        if (changed) {
            prevX = currentX;
            prevY = currentY;
            prevSecondX = secondX;
            prevSecondY = secondY;
        }
    }
    
    /**
     * Get the rotation angle difference between the touch points
     * @return the clean angle of rotation.
     */
    private float getRotationAngle() {
        float rotation = 0.0f;
        // Always 0 here, since angleEnabled is never set true in this class; the branch below runs
        // only when it is.
        if (angleEnabled) {
            rotation = MathF.toDegrees(Line2F.angle(prevX, prevY, prevSecondX, prevSecondY) - Line2F.angle(currentX, currentY, secondX, secondY));

            rotation = rotation % 360;
            if (rotation <= -180) {
                rotation += 180;
            } else {
                if (rotation > 180) {
                    rotation -= 360;
                }
            }
        }
        return rotation;
    }
    
    /**
     * Sends the end callback that matches the open state (drag end for 1 and 2, scale end for 3),
     * then resets to 0; in state 0 it sends nothing.
     */
    private void finishGesture() {
        if (state == 1) {
            listener.onDragEnd(this);
        }
        else if (state ==2) {
            listener.onDragEnd(this);
        }
        else if (state == 3) {
            listener.onScaleEnd(this);
        }

        state = 0;
    }
}
