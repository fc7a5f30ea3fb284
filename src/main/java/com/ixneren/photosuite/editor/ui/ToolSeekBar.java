/*
 * Draws a horizontal slider (track, filled progress line, optional center tick, and a thumb with a
 * press halo) and turns touches into an integer progress from 0 to max. onSizeChanged sets the
 * orientation and the track ends in pixels. The touch handlers map the coordinate along the track
 * to progress, update state, invalidate and notify the OnSeekBarChangeListener. A tap far from the
 * thumb jumps in rounded steps, while dragging follows the finger. With stickyCenter, max/2 snaps
 * in near the track center. onDraw animates the halo over 150 ms after each press or release.
 */
package com.ixneren.photosuite.editor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Range2F;

/**
 * i.e. slider. Progress is between 0 and the provided "max".
 * The slider is horizontal when its width is at least its height;
 * only the horizontal form is drawn.
 */
public class ToolSeekBar extends View {
    static {
        new DecelerateInterpolator();
    }

    public interface OnSeekBarChangeListener{
        public void onStartTrackingTouch(ToolSeekBar toolSeekBar);
        public void onProgressChanged(ToolSeekBar toolSeekBar, int progress, boolean fromUser);
        public void onStopTrackingTouch(ToolSeekBar toolSeekBar);
    }

    private int activeColor = 0xffffffff;
    private int trackStart;
    private int trackEnd;
    /**
     * Pixel distance from the track center within which sticky-center snapping applies (24 dp).
     */
    private int stickyRadius;
    
    private boolean stickyCenter = false;
    private int max = 100;
    private int progress;
    
    private int thumbRadius;
    /**
     * Halo radius when fully pressed; it is also the track inset from each end, so the full halo
     * fits inside the view.
     */
    private int pressedRadius;
    
