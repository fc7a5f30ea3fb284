/*
 * Shows a quiz image fitted inside the view's padding and animates the change from one bitmap to
 * the next. Each onDraw pass first drops finished animations, then draws the previous bitmap under
 * the current one, and keeps invalidating until no animation remains. The transition methods and
 * setBitmap swap the previous/current bitmap and animation pairs that onDraw reads. While neither
 * bitmap is set, a spinning grey arc is drawn as a loading indicator. onMeasure keeps the view at
 * a 4:3 aspect, and setBitmapLoadFailed renders a placeholder bitmap carrying a message and an
 * optional retry label.
 */
package com.ixneren.photosuite.games.quiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;
import com.ixneren.photosuite.lib.R;

public class QuizImageView extends View {

    /**
     * Shared by all instances. It eases only the pivot movement; scale, rotation and alpha
     * progress linearly in t.
     */
    private static Interpolator interpolator = new DecelerateInterpolator();

    /**
     * previousBitmap is drawn beneath currentBitmap and is cleared in onDraw only once
     * previousAnimation exists and has finished.
     */
    private Bitmap previousBitmap;
    private Bitmap currentBitmap;

    private Animation previousAnimation;
    private Animation currentAnimation;

    private Paint bitmapPaint;
    /**
     * Reset and rebuilt for every bitmap drawn, so no transform carries over between the two
     * draws.
     */
    private Matrix matrix;

    private Paint arcPaint;
    /**
     * Sized in onSizeChanged; it holds the loading arc's square bounds.
     */
    private RectF arcBounds;

    public QuizImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        matrix = new Matrix();
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcBounds = new RectF();

