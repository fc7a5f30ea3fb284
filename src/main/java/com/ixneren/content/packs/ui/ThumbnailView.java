/*
 * Draws a sticker bitmap scaled to fit inside an 8 dp inset and centered, with an optional "new"
 * badge. setImageBitmap, setImageResource and a size change all store state and flag the transform
 * for recalculation, and onDraw rebuilds the matrix only while flagged. For an AnimatedSticker the
 * bitmap is a grid of frames. Each draw picks the current frame, leaves the flag set, clips to
 * that frame and schedules a redraw 100 ms later, so the animation runs for as long as the view
 * keeps drawing.
 */
package com.ixneren.content.packs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.common.math.MathF;
import com.ixneren.contentpacks.lib.R;

/**
 * ImageView for previews in the sticker grid. Manages animation
 * and fitting the image inside.
 */
public class ThumbnailView extends AppCompatImageView  {
    private Sticker sticker;
    private Matrix matrix = new Matrix();
    /**
     * True while the matrix must be recomputed; animated stickers leave it set so each frame is
     * placed anew.
     */
    private boolean needsLayout;
    private Bitmap bitmap = null;
    private int padding;
    private boolean isNew;
    private long animationStartTime;

    public ThumbnailView(Context context) {
        super(context);
        needsLayout = true;
        clipRect = new Rect();
        initPadding(context);
    }

    private void initPadding(Context context) {
        padding = (int)UnitsHelper.dpToPx(context, 8f);
    }

    private Rect clipRect;

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        if (bitmap == null) {
            return;
        }

        canvas.save();


        if (needsLayout) {
            matrix.reset();
            int w;
            int h;
            float scale;
            if (sticker != null && sticker instanceof AnimatedSticker) {
                AnimatedSticker animatedSticker = (AnimatedSticker)this.sticker;
                // E.g. a 400 px wide sheet with frame offset 100 holds 4 frames per row, so frame
                // 6 sits at column 2, row 1, and its center x is 100 * 2.5 = 250.
                int framesPerRow = bitmap.getWidth() / (animatedSticker.getFrameOffset());
                if (framesPerRow > 0) {

                    int currentFrameId = animatedSticker.getCurrentFrame(animationStartTime, true);
                    int col = currentFrameId % framesPerRow;
                    int row = currentFrameId / framesPerRow;

                    float viewOffsetX = getWidth();
                    float viewOffsetY = getHeight();

                    viewOffsetX -= padding * 2;
                    viewOffsetY -= padding * 2;
                    // center of the current frame
                    w = (int) (animatedSticker.getFrameOffset() * (col + 0.5f));
                    h = (int) (animatedSticker.getAltFrameOffset() * (row + 0.5f));

                    // Fits one frame, not the whole sheet, into the padded area; the clip rect
                    // below hides the neighbouring frames.
                    scale = MathF.minNaN(viewOffsetX / animatedSticker.getFrameOffset(), viewOffsetY / animatedSticker.getAltFrameOffset());

                    matrix.postTranslate(-w, -h);
                    matrix.postScale(scale, scale);

                    matrix.postTranslate(getWidth() / 2, getHeight() / 2);

                    float realWidth = animatedSticker.getFrameOffset() * scale;
                    float freeSpace = viewOffsetX - realWidth;
                    // E.g. a padded width of 104 and a scaled frame 80 wide leave 24 spare, so the
                    // clip runs from x = 8 + 12 = 20 to 100.
                    int startX = padding + (int) (Math.max(0, freeSpace) / 2);

                    int endX = (int) Math.min(viewOffsetX + padding, startX + realWidth);

                    float realHeight = animatedSticker.getAltFrameOffset() * scale;
                    float freeSpaceY = viewOffsetY - realHeight;
                    int startY = padding + (int) (Math.max(0, freeSpaceY) / 2);

                    int endY = (int) Math.min(viewOffsetY + padding, startY + realHeight);
                    clipRect.set(startX, startY, endX, endY);
                    canvas.clipRect(clipRect);

                } else {
                    HandledExceptionLoggerFactory.getLogger().logMessage("Failed to load bitmap for animated sticker: " + animatedSticker.getId());
                    // With no whole frame per row, the flag is cleared and the reset matrix draws
                    // the bitmap untransformed.
                    needsLayout = false;
                }
            } else {
                w = bitmap.getWidth();
                h = bitmap.getHeight();

                // E.g. a 400x200 bitmap in a 120 px view with 8 px padding scales by min(104/400,
                // 104/200) = 0.26 and is centered.
                scale = MathF.minNaN(((float)(getWidth() - padding * 2)) / w, ((float)(getHeight() - padding * 2)) / h);


                matrix.postTranslate(-w / 2, -h / 2);
                matrix.postScale(scale, scale);

                matrix.postTranslate(getWidth() / 2, getHeight() / 2);
                needsLayout = false;
            }
        }
        canvas.drawBitmap(bitmap, this.matrix, null);

        canvas.restore();

        // The badge bitmap is static, so it is decoded once and shared by all instances; it is
        // drawn only for views that carry a tag.
        if (isNew && getTag() != null) {
            if (badgeBitmap == null) {
                badgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.badge_new);
            }
            float xy = 4;
            canvas.drawBitmap(badgeBitmap, xy, xy, null);
        }

        // prepare for animation.
        if (sticker != null && sticker instanceof AnimatedSticker) {
            // Each draw queues the next, so an animated thumbnail redraws about every 100 ms.
            postDelayed(invalidateRunnable, 100);
        }
    }


    Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needsLayout = true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        needsLayout = true;
        // A new image resets the animation timing that getCurrentFrame counts from.
        animationStartTime = System.currentTimeMillis();
        invalidate();
    }

    @Override
    public void setImageResource(int resid) {
        bitmap = BitmapFactory.decodeResource(getResources(), resid);
        needsLayout = true;
        animationStartTime = System.currentTimeMillis();
        invalidate();
    }


    private static Bitmap badgeBitmap;
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setSticker(Sticker sticker) {
        this.sticker = sticker;
    }
}