    /**
     * Time of the last press or release in ms; it stays nonzero while the 150 ms halo animation
     * runs, then onDraw clears it.
     */
    private long pressStartTime;
    
    
    private Paint trackPaint = new Paint();
    private Paint progressPaint = new Paint();
    private Paint centerPaint = new Paint();
    private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);;
    
    private boolean pressed = false;
    /**
     * Set in onSizeChanged; before the first layout it is false, and onDraw then draws nothing.
     */
    private boolean horizontal;

    /**
     * Last accepted touch coordinates; the move handler compares against them to skip moves under
     * 1 px.
     */
    private float touchX;
    private float touchY;
    
    private OnSeekBarChangeListener listener;
    
    

    public ToolSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        stickyRadius = (int)UnitsHelper.dpToPx(context, 24.0f);
        thumbRadius = (int)UnitsHelper.dpToPx(context, 8.0f);
        pressedRadius = (int)UnitsHelper.dpToPx(context, 16.0f);
        
        trackPaint.setColor(0x60000000);   //translucent black for the track
        trackPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 1.0f));
        
        progressPaint.setColor(activeColor);
        progressPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 3.0f));

        centerPaint.setColor(activeColor);
        centerPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 1.5f));

        thumbPaint.setColor(activeColor);
        thumbPaint.setStyle(Paint.Style.FILL);
        
        pressedPaint.setColor(0x30000000);
        pressedPaint.setStyle(Paint.Style.FILL);
    }
    
    private int getCurrentProgress() {
        // Remaps the touch coordinate from trackStart..trackEnd onto 0..max, truncates, then
        // clamps. Example: with a track from 32 to 432 px and max 100, a touch at 232 gives 50,
        // and touches past either end clamp to 0 or max. In the vertical form trackStart is the
        // bottom.
        return Range2F.clampInt((int) Range2F.remap(trackStart, trackEnd, horizontal?touchX:touchY, 0, max), 0, max);
    }
    public int getProgress() {
        return progress;
    }
    public float getTouchX() {
        return touchX;
    }
    public float getTouchY() {
        return touchY;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int w = getWidth();
        int h = getHeight();
        
        // Center line across the thin dimension; the track and thumb sit on it.
        int c = horizontal?h/2:w/2;
        
        //track 
        if (horizontal) {
            canvas.drawLine(trackStart, c, trackEnd, c, trackPaint);
        }
        
        //center if sticky
        if (stickyCenter && horizontal) {
            float width = thumbRadius;
            // The tick grows by half when progress sits exactly on the center value.
            if (progress == max/2) {
                width *= 1.5f;
            }
            canvas.drawLine(w/2, c-width, w/2, c+width, centerPaint);
        }
        
        //thumb
        float x = Range2F.remap(0, max, progress, trackStart, trackEnd);
        
        float pressedIndicatorRadius = -1;
        float current = 0;

        // Within 150 ms of a press or release, this invalidates every frame and grows or shrinks
        // the halo between thumbRadius and pressedRadius by elapsed time. After that, the halo is
        // full size while pressed and hidden otherwise.
        if (pressStartTime > 0) {
            int elapsed = (int)(System.currentTimeMillis() - pressStartTime);
            if (elapsed >= 150) {
                pressStartTime = 0;
            } else {
                //keep animating until the press animation is over
                invalidate();
                current = elapsed;
            }
        }

        if (current > 0) {
            if (pressed) {
                pressedIndicatorRadius = Range2F.remap(0, 150, current, thumbRadius, pressedRadius);
            } else {
                pressedIndicatorRadius = Range2F.remap(0, 150, current, pressedRadius, thumbRadius);
            }
        } else {
            if (pressed) {
                pressedIndicatorRadius = pressedRadius;
            }
        }
        // The halo is drawn only when it is bigger than the thumb, which would otherwise cover it.
        if (pressedIndicatorRadius > thumbRadius && horizontal) {
            canvas.drawCircle(x, c, pressedIndicatorRadius, pressedPaint);
        }
        
        //done before the thumb to be on bottom
        if (progress > 0 && horizontal) {
            canvas.drawLine(trackStart, c, x, c, progressPaint);
        }
        
        if (horizontal) {
            canvas.drawCircle(x, c, thumbRadius, thumbPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // A square view counts as horizontal.
        horizontal = w >= h;
        
        if (horizontal) {
            trackStart = pressedRadius;
            trackEnd = w-trackStart;
        } else {
            // The vertical form runs bottom to top: trackStart lies near the bottom edge and
            // trackEnd near the top.
            trackEnd = pressedRadius;
            trackStart = h-trackEnd;
        }
        
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean handled = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                handled = true;
                touchX = event.getX();
                touchY = event.getY();
                pressed = true;

                pressStartTime = System.currentTimeMillis();
                invalidate();
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }

                int currentProgress = getCurrentProgress();
                
                // The gap between old and new progress, scaled to the full view width in pixels. A
                // jump happens only when it exceeds pressedRadius, so a tap on or near the thumb
                // grabs it without moving it.
                float remappedX = (float)Math.abs(progress-currentProgress) / max * getWidth();
                
                if (currentProgress != progress && remappedX > pressedRadius) {
                    // Tap jumps snap to steps of max/20, at least 1. With max 100 the step is 5, so
                    // 47 becomes 45.
                    int diff = Math.max(1, max/20);
                    currentProgress = Math.round((float)currentProgress / diff) * diff;
                    // Sticky center overrides the rounding when the tap lands within stickyRadius
                    // of the track center.
                    if (stickyCenter) {
                        int centerX = (trackStart+ trackEnd)/2;
                        if (Math.abs((horizontal?touchX:touchY)-centerX) < stickyRadius) {
                            currentProgress = max/2;
                        }
                    }
                    progress = currentProgress;
                    invalidate();
                    
                    if (listener != null) {
                        listener.onProgressChanged(this, currentProgress, true);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                handled = true;
                pressed = false;
                // Release also restarts the halo timer, so onDraw shrinks the halo over 150 ms.
                pressStartTime = System.currentTimeMillis();
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_MOVE:

                float touch = horizontal?touchX:touchY;
                // Moves under 1 px along the track axis are skipped without updating touchX/Y, so
                // slow drift adds up until it passes 1 px.
                if (Math.abs((horizontal?event.getX():event.getY()) - touch) < 1) {
                    //skip if move delta < 1px
                    return true;
                }
                this.touchX = event.getX();
                this.touchY = event.getY();

                int currentProgress = -1;
                // Holds at max/2 only when the finger is within stickyRadius of center, moving
                // away from center compared with the last touch, and progress is already within 5%
                // of max from the middle. Example with max 100: at progress 48 it becomes 50, but
                // at 40 it follows the finger.
                if (stickyCenter) {
                    int centerX = (trackStart+ trackEnd)/2;
                    float e = horizontal? touchX : touchY;
                    float diff = e - centerX;
                    if (Math.abs(diff) < stickyRadius) {
                        if (Math.abs(diff) > Math.abs(touch - centerX)) {
                            if (Math.abs(progress - max/2) <= max*0.05f) {
                                currentProgress = max/2;
                            }
                        }
                    }
                }
                if (currentProgress < 0) {
                    currentProgress = getCurrentProgress();
                }
                if (currentProgress != progress) {
                    progress = currentProgress;
                    invalidate();

                    if (listener != null) {
                        listener.onProgressChanged(this, currentProgress, true);
                    }
                }
                handled=true;
        }
        return handled;
    }

    public void setMax(int max) {
        this.max = max;
        // Existing progress is clamped into the new range, without a listener call.
        this.progress = Range2F.clampInt(this.progress, 0, max);
        invalidate();
        
    }
    
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }
    
    public void setProgress(int progress) {
        // Notifies the listener with fromUser false, which separates code-set values from touches.
        this.progress = Range2F.clampInt(progress, 0, max);
        invalidate();

        if (listener != null) {
            listener.onProgressChanged(this, progress, false);
        }
    }
    
    /**
     * Takes effect on the next touch or draw; no redraw is requested here.
     */
    public void setStickyCenter(boolean sticky) {
        stickyCenter = sticky;
    }

}
