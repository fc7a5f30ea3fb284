/*
 * Loads an image file into a bitmap scaled down to the view's size and allocates a second
 * ARGB_8888 bitmap of the same size to hold filter output. It draws one of the two through a
 * shared matrix. The matrix centers the bitmap, rotates it by the file's EXIF orientation, scales
 * it to cover the whole view (at most 3x) and moves it to the view's center. Loading runs from
 * setSourceBitmapPath if the view already has a size, otherwise later from onSizeChanged, so the
 * path may be set before layout. Callers read the bitmaps through the getters once the allocation
 * listener fires, switch the display with setShowFiltered and free memory with recycleBitmaps.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Log;

import java.io.IOException;

/**
 * Used to show a bitmap to which we are applying filters.
 */
public class FilterImageView extends View {

    private static final String TAG = FilterImageView.class.getSimpleName();
    private Bitmap sourceBitmap;
    private Bitmap filteredBitmap;
    private String sourcePath;
    /**
     * Both bitmaps use this matrix, so filter output written at source size lines up with the
     * original on screen.
     */
    private Matrix transformMatrix = new Matrix();
    private Paint paint = new Paint();
    private boolean showFiltered = false;
    private OnBitmapsAllocatedListener bitmapsAllocatedListener;

    public FilterImageView(Context context, AttributeSet atrs) {
        super(context, atrs);
        initPaint();
    }

    private void initPaint() {
        // Turns on filtering, which smooths the bitmap when the matrix scales or rotates it.
        paint.setFilterBitmap(true);
    }

    private void reloadBitmaps() {
        if (sourcePath == null) {
            return;
        }
        // Cleared first so that a failed load leaves nothing to draw, rather than the previous
        // image.
        sourceBitmap = null;
        filteredBitmap = null;
        final int width = getWidth();
        final int height = getHeight();
        Point imageSize = BitmapHelper.getImageSize(sourcePath);
        // Clamped to at least 1 so that each ratio below has a positive numerator.
        int maxWidth = Math.max(1, imageSize.x);
        int maxHeight = Math.max(1, imageSize.y);
        // The sample size is the larger of the width and height ratios, and at least 1. For
        // example, a 4000x3000 image in a 1000x1500 view gives max(4, 2) = 4.
        int sampleSize = Math.max(1, Math.round(maxWidth / (float) width));
        sampleSize = Math.max(sampleSize, Math.round(maxHeight / (float) height));
        sourceBitmap = BitmapHelper.loadBitmapWithRetries(sourcePath, sampleSize, 4);
        if (sourceBitmap != null) {
            // Taking the larger ratio makes the image cover the view, cropping the other axis. For
            // example, a 1000x750 bitmap in a 1000x1500 view gives max(1.0, 2.0) = 2. The rotated
            // variant swaps the bitmap's sides, because after a 90 or 270 degree turn the bitmap's
            // width runs along the view's height.
            float scale = Math.min(3f, Math.max(width / (float) sourceBitmap.getWidth(), height / (float) sourceBitmap.getHeight()));
            float rotatedScale = Math.min(3f, Math.max(width / (float) sourceBitmap.getHeight(), height / (float) sourceBitmap.getWidth()));
            transformMatrix.reset();
            // Moving the bitmap's center to the origin first makes the later rotation and scale
            // pivot on the center instead of the top-left corner.
            transformMatrix.postTranslate(-sourceBitmap.getWidth() / 2, -sourceBitmap.getHeight() / 2);
            try {
                ExifInterface exif = new ExifInterface(sourcePath);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                           ExifInterface.ORIENTATION_NORMAL);
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        transformMatrix.postRotate(90);
                        scale = rotatedScale;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        transformMatrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        transformMatrix.postRotate(270);
                        scale = rotatedScale;
                        break;
                }
            } catch (IOException e) {
                // Without orientation data the image is drawn unrotated, at the unrotated scale.
                Log.logWarning(TAG, "Could not get orientation information for: " + sourcePath);
            }
            transformMatrix.postScale(scale, scale);
            transformMatrix.postTranslate(width / 2, height / 2);
            // Same dimensions as the source and also unrotated, so the shared matrix places it
            // exactly where the source would be drawn.
            filteredBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (bitmapsAllocatedListener != null) {
                bitmapsAllocatedListener.onBitmapsAllocated();
            }
        }
        invalidate();
    }


    public void recycleBitmaps() {
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }

        if (filteredBitmap != null) {
            filteredBitmap.recycle();
            filteredBitmap = null;
        }
    }

    Bitmap getFilteredBitmap() {
        return filteredBitmap;
    }

    Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = this.sourceBitmap;
        if (showFiltered) {
            // There is no fallback: while filtered output is shown but not yet allocated, nothing
            // is drawn.
            bitmap = filteredBitmap;
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, transformMatrix, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because reloadBitmaps divides by the view's width and height.
        if (w > 0 && h > 0 && sourcePath != null) {
            reloadBitmaps();
        }
    }

    public void setOnBitmapsAllocatedListener(OnBitmapsAllocatedListener bitmapsAllocatedListener) {
        this.bitmapsAllocatedListener = bitmapsAllocatedListener;
    }

    void setShowFiltered(boolean showFiltered) {
        this.showFiltered = showFiltered;
        invalidate();
    }

    /**
     * Sets the image to apply the filters on, showing it on screen.
     */
    public void setSourceBitmapPath(String sourceBitmapPath) {
        this.sourcePath = sourceBitmapPath;
        if (getWidth() > 0 && getHeight() > 0) {
            reloadBitmaps();
        }
    }

    interface OnBitmapsAllocatedListener {
        void onBitmapsAllocated();
    }
}
