/*
 * Shows a title as text cut out of a solid block in the title colour, both on a still canvas and
 * as a scripted intro. renderNegativeBitmap builds that block with its width tied to the target.
 * draw centers it on a canvas at 60% alpha. animate wraps the renderer in a lazily loading
 * BitmapProvider shared by two script bitmaps. In the intro, two copies start at x = 2.5 at
 * mirrored heights, with two half-height clip rects, and converge on the center; the copy that
 * remains collapses vertically and fades at the end.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;

class NegativeTitleGenerator extends TitleGenerator {
    private static final Interpolator decelerateIn = new DecelerateInterpolator();
    private static final Interpolator decelerateOut = new DecelerateInterpolator();

    public NegativeTitleGenerator(int id) {
        super("negative", id);
    }

    private Bitmap renderNegativeBitmap(Context context, TitleGeneratorContext titleContext, float aspectRatio, int maxWidth) {
        Paint negativeTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is found by measuring at size 30 and scaling linearly from there.
        float startSize = 30f;

        negativeTitlePaint.setTextSize(startSize);
        negativeTitlePaint.setTypeface(getTypeface(context, titleContext.getTitle()));
        String[] lines = splitLines(titleContext.getTitle());
        float lineWidth = 0;
        for (String line : lines) {
            lineWidth = Math.max(lineWidth, TextHelper.measureTextWidth(line, negativeTitlePaint));
        }

        float widthRatio = 0.8f;

        int bitmapWidth = (int) (widthRatio * maxWidth);
        int bitmapHeight = (int) (bitmapWidth / aspectRatio);

        float maxHeightRatio = 0.8f;
        float maxTextHeight = bitmapHeight * maxHeightRatio;

        // Scales the size so the widest line spans 80% of the bitmap width, then shrinks it if the
        // stacked lines exceed 80% of the height. For maxWidth 1000 at 16:9 the bitmap is 800x450
        // with a 360 limit. A widest line of 200 at size 30 gives 30*640/200 = 96, which fits two
        // lines (192); four lines (384) shrink it to 96*360/384 = 90.
        startSize *= (widthRatio * bitmapWidth) / lineWidth;
        float minTotalLinesHeight = startSize * lines.length;
        startSize = minTotalLinesHeight > maxTextHeight ? startSize * (maxTextHeight / minTotalLinesHeight) : startSize;

        negativeTitlePaint.setTextSize(startSize);
        lineWidth = 0f;
        for (String line : lines) {
            lineWidth = Math.max(lineWidth, TextHelper.measureTextWidth(line, negativeTitlePaint));
        }

        Bitmap bitmap = TitleGenerator.createBitmap(bitmapWidth, bitmapHeight);
        negativeTitlePaint.setColor(getColor(titleContext));
        negativeTitlePaint.setStyle(Paint.Style.FILL);

        Canvas canvas = new Canvas(bitmap);
        // Fills the whole bitmap opaque in the title colour before any text is drawn.
        canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, negativeTitlePaint);
        negativeTitlePaint.setColor(Color.RED);
        float yPivot = TextHelper.getTextY(0, bitmapHeight, TextHelper.VAlign.CENTER,
                negativeTitlePaint);
        float textHeight = startSize;
        // The first baseline is raised by half the extra lines' height, so lines spaced one text
        // size apart stay centered around the single-line baseline; three lines start one size
        // above it.
        float y1 = yPivot - ((lines.length - 1) * 0.5f * textHeight);

        //draw text
        negativeTitlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // With SRC_OUT the result is the source scaled by one minus the destination alpha, and the
        // fill is opaque, so each glyph clears its pixels. The red colour never shows, and the
        // text becomes transparent holes.
        for (String line : lines) {
            float x = TextHelper.getTextX(0, bitmapWidth, TextHelper.HAlign.CENTER, negativeTitlePaint, line);
            canvas.drawText(line, x, y1, negativeTitlePaint);
            y1 += textHeight;
        }
        return bitmap;
    }

    @Override
    public void draw(Context context, Canvas canvas, TitleGeneratorContext titleContext) {
        // Rendered at canvas aspect and width, the bitmap is 80% of the canvas wide. ratioX is
        // therefore about 1, differing only by integer truncation, and the matrix mainly centers
        // the bitmap.
        Bitmap titleBitmap = renderNegativeBitmap(context, titleContext,
                (float)canvas.getWidth() / canvas.getHeight(), canvas.getWidth());
        Matrix matrix = new Matrix();
        matrix.postTranslate(-titleBitmap.getWidth() / 2, -titleBitmap.getHeight() / 2);
        float ratioX = titleBitmap.getWidth() / (0.8f * canvas.getWidth());
        matrix.postScale(ratioX, ratioX);
        matrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);

        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        // 0.6 of 255 is 153, the same 0.6 alpha the scripted titles use.
        final int alpha = (int) (0.6f * 255);
        bitmapPaint.setAlpha(alpha);

        canvas.drawBitmap(titleBitmap, matrix, bitmapPaint);
    }

    @Override
    public void animate(
            final Context context, final GlAnimatedMovieScript script,
            int startFrame, int duration, final TitleGeneratorContext titleContext) {
        final float aspectRatio = script.getAspectRatio();
        BitmapProvider textBitmapProvider = new BitmapProvider() {
            // Cached render; null until loaded and again after release.
            private Bitmap bitmap;

            @Override
            public Bitmap getBitmap() {
                return bitmap;
            }

            @Override
            public String getKey() {
                // Key comes from this instance's hashCode, so it identifies this provider rather
                // than the title text.
                return String.valueOf(this.hashCode());
            }

            @Override
            public boolean isLoaded() {
                return bitmap != null;
            }

            @Override
            public Bitmap loadBitmap(Context context, int width, int height) {
                // Renders once at the requested width and reuses the result until release. An
                // OutOfMemoryError is recorded as the failure reason, and null is returned.
                if (bitmap == null) {
                    try {
                        bitmap = renderNegativeBitmap(context, titleContext, aspectRatio, width);
                    } catch (OutOfMemoryError oom) {
                        setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
                    }
                }

                return bitmap;
            }

            @Override
            public float getAspectRatio(Context context) {
                return aspectRatio;
            }

            @Override
            public void release(Context context) {
                bitmap = null;
            }
        };


        //Top screen
        float maxDuration = 4000;
        // All timings use at most 4000 frames, and title1 lives only that long even when the slot
        // is longer.
        duration = Math.min(duration, (int) maxDuration);
        float ratio = 0.12f;
        float ratio2 = 0.1f;

        // The slide-in takes 12% (max 500), the pause before the move to center 10% (max 400), and
        // the exit the last 10% (max 300). At 4000 frames this gives 480, 400 and 300, so the
        // intro ends at +880; at 2000 it gives 240, 200, 200 and +440.
        int animationRedScreen = Math.min(500, (int) (ratio * duration));
        int delayTitleBeforeAnimation = Math.min(400, (int) (ratio2 * duration));
        int delayTitleAfterAnimation = Math.min(300, (int) (ratio2 * duration));
        int endTitleAnimation = animationRedScreen + delayTitleBeforeAnimation;

        // Half-height clip rect centred at y = 1/aspect/2 (0.28 at 16:9), spanning the intro.
        GlScriptObject redScreen = script.addClipRectOutside(startFrame, endTitleAnimation);
        redScreen.setScaleX(1f);
        redScreen.setScaleY(0.5f);
        redScreen.setPosition(0f, 1f / aspectRatio / 2.0f);

        GlScriptObject title1 = script.addBitmap(textBitmapProvider, startFrame, duration);
        title1.setScaleX(0.8f);
        title1.setAlpha(0.6f);
        // title1 starts at x 2.5 and y -0.77/aspect (about -0.43 at 16:9). It decelerates to x 0
        // by the end of the slide-in, then moves to y 0 by the end of the intro.
        float minY = -0.77f / aspectRatio;
        float offsetY = minY;
        float offsetX = 2.5f;
        title1.addPositionKeyframe(startFrame, offsetX, offsetY);
        float endX = 0f;
        float endY = minY;
        title1.addPositionKeyframeWithInterpolator(startFrame + animationRedScreen, endX, endY,
                decelerateIn);
        title1.addPositionKeyframeWithInterpolator(startFrame + endTitleAnimation, endX, 0f,
                decelerateOut);

        int endFrame = startFrame + duration;
        // Keeps full height and 0.6 alpha until the last delayTitleAfterAnimation frames, then
        // flattens to zero height while fading to 0.2.
        title1.addScaleYKeyframe(endFrame - delayTitleAfterAnimation, 1f);
        title1.addScaleYKeyframe(endFrame, 0f);

        title1.addAlphaKeyframe(endFrame - delayTitleAfterAnimation, 0.6f);
        title1.addAlphaKeyframe(endFrame, 0.2f);

        //Bottom screen
        GlScriptObject redScreen2 = script.addClipRectOutside(startFrame, endTitleAnimation);
        redScreen2.setScaleX(1f);
        redScreen2.setScaleY(0.5f);
        redScreen2.setPosition(0f, -1f / aspectRatio / 2.0f);

        // title2 mirrors title1 at y +0.77/aspect and exists only for the intro, so both copies
        // converge on the center and afterwards only title1 remains.
        GlScriptObject title2 = script.addBitmap(textBitmapProvider, startFrame, endTitleAnimation);
        title2.setScaleX(0.8f);
        title2.setAlpha(0.6f);
        float offsetY2 = -0.77f / aspectRatio * -1.0f;
        title2.addPositionKeyframe(startFrame, offsetX, offsetY2);
        title2.addPositionKeyframeWithInterpolator(startFrame + animationRedScreen, endX, offsetY2,
                decelerateIn);
        title2.addPositionKeyframeWithInterpolator(startFrame + endTitleAnimation, endX, 0f,
                decelerateOut);

        script.addClipRect(startFrame, endTitleAnimation);

    }
}
