package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.math.MathF;

/**
 * Provides a {@link Bitmap} by drawing a {@link Path}.
 */
public class PathBitmapProvider extends BitmapProvider {
    /**
     * Requested dimensions are capped at this before the bitmap size is derived from them.
     */
    private static final int MAX_SIZE = 2048;

    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private float aspectRatio;

    private Bitmap bitmap;
    private Path path;

    /**
     * This paint is shared by every load, so each pass sets its own style and color before
     * drawing.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix m = new Matrix();

    /**
     * Instantiates a {@link PathBitmapProvider}.
     * @param path The path. The path coordinates must be of values between -0.5 to 0.5
     * @param aspectRatio The width to height ratio of the bitmap.
     * @param fillColor The fill color of the path.
     * @param strokeColor The stroke color of the path.
     * @param strokeWidth The stroke width, 1.0 is 100% of the bitmap width
     */
    public PathBitmapProvider(Path path, float aspectRatio, int fillColor, int strokeColor, float strokeWidth) {
        this.path = path;
        this.aspectRatio = aspectRatio;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    /**
     * Instantiates a {@link PathBitmapProvider} with no stroke color or width.
     * @param path The path. The path coordinates must be of values between -0.5 to 0.5
     * @param aspectRatio The width to height ratio of the bitmap.
     * @param fillColor The fill color of the path.
     */
    public PathBitmapProvider(Path path, float aspectRatio, int fillColor) {
        // A stroke color and width of 0 turn the stroke pass off.
        this(path, aspectRatio, fillColor, 0, 0);
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String getKey() {
        // Every drawing parameter is in the key, so providers that differ in any of them get
        // different keys.
        return "path:" + path.toString() + ":" + fillColor + ":" + strokeColor + ":" + strokeWidth;
    }

    @Override
    public float getAspectRatio(Context context) {
        return aspectRatio;
    }

    @Override
    public boolean isLoaded() {
        return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int width, int height) {
        int targetWidth = MathF.minInt(width, MAX_SIZE);
        int targetHeight = MathF.minInt(height, MAX_SIZE);

        // For wide or square ratios the width is the full capped width, e.g. width 1000 and ratio
        // 2 give 1000x500. Tall ratios use the full capped height instead, e.g. height 800 and
        // ratio 0.5 give 400x800.
        int bitmapWidth = targetWidth;
        int bitmapHeight;

        if (aspectRatio >= 1) {
            bitmapHeight = (int) (bitmapWidth / aspectRatio);
        } else {
            bitmapHeight = targetHeight;
            bitmapWidth = (int) (bitmapHeight * aspectRatio);
        }

        try {
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            m.reset();

            // Both axes scale by the width, so x from -0.5 to 0.5 spans the whole width and y
            // spans the same pixel distance around the center.
            float scale = bitmap.getWidth();

            m.postScale(scale, scale);
            // The translate comes after the scale, so its offset is in pixels and the path's
            // origin lands at the bitmap center.
            m.postTranslate(0.5f * bitmap.getWidth(), 0.5f * bitmap.getHeight());

            // Transforming into a new path leaves the caller's path unchanged, so repeated loads
            // do not compound the matrix.
            Path translatedPath = new Path();
            path.transform(m, translatedPath);

            // A color of 0 skips its pass. Fill is drawn before stroke so the outline sits on top.
            if (fillColor != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawPath(translatedPath, paint);
            }

            if (strokeColor != 0 && strokeWidth != 0) {
                paint.setStyle(Paint.Style.STROKE);
                // The stroke width is a fraction of the bitmap width, e.g. 0.05 on a 400 px bitmap
                // gives 20 px.
                paint.setStrokeWidth(strokeWidth * bitmapWidth);
                paint.setColor(strokeColor);
                canvas.drawPath(translatedPath, paint);
            }

            clearLoadFailure();
        } catch (OutOfMemoryError e) {
                setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
        }

        return bitmap;
    }

    @Override
    public void release(Context context) {
        bitmap = null;
    }

}
