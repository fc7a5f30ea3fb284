/*
 * A touch-driven View that shows a selected span between two vertical handles over a horizontal
 * track, shades the track outside that span, and can draw a separate position marker. Each handle
 * position is kept twice: as a progress value in 0..maxProgress and as a cached pixel x. setRange,
 * onSizeChanged and every accepted drag recompute the pixel x from the progress value. A gesture
 * runs in three steps: ACTION_DOWN picks FROM, TO or RANGE through chooseChangeMode, ACTION_MOVE
 * applies the drag in that mode, and ACTION_UP or ACTION_CANCEL reports the end and clears the
 * mode.
 */
package com.ixneren.common.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.Colors;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Range2F;

public class RangeBar extends View {
    /**
     * fromUser is false when setRange sends a change and true when a drag does. Tracking start and
     * stop are sent once per gesture, under the mode that chooseChangeMode picked.
     */
    public interface OnRangeBarChangeListener {

        void onFromChanged(RangeBar seekBar, int from, boolean fromUser);
        void onToChanged(RangeBar seekBar, int to, boolean fromUser);
        void onRangeChanged(RangeBar seekBar, int from, int to, boolean fromUser);
        void onFromTrackingStarted(RangeBar seekBar);
        void onFromTrackingStopped(RangeBar seekBar);
        void onToTrackingStarted(RangeBar seekBar);
        void onToTrackingStopped(RangeBar seekBar);
        void onRangeTrackingStarted(RangeBar seekBar);
        void onRangeTrackingStopped(RangeBar seekBar);
    }

    private enum ChangeMode {
        FROM,
        TO,
        RANGE
    }


    private int maxProgress;
    private int progressFrom;
    private int progressTo;
    
    /**
     * When false, every gesture drags the whole span, and the handles cannot be moved one at a
     * time.
     */
    private boolean rangeChangeAllowed = false;
    /**
     * These span limits are checked only while a single handle is dragged, and -1 turns a limit
     * off. setRange and whole-span drags ignore them.
     */
    private int maxProgressRange = -1;
    private int minProgressRange = -1;

    /**
     * onDraw and hit testing read only these pixel values, so they must be refreshed whenever
     * progress, maxProgress or the track bounds change.
     */
    private float fromX;
    private float toX;

    /**
     * Given in pixels. It is also the hit radius around a handle and the horizontal inset of the
     * track on each side.
     */
    private int handleSize;
    private int trackStart;
    private int trackEnd;
    private int bottomPadding;
    private float progressPerPixel;

    private Path path = new Path();
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint shadePaint = new Paint();
    