        initPaints(context);
    }

    /**
     * Builds the transform from a pose made of pivot, scale, rotation and alpha. With no animation
     * that pose is centred, unscaled, unrotated and opaque, which is also the default end pose of
     * every Animation.
     */
    private void drawAnimatedBitmap(Canvas canvas, Bitmap bitmap, Animation animation, long now) {

        if (bitmap == null) {
            return;
        }

        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // Nothing is drawn before layout, or when padding leaves no room, because the fit ratio
        // would be zero.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        // Uses the smaller of the two ratios, so the whole bitmap fits in the padded area. Example:
        // a 400x400 bitmap in 800x600 gives 1.5 rather than 2, so it is drawn 600x600.
        float fitRatio = MathF.minNaN((float) viewWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());

        float bitmapAspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();

        float alpha = 1f;
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float pivotX = 0.5f;
        float pivotY = 0.5f;
        float scale = 1f;
        float rotation = 0;

        if (animation != null) {
            // Milliseconds since the Animation was created. onDraw discards finished animations
            // using the same now, so this elapsed time is below duration here.
            int startFactor = (int) (now - animation.startTime);
            float t = Range2F.remap(0, animation.duration, startFactor, 0, 1);

            if (animation.hasMotion()) {
                // First half fades at the start pose, second half moves to the end pose
                if (t < 0.5f) {
                    alpha = Range2F.remap(0, 0.5f, t, animation.alphaStart, animation.alphaEnd);
                    pivotX = animation.pivotXStart;
                    pivotY = animation.pivotYStart;
                    scale = animation.scaleStart;
                    rotation = animation.rotationStart;
                } else {
                    float t2 = Range2F.remap(0.5f, 1f, t, 0, 1);
                    float finalT = interpolator.getInterpolation(t2);
                    pivotX = Range2F.remap(0, 1, finalT, animation.pivotXStart, animation.pivotXEnd);
                    pivotY = Range2F.remap(0, 1, finalT, animation.pivotYStart, animation.pivotYEnd);
                    scale = Range2F.remap(0, 1, t2, animation.scaleStart, animation.scaleEnd);
                    rotation = Range2F.remap(0, 1, t2, animation.rotationStart, animation.rotationEnd);
                }
            } else {
                float finalT = interpolator.getInterpolation(t);
                pivotX = Range2F.remap(0, 1, finalT, animation.pivotXStart, animation.pivotXEnd);
                pivotY = Range2F.remap(0, 1, finalT, animation.pivotYStart, animation.pivotYEnd);
                scale = Range2F.remap(0, 1, t, animation.scaleStart, animation.scaleEnd);
                rotation = Range2F.remap(0, 1, t, animation.rotationStart, animation.rotationEnd);
                alpha = Range2F.remap(0, 1, t, animation.alphaStart, animation.alphaEnd);
            }
        }


        matrix.reset();
        // Moves the pivot point, given as a fraction of the bitmap size, to the origin, so scaling
        // and rotation happen around it. Pivot 0.5 centres the bitmap. Pivot -1.5 shifts it right
        // by 1.5 scaled widths, which places its left edge 1.5 widths right of centre.
        matrix.postTranslate(-bitmapWidth * pivotX, -bitmapHeight * pivotY);
        matrix.postScale(fitRatio * scale, fitRatio * scale);
        matrix.postRotate(rotation);
        // Centres on the whole view, not the padded area, so uneven padding offsets the image
        // relative to the region used for fitting.
        matrix.postTranslate(getWidth() / 2, getHeight() / 2);
        bitmapPaint.setAlpha((int) (alpha * 255));

        canvas.drawBitmap(bitmap, matrix, bitmapPaint);

    }

    private void initPaints(Context context) {
        arcPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 4));
    }

    /**
     * The new bitmap animates from the given start pose to the Animation's defaults, which are
     * centred, scale 1, rotation 0 and fully opaque. duration is in milliseconds and timing starts
     * at this call. The old bitmap becomes previousBitmap, but previousAnimation is left as it
     * was.
     */
    public void startTransition(Bitmap bitmap,
                                float pivotXStart,
                                float pivotYStart,
                                float scaleStart,
                                float rotationStart,
                                float alphaStart,
                                int duration) {

        previousBitmap = currentBitmap;
        currentBitmap = bitmap;

        currentAnimation = new Animation();
        currentAnimation.duration = duration;
        currentAnimation.pivotXStart = pivotXStart;
        currentAnimation.pivotYStart = pivotYStart;
        currentAnimation.scaleStart = scaleStart;
        currentAnimation.alphaStart = alphaStart;
        currentAnimation.rotationStart = rotationStart;

        invalidate();
    }

    /**
     * Slides the old bitmap out to the left (pivotX 0.5 to 1.5) while the new one slides in from
     * the right (pivotX -1.5 to 0.5), both over 500 ms. Alpha does not change, so hasMotion is
     * false and the movement runs in a single eased phase.
     */
    public void startZoomTransition(Bitmap bitmap) {

        previousBitmap = currentBitmap;
        previousAnimation = new Animation();
        previousAnimation.duration = 500;
        previousAnimation.pivotXEnd = 1.5f;

        currentBitmap = bitmap;

        currentAnimation = new Animation();
        currentAnimation.duration = 500;
        currentAnimation.pivotXStart = -1.5f;

        invalidate();
    }

    public Bitmap getBitmap() {
        return currentBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long now = System.currentTimeMillis();

        // Finished animations are dropped before drawing, so a bitmap that just finished is drawn
        // in the default pose, which equals the end pose, instead of overshooting.
        if (previousAnimation != null && previousAnimation.isFinished(now)) {
            previousAnimation = null;
            previousBitmap = null;
        }

        if (currentAnimation != null && currentAnimation.isFinished(now)) {
            currentAnimation = null;
        }

        drawAnimatedBitmap(canvas, previousBitmap, previousAnimation, now);
        drawAnimatedBitmap(canvas, currentBitmap, currentAnimation, now);

        // Requests the next frame only while an animation is running. After that the view stays
        // still until something else invalidates it.
        if (currentAnimation != null || previousAnimation != null) {
            invalidate();
        }

        if (previousBitmap == null && currentBitmap == null) {
            // One spin takes 1200 ms. The start angle sweeps through 360 degrees, and the arc
            // length swells from 30 to 150 degrees (at t = 0.5) and back. For example, at 300 ms t
            // is 0.25, the start angle is 90 and the sweep is about 115.
            float t = (now % 1200) / 1200.0f;
            float sweepAngle = ((float) Math.sin(t * Math.PI)) * 120 + 30;

            canvas.drawArc(arcBounds, 360 * t, sweepAngle, false, arcPaint);

            // Keeps the spinner redrawing every frame until a bitmap is set.
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            width = Math.min(800, widthSize);
        } else {
            // Be whatever you want
            width = 800;
        }

        // Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            height = Math.min(600, heightSize);
        } else {
            // Be whatever you want
            height = 600;
        }

        // Brings the size to 4:3 by shrinking one side, even when that side was EXACTLY specified.
        // For example, an EXACTLY width of 1000 and an AT_MOST height of 900 give 1000x600 first.
        // chosenWidth is 800, which is not above 1000, and chosenHeight is 750, which is above
        // 600, so the result is 800x600.
        int chosenHeight = width * 3 / 4;
        int chosenWidth = height * 4 / 3;

        if (chosenWidth > width) {
            height = chosenHeight;
        } else if (chosenHeight > height) {
            width = chosenWidth;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The arc is centered in the view. Its radius is 10% of the height, or 28 dp in pixels
        // (UnitsHelper.dpToPx) when that is smaller.
        float radius = MathF.minNaN(h * 0.1f, UnitsHelper.dpToPx(getContext(), 28));
        arcBounds.left = w / 2 - radius;
        arcBounds.right = w / 2 + radius;
        arcBounds.top = h / 2 - radius;
        arcBounds.bottom = h / 2 + radius;
    }

    /**
     * Shows the bitmap at once in the rest pose and drops both animations and the previous bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        this.previousBitmap = null;
        this.previousAnimation = null;

        this.currentBitmap = bitmap;
        this.currentAnimation = null;

        invalidate();
    }

    /**
     * Before layout the view has no size, so a 600x450 placeholder is drawn, which keeps the 4:3
     * shape onMeasure produces.
     */
    public void setBitmapLoadFailed(boolean showRetryButton) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            width = 600;
            height = 450;
        }
        Bitmap emptyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(emptyBitmap);
        emptyBitmap.eraseColor(0xffe0e0e0);

        Paint textPaint = new Paint();
        textPaint.setColor(0xff808080);
        textPaint.setTextSize(UnitsHelper.dpToPx(getContext(), 16));

        String text = getContext().getString(R.string.quiz_h);
        // Shrinks the message, as needed, to fit within 90% of the placeholder width.
        TextHelper.fitTextSize(textPaint, text, width * 0.9f);

        float padding = UnitsHelper.dpToPx(getContext(), 4);
        float textX = TextHelper.getTextX(0, width, TextHelper.HAlign.CENTER, textPaint, text);
        float textY;
        // With a retry label, the message sits just above the middle and the label just below it,
        // separated by the 4 dp padding on each side. Without a label, the message is vertically
        // centred.
        if (showRetryButton) {
            textY = TextHelper.getTextY(0, height / 2 - padding, TextHelper.VAlign.BOTTOM, textPaint);
        } else {
            textY = TextHelper.getTextY(0, height, TextHelper.VAlign.CENTER, textPaint);
        }

        canvas.drawText(text, textX, textY, textPaint);

        if (showRetryButton) {
            // Drawn with the message's fitted text size, but in bold and in the accent colour
            // resource.
            String text2 = getContext().getString(R.string.quiz_C).toUpperCase();
            float textX2 = TextHelper.getTextX(0, width, TextHelper.HAlign.CENTER, textPaint, text2);
            float textY2 = TextHelper.getTextY(height / 2 + padding, height, TextHelper.VAlign.TOP, textPaint);

            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.a));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            canvas.drawText(text2, textX2, textY2, textPaint);
        }

        // Shown through setBitmap, so the placeholder appears without a transition and stops the
        // loading arc.
        setBitmap(emptyBitmap);
    }

    /**
     * Each field defaults to the rest pose, so a transition only sets the start or end values it
     * changes. Timing runs from construction.
     */
    private static class Animation {
        private float pivotXEnd = 0.5f;
        private long startTime;
        private int duration;
        private float scaleStart = 1;
        private float scaleEnd = 1;
        private float pivotXStart = 0.5f;
        private float pivotYStart = 0.5f;
        private float pivotYEnd = 0.5f;
        private float alphaStart = 1f;
        private float alphaEnd = 1f;
        private float rotationStart = 0;
        private float rotationEnd = 0;

        public Animation() {
            startTime = System.currentTimeMillis();
        }

        private boolean isFinished(long now) {
            return now >= startTime + duration;
        }

        /**
         * True only when alpha changes and at least one of scale, pivot or rotation changes as
         * well. drawAnimatedBitmap then fades first and moves second instead of doing both
         * together.
         */
        private boolean hasMotion() {
            return alphaStart != alphaEnd &&
                    (scaleStart != scaleEnd ||
                            pivotXStart != pivotXEnd ||
                            pivotYStart != pivotYEnd ||
                            rotationStart != rotationEnd);
        }
    }
}
