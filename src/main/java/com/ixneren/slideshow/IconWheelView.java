/*
 * A custom Android view that draws a ring of icons as a dial, with the selected icon on the right
 * (0°) and the others spread clockwise and anticlockwise around the ring. onSizeChanged derives
 * the radii and slot count and pre-renders the background and highlight bitmaps. onDraw layers a
 * translucent overlay, the background, the icons and the highlight. onTouchEvent turns taps and
 * drags into moveSelection calls and starts a fling that eases the leftover angle back to zero.
 * openCustomTransition and closeCustomTransition start timed scale-and-move animations that onDraw
 * plays by re-invalidating each frame. onDraw and touch handling index options, so setOptions has
 * to run before the view draws.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Range2F;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.moviestyle.transition.CustomTransitions;

import java.util.ArrayList;
import java.util.List;

/**
 * A dial of icons (transitions or title styles) around an empty centre; the selected icon sits on
 * the right. Turned by dragging or by tapping an icon.
 */
public class IconWheelView extends View {
    private static final Interpolator spinInterpolator = new AccelerateDecelerateInterpolator();
    private static final Interpolator openInterpolator = new AccelerateDecelerateInterpolator();
    private static final Interpolator closeInterpolator = new DecelerateInterpolator();
    /**
     * Snapshot of selectedPosition taken on open (or on setSelectedPosition), compared by
     * hasSelectionChanged and closeCustomTransition.
     */
    private int previousPosition = 0;
    private int selectedPosition = 0;

    private enum TouchState {
        NONE, TOUCHING, DRAGGING
    }

    /**
     * NONE until a down outside the dead centre, TOUCHING until the finger moves past touchSlop,
     * then DRAGGING until up or cancel.
     */
    private TouchState touchState = TouchState.NONE;
    /**
     * Reference point for the drag angle; it is reset on entering DRAGGING and after each step, so
     * dragAngle measures only the motion not yet turned into a selection change.
     */
    private float touchDownX;
    private float touchDownY;
    private float touchSlop;

    private long flingStartTime = 0;
    /**
     * Degrees the wheel is offset when a fling starts; onDraw eases it to 0 over flingDuration
     * milliseconds.
     */
    private float flingAngle;
    private int flingDuration = 0;

    /**
     * Current unconsumed drag rotation in degrees; while DRAGGING it replaces the fling angle in
     * onDraw.
     */
    private float dragAngle;

    private Bitmap bgBitmap;
    private Bitmap highlightBitmap;
    private Matrix bitmapMatrix = new Matrix();
    private Paint overlayPaint = new Paint();
    private Paint optionPaint = new Paint();

    /**
     * Number of icon slots around the full circle, always even, and set by onSizeChanged; it can
     * exceed or fall short of options.size(), since positions wrap.
     */
    private int optionCount;
    private int outerRadius;
    private int innerRadius;
    private float anglePerOption;
    private int iconSize;

    /**
     * A non-zero value means the animation is running; onDraw zeroes it when the time runs out.
     */
    private long openStartTime;
    private long closeStartTime;
    private float startX;
    private float startY;
    /**
     * Start size as a fraction of the full dial: the caller's value divided by outerRadius.
     */
    private float startScale;

    public enum SelectMethod {
        DRAG, TAP
    }

    public interface OnChangeListener {
        /**
         * isDragEnd is true when the choice is final: a tapped icon, or the end of a drag.
         */
        void onSelectionChanged(int position, boolean isDragEnd, SelectMethod method);
        void onTouchStarted();
        /**
         * A tap in the empty centre.
         */
        void onCloseOptions();
    }

    private static class OptionItem {
        private int resId;
        private Bitmap bitmap;

        public OptionItem(int resId) {
            this.resId = resId;

        }
    }

    private List<OptionItem> options;
    private OnChangeListener onChangeListener;
    private Bitmap emptyCircleBitmap;

    public IconWheelView(Context context) {
        super(context);
        init(context);
    }

