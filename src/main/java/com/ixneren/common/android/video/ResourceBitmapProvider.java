/*
 * Decodes one drawable resource on demand, can hue-rotate it, and caches the result until release.
 * loadBitmap, which getAspectRatio also calls, decodes only while nothing is cached. The tint is
 * applied by redrawing through a color-matrix filter into a new bitmap.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.ixneren.common.android.media.MediaLoadFailureReason;

/**
 * Provides a {@link Bitmap} by loading it from the Android resources.
 */
public class ResourceBitmapProvider extends BitmapProvider {
    private int resId;
    private String key;
    private Bitmap bitmap;
    private int tintColor = 0;

    /**
     * Instantiates a {@link ResourceBitmapProvider}.
     * @param resId The resource id of the bitmap.
     */
    public ResourceBitmapProvider(int resId) {
        this(resId, 0);
    }

    /**
     * Instantiates a {@link ResourceBitmapProvider}.
     * @param resId The resource id of the bitmap.
     * @param tintColor The hue shift to apply to the bitmap, or 0 for none.
     */
    public ResourceBitmapProvider(int resId, int tintColor) {
        this.resId = resId;
        this.tintColor = tintColor;
        // The key combines resource and tint, so the same image with different tints is cached
        // separately.
        this.key = "res:" + resId + " color: " + tintColor;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public float getAspectRatio(Context context) {
        // Loads first so the ratio comes from the decoded pixels. For example, 200 by 100 gives
        // 2.0, and a failed decode falls back to 1.
        loadBitmap(context, 0, 0);
        if (bitmap == null) {
            return 1;
        } else {
            return (float) bitmap.getWidth() / bitmap.getHeight();
        }

    }

    @Override
    public boolean isLoaded() {
        return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int width, int height) {
        // The requested width and height are ignored. The resource is decoded at its own size, and
        // only while no bitmap is held.
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                // decodeResource returns null when the resource cannot be decoded, so tinting is
                // skipped and the provider stays unloaded.
                if (tintColor != 0 && bitmap != null) {
                    applyTint();
                }
            } catch (OutOfMemoryError e) {
                setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
            }
        }
        return bitmap;
    }

    private void applyTint() {
        Paint p = new Paint();
        p.setColorFilter(createHueFilter(tintColor));
        // The decoded bitmap is drawn through the filter into a new ARGB_8888 bitmap, which then
        // replaces it.
        Bitmap tintBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tintBitmap);
        c.drawBitmap(bitmap, 0, 0, p);
        bitmap = tintBitmap;
    }

    private static ColorFilter createHueFilter(float hueDegree) {
        // The tint value is scaled so 100 units make a full turn: 25 gives π/2 and 50 gives π,
        // while 100 returns to about the identity.
        float angle = hueDegree * (float) Math.PI / 50f;
        ColorMatrix colorFilter = new ColorMatrix();
        if (angle != 0) {
            float cosVal = (float) Math.cos(angle);
            float sinVal = (float) Math.sin(angle);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            // A hue rotation by angle that keeps luminance weighted by lumR, lumG and lumB. The
            // fourth row passes alpha unchanged, and every offset is zero.
            float[] mat = new float[] { lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG),
                    lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0, lumR + cosVal * (-lumR) + sinVal * (0.143f),
                    lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0, lumR + cosVal * (-lumR)
                            + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG),
                    lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f };
            colorFilter.postConcat(new ColorMatrix(mat));
        }

        return new ColorMatrixColorFilter(colorFilter);
    }
    

    @Override
    public void release(Context context) {
        // Dropping the reference makes the next loadBitmap decode again.
        if (bitmap != null) {
            bitmap = null;
        }
    }
}