    private int currentPosition = -1;

    
    private ChangeMode changeMode = null;
    /**
     * In RANGE mode this can lag the finger by the part of a progress step that has not yet been
     * applied.
     */
    private float touchX;
    /**
     * The gap between the grabbed handle and the finger at ACTION_DOWN. It is subtracted later so
     * the handle keeps that gap and does not jump under the finger.
     */
    private float touchOffset;
    private OnRangeBarChangeListener listener;
    
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * Sizes are given in dp and converted to pixels here, before layout. The selected paint has a
     * wider stroke and the pressed shade of the primary color.
     */
    private void initPaints(Context context) {
        bottomPadding = (int)UnitsHelper.dpToPx(context, 24.0f);
        handleSize = (int)UnitsHelper.dpToPx(context, 12.0f);
        barPaint.setColor(Colors.getPrimaryColor(context));
        barPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 2.0f));
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectedPaint.setColor(Colors.getPressedColor(Colors.getPrimaryColor(context)));

        selectedPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 4.0f));
        selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadePaint.setColor(0x60000000);
        shadePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The mode is RANGE unless single-handle changes are allowed and the touch is within
     * handleSize of the nearer handle; equal distances go to TO. Example: with fromX 100, toX 300
     * and handleSize 30, touchX 110 gives FROM with offset 10. touchX 200 is equally far from both
     * handles, is tested against TO at distance 100, and stays RANGE.
     */
    private void chooseChangeMode() {
        changeMode = ChangeMode.RANGE;
        if (rangeChangeAllowed) {
            if (Math.abs(touchX - fromX) < Math.abs(touchX - toX)) {
                if (Math.abs(touchX - fromX) < handleSize) {
                    changeMode = ChangeMode.FROM;
                    touchOffset = touchX - fromX;
                }
            } else {
                if (Math.abs(touchX - toX) < handleSize) {
                    changeMode = ChangeMode.TO;
                    touchOffset = touchX - toX;
                }
            }
        }
    }

    /**
     * Maps the handle position (finger minus touchOffset) from the track span back to
     * 0..maxProgress. It then clamps the result, so a drag past either end of the track pins the
     * value at 0 or maxProgress.
     */
    private int getCurrentProgress() {
        int progressO = (int)Range2F.remap(trackStart, trackEnd, touchX - touchOffset, 0, maxProgress);
        return Range2F.clampInt(progressO, 0, maxProgress);
    }

    private float progressToX(int progress) {
        return Range2F.remap(0, maxProgress, progress, trackStart, trackEnd);
    }

    /**
     * Pixel positions depend on the track bounds, so values set before the first onSizeChanged are
     * recomputed there. Per-handle callbacks are sent only when single-handle changes are allowed.
     */
    public void setRange(int max, int from, int to) {
        Log.mustBeTrueWithMessage(to <= max, "To: " + to + ", Max: " + max);
        Log.mustBeTrueWithMessage(from <= to, "From: " + from + ", To: " + to);
        
        maxProgress = max;
        progressPerPixel = (float)maxProgress / (float)(trackEnd - trackStart);
        progressFrom = Range2F.clampInt(from, 0, max);
        progressTo = Range2F.clampInt(to, 0, max);

        fromX = progressToX(progressFrom);
        toX = progressToX(progressTo);

        invalidate();

        if (listener != null) {
            listener.onRangeChanged(this, from, to, false);
            if (rangeChangeAllowed) {
                listener.onFromChanged(this, from, false);
                listener.onToChanged(this, to, false);
            }
        }
    }

    public int getProgressFrom() {
        return progressFrom;
    }

    public int getProgressTo() {
        return progressTo;
    }


    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // The y where the bottom strip starts. Shading stops here, and the handle tabs and the
        // joining line sit below it.
        int topBottom = height - bottomPadding;


        canvas.drawRect(trackStart, 0, fromX, topBottom, shadePaint);
        canvas.drawRect(toX, 0, trackEnd, topBottom, shadePaint);

        // Each handle is a full-height line plus a tab in the bottom strip that slopes from
        // topBottom down to topBottom + handleSize. The from tab points left and the to tab points
        // right, which is why the track is inset by handleSize on both sides.
        path.reset();
        path.moveTo(fromX, 0);
        path.lineTo(fromX, height);
        path.lineTo(fromX - handleSize, height);
        path.lineTo(fromX - handleSize, topBottom + handleSize);
        path.lineTo(fromX, topBottom);
        Paint fromPaint = (changeMode == ChangeMode.FROM) ? selectedPaint : barPaint;
        canvas.drawPath(path, fromPaint);


        path.reset();
        path.moveTo(toX, 0);
        path.lineTo(toX, height);
        path.lineTo(toX  + handleSize, height);
        path.lineTo(toX  + handleSize, topBottom + handleSize);
        path.lineTo(toX, topBottom);
        Paint toPaint = (changeMode == ChangeMode.TO) ? selectedPaint : barPaint;
        canvas.drawPath(path, toPaint);

        canvas.drawLine(fromX, topBottom + handleSize, toX, topBottom + handleSize, barPaint);                
        
        // Two triangles meet at (x, 0) with their bases at y = -handleSize / 2, so the marker lies
        // above the view's top edge. handleSize / 2 is integer division.
        if (currentPosition >= 0 && currentPosition <= maxProgress) {
            float x = progressToX(currentPosition);
            path.reset();
            path.moveTo(x, 0);
            path.lineTo(x + handleSize / 2, 0 - handleSize / 2);
            path.lineTo(x + handleSize / 2, 0);
            path.lineTo(x - handleSize / 2, 0);
            path.lineTo(x - handleSize / 2, 0 - handleSize / 2);
            path.close();
            canvas.drawPath(path, barPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: width 500 and handleSize 36 give a track from 36 to 464, which is 428 px; with
        // maxProgress 100 that is about 0.234 progress per pixel.
        trackStart = handleSize;
        trackEnd = w - handleSize;
        progressPerPixel = (float)maxProgress / (float)(trackEnd - trackStart);

        fromX = progressToX(progressFrom);
        toX = progressToX(progressTo);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        
        switch (action) {
            // Returning true claims the gesture so that MOVE and UP follow. The redraw shows the
            // chosen handle in the selected paint.
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                chooseChangeMode();
                invalidate();
                
                if (listener != null) {
                    if (changeMode == ChangeMode.RANGE) {
                        listener.onRangeTrackingStarted(this);
                    } else if (changeMode == ChangeMode.FROM) {
                        listener.onFromTrackingStarted(this);
                    } else if (changeMode == ChangeMode.TO) {
                        listener.onToTrackingStarted(this);
                    }
                }
                return true;
                
            case MotionEvent.ACTION_MOVE:
                float oldTouchX = touchX;
                float newTouchX = event.getX();
                float dTouchX = newTouchX - oldTouchX;
                
                // Movements under one pixel are ignored and not consumed
                if (Math.abs(dTouchX) >= 1) {
                    touchX = newTouchX;
                    if (changeMode == ChangeMode.RANGE) {
                        // Truncated toward zero: at 0.333 progress per pixel a 2 px step gives 0,
                        // so touchX advances only by the pixels the applied progress covers.
                        int dProgress = (int)(dTouchX * progressPerPixel);
                        // Example: at 0.5 progress per pixel, a 5 px step gives dProgress 2 and
                        // moves touchX by 4 px, leaving 1 px for the next event.
                        touchX = (dProgress == 0) ? oldTouchX : oldTouchX + dProgress / progressPerPixel;
                        int pF = progressFrom + dProgress;
                        int pT = progressTo + dProgress;
                        // The span moves only if both ends stay within 0..maxProgress, so it keeps
                        // its width at the edges. touchX has already advanced even when the move
                        // is refused.
                        if (pF >= 0 && pF <= maxProgress && pT >= 0 && pT <= maxProgress) {
                            progressFrom = pF;
                            progressTo = pT;
                            fromX = progressToX(progressFrom);
                            toX = progressToX(progressTo);
                            
                            if (listener != null) {
                                listener.onRangeChanged(this, progressFrom, progressTo,true);
                            }
                        }
                        
                    } else if (changeMode == ChangeMode.FROM) {
                        int newFrom = getCurrentProgress();
                        
                        // from must stay strictly below to, so the handles never meet. Example:
                        // with to at 60 and minProgressRange 10, a new from of 50 is accepted and
                        // 55 is refused.
                        if ((newFrom != progressFrom) && (newFrom < progressTo)) {
                            
                            if (minProgressRange == -1 || (progressTo - newFrom >= minProgressRange)) {
                                if (maxProgressRange == -1 || (progressTo - newFrom <= maxProgressRange)) {

                                    progressFrom = newFrom;
                                    fromX = progressToX(progressFrom);                                    
                                    if (listener != null) {
                                        listener.onFromChanged(this, progressFrom, true);
                                    }                                   
                                    
                                }
                            }
                            
                        }

                    } else if (changeMode == ChangeMode.TO) {
                        int newTo = getCurrentProgress();
                        
                        // Mirrors the FROM case: to stays strictly above from, and the span limits
                        // are checked against the new to.
                        if ((newTo != progressTo) && (newTo > progressFrom)) {
                            
                            if (minProgressRange == -1 || (newTo - progressFrom >= minProgressRange)) {
                                if (maxProgressRange == -1 || (newTo - progressFrom <= maxProgressRange)) {

                                    progressTo = newTo;
                                    toX = progressToX(progressTo);
                                    if (listener != null) {
                                        listener.onToChanged(this, progressTo, true);
                                    }
                                    
                                }
                            }
                        }
                    }
                    
                    invalidate();                    
                }
                return true;
                
            // The redraw runs after changeMode is cleared below, so no handle stays highlighted.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                invalidate();
                
                if (listener != null) {
                    if (changeMode == ChangeMode.RANGE) {
                        listener.onRangeTrackingStopped(this);
                    } else if (changeMode == ChangeMode.FROM) {
                        listener.onFromTrackingStopped(this);
                    } else if (changeMode == ChangeMode.TO) {
                        listener.onToTrackingStopped(this);
                    }
                }
                
                changeMode = null;
                touchOffset = 0;
                return true;
                
            default:    
                return false;
            }
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
        invalidate();
    }
    
    public void setMaxProgressRange(int maxProgressRange) {
        this.maxProgressRange = maxProgressRange;
    }
    
    public void setMinProgressRange(int minProgressRange) {
        this.minProgressRange = minProgressRange;
    }
    
    public void setOnSeekBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is redrawn here. The flag takes effect at the next ACTION_DOWN and also decides
     * whether setRange sends per-handle callbacks.
     */
    public void setRangeChangeAllowed(boolean rangeChangeAllowed) {
        this.rangeChangeAllowed = rangeChangeAllowed;
    }
}