    public IconWheelView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public IconWheelView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context);
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Replaces all items, so any icon bitmaps cached on the old items are dropped and reloaded
     * lazily.
     */
    public void setOptions(int[] resIds) {
        options = new ArrayList<OptionItem>();
        for (int resId : resIds) {
            options.add(new OptionItem(resId));
        }
        selectedPosition = 0;
        invalidate();
    }

    public void setSelectedPosition(int selectedPosition) {
        Log.mustBeTrue(selectedPosition >= 0 && selectedPosition < options.size());
        this.selectedPosition = selectedPosition;
        // Also resets the snapshot, so hasSelectionChanged reports false until the user moves the
        // wheel.
        this.previousPosition = this.selectedPosition;
        invalidate();
    }

    public void openCustomTransition(float startX, float startY, float startScale) {
        AnalyticsFactory.getAnalytics().trackUserEvent("customTransitionOpen");

        previousPosition = selectedPosition;
        openStartTime = System.currentTimeMillis();
        closeStartTime = 0;

        this.startX = startX;
        this.startY = startY;
        // Dividing by outerRadius means the caller passes a radius in pixels; for example 45 with
        // outerRadius 180 starts the dial at 0.25 scale, 90 px across.
        this.startScale = startScale / outerRadius;

        invalidate();
    }

    public void closeCustomTransition(float startX, float startY, float startScale) {
        // Logs a selection event only if the user changed the choice since opening; the name is
        // looked up by the selected position.
        if (selectedPosition != previousPosition) {
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("customTransitionSelect",
                       CustomTransitions.getInstance().getAt(selectedPosition).getName());
        }

        closeStartTime = System.currentTimeMillis();
        openStartTime = 0;

        this.startX = startX;
        this.startY = startY;
        this.startScale = startScale / outerRadius;

        invalidate();
    }

    boolean hasSelectionChanged() {
        return selectedPosition != previousPosition;
    }

    private void moveSelection(int position, boolean isDragEnd, SelectMethod method) {
        // Wraps any integer into range: with 5 options, -1 % 5 is -1 in Java, and adding 5 gives
        // 4.
        int newSelectedPosition = (position % options.size());
        if (newSelectedPosition < 0) {
            newSelectedPosition += options.size();
        }

        boolean positionChanged = (newSelectedPosition != selectedPosition);

        if (positionChanged) {
            selectedPosition = newSelectedPosition;
            invalidate();
        }

        // The listener runs on every call, even when the position did not change, e.g. at the end
        // of a drag.
        if (null != onChangeListener) {
            onChangeListener.onSelectionChanged(selectedPosition, isDragEnd, method);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    private void init(Context context) {
        iconSize = (int) UnitsHelper.dpToPx(context, 36);
        touchSlop = UnitsHelper.dpToPx(context, 4);
    }

    int getInnerCircleRadius() {
        // Sits 4 dp inside the icon ring, so the empty circle does not touch the icons.
        return innerRadius - (int) UnitsHelper.dpToPx(getContext(), 4);
    }

    int getOuterCircleRadius() {
        return outerRadius;
    }

    /**
     * The empty centre of the dial, as a bitmap of the inner circle's size.
     */
    Bitmap getEmptyCircleBitmap() {
        return emptyCircleBitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example at 1 px per dp, a 400×400 view and 20 px padding: outerRadius is max(180, 160) =
        // 180, innerRadius is 124, the mid radius is (124+180)/2 = 152 by integer division,
        // 2π·152/48 ≈ 19.9 gives 19, rounded down to 18 slots, and anglePerOption is 20°.
        final int padding = getResources().getDimensionPixelSize(R.dimen.select_transition_padding);

        final int size = Math.min(w, h);
        outerRadius = (size / 2) - padding;
        // Keeps the dial at least 40% of the smaller side even when the padding is large.
        outerRadius = (int) MathF.maxFloat(outerRadius, size * 0.4f);
        innerRadius = outerRadius - (int) UnitsHelper.dpToPx(getContext(), 56);

        int internalPadding = outerRadius - innerRadius;

        float iconWidth = UnitsHelper.dpToPx(getContext(), 48);
        // Fits one 48 dp icon per slot along the circumference at the ring's middle radius.
        optionCount = (int) (Math.PI * 2 * ((innerRadius + outerRadius) / 2) / iconWidth);

        // round down to an even number of options
        optionCount = (optionCount / 2) * 2;

        anglePerOption = 360.0f / optionCount;

        final int imageSize = outerRadius * 2;
        bgBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        highlightBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);

        Canvas bitmapCanvas = new Canvas(bgBitmap);
        Canvas highlightCanvas = new Canvas(highlightBitmap);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(0xFF6D89B8);
        bitmapCanvas.drawCircle(outerRadius, outerRadius, outerRadius, bgPaint);

        RectF centerRect = new RectF(0, 0, imageSize, imageSize);
        bgPaint.setColor(0xFF0F3F8F);
        // Darker wedge one slot wide centred on 0°, marking the selected slot on the right.
        bitmapCanvas.drawArc(centerRect, -anglePerOption / 2, anglePerOption, true, bgPaint);

        bgPaint.setColor(0xFF58739F);
        // The highlight bitmap gets a wedge centred on 180°, bordered by the two faint lines drawn
        // next, at ±half a slot around the left horizontal.
        highlightCanvas.drawArc(centerRect, 180 - anglePerOption / 2, anglePerOption, true, bgPaint);

        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(0x30000000);
        bgPaint.setStrokeWidth(UnitsHelper.dpToPx(getContext(), 1));
        double a = Math.toRadians(anglePerOption / 2);
        float dx = (float) (outerRadius * Math.cos(a));
        float dy = (float) (outerRadius * Math.sin(a));
        highlightCanvas.drawLine(outerRadius, outerRadius, outerRadius - dx, outerRadius - dy, bgPaint);
        highlightCanvas.drawLine(outerRadius, outerRadius, outerRadius - dx, outerRadius + dy, bgPaint);

        bgPaint.setColor(0xFFF0F0F0);
        bgPaint.setStyle(Paint.Style.FILL);
        // Covers the inner disc in the overlay colour, so the icons show only in the band between
        // innerRadius and outerRadius.
        highlightCanvas.drawCircle(outerRadius, outerRadius, innerRadius, bgPaint);

        RectF cutRect = new RectF(internalPadding, internalPadding, imageSize - internalPadding, imageSize - internalPadding);
        float angle = anglePerOption / 2;
        highlightCanvas.drawArc(cutRect, angle, 360 - anglePerOption, false, bgPaint);

        // The guard keeps the bitmap at least 2×2 px, since Bitmap.createBitmap rejects a zero
        // size, which would otherwise happen on a very small view.
        int emptyRadius = Math.max(1, getInnerCircleRadius());
        emptyCircleBitmap = Bitmap.createBitmap(emptyRadius * 2, emptyRadius * 2, Bitmap.Config.ARGB_8888);
        new Canvas(emptyCircleBitmap).drawCircle(emptyRadius, emptyRadius, emptyRadius, bgPaint);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        long now = System.currentTimeMillis();

        // Top-left corner that centres the square dial bitmaps in the view.
        final float bitmapLeft = (getWidth() - bgBitmap.getWidth()) * 0.5f;
        final float bitmapTop = (getHeight() - bgBitmap.getHeight()) * 0.5f;

        int dt;

        // Opening animation over 240 ms: the overlay fades in to alpha 192, and the dial grows
        // from startScale to 1 while its centre moves along an eased path from (startX, startY) to
        // the view centre. No icons are drawn, and the method returns early.
        if (openStartTime > 0) {
            dt = (int) (now - openStartTime);
            int animationMillis = 240;
            if (dt < animationMillis) {
                int alpha = (int) Range2F.remap(0, animationMillis, dt, 0, 192);
                overlayPaint.setColor(0xFFF0F0F0);
                overlayPaint.setAlpha(alpha);
                canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);

                float scale = Range2F.remap(0, animationMillis, dt, startScale, 1);
                bitmapMatrix.reset();
                // Moves the bitmap centre to the origin so the scale happens about the centre; the
                // final translate then places that centre at (x, y).
                bitmapMatrix.postTranslate(-bgBitmap.getWidth() / 2, -bgBitmap.getHeight() / 2);
                bitmapMatrix.postScale(scale, scale);
                float f = Range2F.remap(0, animationMillis, dt, 0, 1);
                f = openInterpolator.getInterpolation(f);
                float x = Range2F.remap(0, 1, f, startX, getWidth() / 2);
                float y = Range2F.remap(0, 1, f, startY, getHeight() / 2);
                bitmapMatrix.postTranslate(x, y);
                canvas.drawBitmap(bgBitmap, bitmapMatrix, null);
                canvas.drawBitmap(highlightBitmap, bitmapMatrix, null);

                // Requests the next frame; the animation advances only because each frame
                // invalidates again.
                invalidate();
                return;
            } else {
                openStartTime = 0;
            }
        }

        // Closing animation over 200 ms, the reverse of opening with a decelerating ease.
        if (closeStartTime > 0) {
            dt = (int) (now - closeStartTime);
            int animationMillis = 200;
            if (dt < animationMillis) {
                int alpha = (int) Range2F.remap(0, animationMillis, dt, 192, 0);
                overlayPaint.setColor(0xFFF0F0F0);
                overlayPaint.setAlpha(alpha);
                canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);

                float scale = Range2F.remap(0, animationMillis, dt, 1, startScale);
                bitmapMatrix.reset();
                bitmapMatrix.postTranslate(-bgBitmap.getWidth() / 2, -bgBitmap.getHeight() / 2);
                bitmapMatrix.postScale(scale, scale);
                float f = Range2F.remap(0, animationMillis, dt, 0, 1);
                f = closeInterpolator.getInterpolation(f);
                float x = Range2F.remap(0, 1, f, getWidth() / 2, startX);
                float y = Range2F.remap(0, 1, f, getHeight() / 2, startY);
                bitmapMatrix.postTranslate(x, y);

                // Goes from 510 to 1 and is clamped to 255, so the dial stays opaque for the first
                // 100 ms and then fades; at 150 ms the value is 510 − 0.75·509 ≈ 128.
                float a = Range2F.remap(0, animationMillis, dt, 255 * 2, 1);
                overlayPaint.setAlpha((int) MathF.minFloat(a, 255));

                canvas.drawBitmap(bgBitmap, bitmapMatrix, overlayPaint);
                canvas.drawBitmap(highlightBitmap, bitmapMatrix, overlayPaint);
                invalidate();
                return;
            } else {
                closeStartTime = 0;
            }
        }

        // paint background
        overlayPaint.setColor(0xFFF0F0F0);
        overlayPaint.setAlpha(192);
        canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);

        canvas.drawBitmap(bgBitmap, bitmapLeft, bitmapTop, null);

        // Icons are centred on the middle of the band between the two radii.
        float innerPos = (outerRadius + innerRadius) * 0.5f;

        // paint options
        // first paint the one in the middle
        float angle = 0;

        if (flingStartTime != 0) {
            dt = (int) (now - flingStartTime);
            // After flingDuration the angle stays 0 and invalidation stops, though flingStartTime
            // is left set.
            if (dt < flingDuration) {
                float f = dt / (float) flingDuration;
                f = spinInterpolator.getInterpolation(f);
                // Eased from flingAngle down to 0, so the wheel settles onto the selected slot.
                angle = Range2F.remap(0, 1, f, flingAngle, 0);
                invalidate();
            }
        }

        if (touchState == TouchState.DRAGGING) {
            angle = dragAngle;
        }

        drawOption(canvas, getOptionBitmap(options.get(selectedPosition)), angle, 255, innerPos);
        final float centerAngle = angle;

        // paint the ones on the left
        angle -= anglePerOption;
        // Left side stops a quarter slot short of −180°, so the two sides do not overlap at the
        // back.
        final float minAngle = -180.0f + anglePerOption / 4;
        int pos = selectedPosition;
        float alpha = 255;
        while (angle >= minAngle) {
            pos--;
            // Adding the size before the modulo wraps −1 to the last option.
            pos = (pos + options.size()) % options.size();
            drawOption(canvas, getOptionBitmap(options.get(pos)), angle, (int) alpha, innerPos);

            // Past −90° the spacing shrinks from a full slot to a tenth of one as the angle nears
            // −180°, and the icons fade from 255 to 64. For example, with 20° slots at −135°, a =
            // 45, the spacing is 11° and the next icon's alpha is 159. The alpha applies to the
            // icon drawn after this one.
            if (angle < -90) {
                float a = -angle - 90;
                float anglePadding = Range2F.remap(0, 90, a, anglePerOption, anglePerOption * 0.1f);
                angle -= anglePadding;
                alpha = (int) Range2F.remap(0, 90, a, 255, 64);
            } else {
                angle -= anglePerOption;
            }
        }

        // paint the ones on the right
        angle = centerAngle;
        angle += anglePerOption;
        final float maxAngle = 180.0f - anglePerOption / 4;
        pos = selectedPosition;
        alpha = 255;
        while (angle <= maxAngle) {
            pos++;
            pos = pos % options.size();
            drawOption(canvas, getOptionBitmap(options.get(pos)), angle, (int) alpha, innerPos);

            if (angle > 90) {
                float a = angle - 90;
                float anglePadding = Range2F.remap(0, 90, a, anglePerOption, anglePerOption * 0.1f);
                angle += anglePadding;
                alpha = (int) Range2F.remap(0, 90, a, 255, 64);
            } else {
                angle += anglePerOption;
            }
        }

        // paint highlight cut-out
        canvas.drawBitmap(highlightBitmap, bitmapLeft, bitmapTop, null);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        final int action = event.getActionMasked();
        final float x = event.getX();
        final float y = event.getY();
        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;
        final float tx = x - cx;
        final float ty = y - cy;
        final float rsq = tx * tx + ty * ty;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            if (null != onChangeListener) {
                onChangeListener.onTouchStarted();
            }
            // A down within half the inner radius of the centre counts as a tap on the empty
            // middle and asks the listener to close; anything farther out can start a tap or a
            // drag.
            if (rsq >= innerRadius * innerRadius * 0.25f) {
                touchState = TouchState.TOUCHING;
                touchDownX = x;
                touchDownY = y;
            } else if (null != onChangeListener) {
                onChangeListener.onCloseOptions();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A cancel while only TOUCHING does nothing; a cancel while DRAGGING still finishes
            // the drag below.
            if (touchState == TouchState.TOUCHING && action == MotionEvent.ACTION_UP) {
                // Taps count only inside the icon ring.
                if (rsq >= innerRadius * innerRadius && rsq <= outerRadius * outerRadius) {
                    float angle = (float) Math.toDegrees(Math.atan2(ty, tx));
                    int optionOffset;
                    if (angle <= 0) {
                        // The cast truncates toward zero, so adding or subtracting half a slot
                        // rounds to the nearest slot. With 20° slots, 25° gives 35/20 = 1.75,
                        // which is 1; −35° gives −45/20 = −2.25, which is −2; and ±5° gives 0.
                        optionOffset = (int) ((angle - anglePerOption / 2) / anglePerOption);
                    } else {
                        optionOffset = (int) ((angle + anglePerOption / 2) / anglePerOption);
                    }

                    moveSelection(selectedPosition + optionOffset, true, SelectMethod.TAP);
                    if (optionOffset != 0) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        // After the selection jumps by the offset, the wheel is drawn starting at
                        // the tapped icon's old angle and spins back to 0; for example, offset 2
                        // flings from 40°.
                        startFling(optionOffset * anglePerOption);
                    }
                }
            } else if (touchState == TouchState.DRAGGING) {
                if (dragAngle != 0) {
                    startFling(dragAngle);
                }
                // Reports the final choice even if it did not change, with isDragEnd true.
                moveSelection(selectedPosition, true, SelectMethod.DRAG);
            }

            touchState = TouchState.NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            if (touchState == TouchState.TOUCHING) {
                float mx = touchDownX - x;
                float my = touchDownY - y;
                if (mx * mx + my * my >= touchSlop * touchSlop) {
                    touchState = TouchState.DRAGGING;
                    dragAngle = 0;
                    touchDownX = x;
                    // Re-anchors at the point where dragging began, so the slop distance does not
                    // show up as rotation.
                    touchDownY = y;
                }
            } else if (touchState == TouchState.DRAGGING && rsq >= innerRadius * innerRadius * 0.1f) {
                float angle = (float) Math.toDegrees(Math.atan2(ty, tx));
                float initAngle = (float) Math.toDegrees(Math.atan2(touchDownY - cy,
                        touchDownX - cx));
                // map -180,180 to 0,360 range
                if (angle < 0) {
                    angle += 360;
                }
                if (initAngle < 0) {
                    initAngle += 360;
                }
                dragAngle = angle - initAngle;
                // Undoes a jump across the 0/360 seam: a start at 350° and a finger at 5° gives
                // −345°, which becomes 15°.
                if (dragAngle < -270) {
                    dragAngle += 360;
                } else if (dragAngle > 270) {
                    dragAngle -= 360;
                }

                // A slot's step happens at 60% of a slot: with 20° slots, dragging to 13° selects
                // the previous option and leaves −7°, so that icon keeps following the finger
                // smoothly.
                if (Math.abs(dragAngle) >= anglePerOption * 0.6f) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    if (dragAngle < 0) {
                        moveSelection(selectedPosition + 1, false, SelectMethod.DRAG);
                        dragAngle += anglePerOption;
                    } else {
                        moveSelection(selectedPosition - 1, false, SelectMethod.DRAG);
                        dragAngle -= anglePerOption;
                    }
                    // Moves the anchor onto the circle at angle − dragAngle, so the next move
                    // recomputes the same leftover dragAngle instead of the full angle from the
                    // original down point.
                    double a = Math.toRadians(angle - dragAngle);
                    touchDownX = cx + (float) (outerRadius * Math.cos(a));
                    touchDownY = cy + (float) (outerRadius * Math.sin(a));
                }

                invalidate();
            }
            break;
        default:
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    private void startFling(float flingAngle) {
        flingStartTime = System.currentTimeMillis();
        this.flingAngle = flingAngle;
        // time prop to angle
        flingDuration = (int) Range2F.remap(0, 180, Range2F.clampFloat(Math.abs(flingAngle), 0, 180), 90, 400);
        invalidate();
    }

    private Bitmap getOptionBitmap(OptionItem optionItem) {
        // Loads each icon on first use, scaled to iconSize tall, and caches it on the item.
        if (optionItem.bitmap == null) {
            optionItem.bitmap = BitmapHelper.loadResourceScaledToHeight(getResources(), optionItem.resId, iconSize);
        }

        return optionItem.bitmap;
    }

    private void drawOption(Canvas canvas, Bitmap bitmap, float deg, int alpha, float radius) {
        // 0° is to the right of the view centre, and positive angles turn clockwise because screen
        // y points down; the bitmap is centred on that point.
        double angle = Math.toRadians(deg);
        float x = (getWidth() / 2) + (float) (radius * Math.cos(angle));
        float y = (getHeight() / 2) + (float) (radius * Math.sin(angle));

        optionPaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2,
                optionPaint);
    }
}
