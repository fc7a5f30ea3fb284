package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;

/**
 * A simple {@link BitmapProvider} to draw a text over a background color.
 */
public class SimpleTextBitmapProvider extends BitmapProvider {
    private String key;
    private float width;
    private float height;
    private String text;
    private Bitmap bitmap = null;
    /**
     * By default, white text sits on black at alpha 0x60, about 38% opaque.
     */
    private int backgroundColor = 0x60000000;
    private int textColor = 0xffffffff;
    /**
     * The text size is 5% of the bitmap width.
     */
    private float textSizeRatio = 0.05f;
    /**
     * When above 0, the text is fitted into the bitmap less this fraction of its width and height on
     * every side, and textSizeRatio is not used.
     */
    private float paddingFactor = 0f;

    /**
     * Instantiates a {@link SimpleTextBitmapProvider}.
     * @param text The text to draw
     * @param width The width, ratio of bitmap area width
     * @param height The height, ratio of bitmap area width
     */
    public SimpleTextBitmapProvider(String text, float width, float height) {
        this.text = text;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String getKey() {
        // The key is built once, so setters called after the first call do not change it.
        if (key == null) {
            key = "smtext/" + text + "/" + width + "," + height + "," + backgroundColor + "," + textColor + "," + textSizeRatio + "," + paddingFactor;
        }
        return key;
    }

    @Override
    public float getAspectRatio(Context context) {
        // Both ratios are of the area width, so e.g. 0.5 and 0.25 give 2.
        return width / height;
    }

    @Override
    public boolean isLoaded() {
        return (bitmap != null);
    }

    @Override
    public Bitmap loadBitmap(Context context, int width, int height) {
        // The first load fixes the size. Later calls return it even if the requested size differs.
        if (bitmap != null) {
            return bitmap;
        }

        // Both dimensions are relative to the area width, keeping the aspect ratio
        float areaWidth = width;
        // The requested height is overwritten, e.g. area width 1000 with ratios 0.5 and 0.25 gives
        // 500x250.
        width = (int) (this.width * areaWidth);
        height = (int) (areaWidth * this.height);

        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // A background color of 0 leaves the bitmap transparent behind the text.
            if (backgroundColor != 0) {
                p.setColor(backgroundColor);
                c.drawRect(0, 0, width, height, p);
            }

            // The size follows the bitmap width, not the area width, e.g. 0.05 of 500 is 25 px.
            p.setTextSize(textSizeRatio * width);
            if (paddingFactor > 0) {
                float availableWidth = width * (1 - 2 * paddingFactor);
                float availableHeight = height * (1 - 2 * paddingFactor);
                p.setTextSize(availableHeight);
                float textWidth = p.measureText(text);
                if (textWidth > availableWidth) {
                    p.setTextSize(availableHeight * availableWidth / textWidth);
                }
            }
            p.setColor(textColor);

            float x = TextHelper.getTextX(0, width, TextHelper.HAlign.CENTER, p, text);
            float y = TextHelper.getTextY(0, height, TextHelper.VAlign.CENTER, p);

            // The text is drawn as a single centered line with no wrapping, so long text is
            // clipped at the edges.
            c.drawText(text, x, y, p);
        } catch (OutOfMemoryError e) {
            setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
        }

        return bitmap;
    }

    @Override
    public void release(Context context) {
        // The next load redraws using the current settings.
        bitmap = null;
    }

    /**
     * Sets the background color of the text.
     * @param bgColor The ARGB color
     * @return This, for chaining calls
     */
    public SimpleTextBitmapProvider setBackgroundColor(int bgColor) {
        // Takes effect only before the first load and before getKey builds the key.
        this.backgroundColor = bgColor;
        return this;
    }

    /**
     * Sets the text size relative to the bitmap width.
     * @param textSizeRatio The text size, (1.0 is a text size equal to the bitmap width).
     * @return This, for chaining calls
     */
    public SimpleTextBitmapProvider setTextSizeRatio(float textSizeRatio) {
        this.textSizeRatio = textSizeRatio;
        return this;
    }

    /**
     * Sets the color of the text.
     * @param textColor The ARGB color
     * @return This, for chaining calls
     */
    public SimpleTextBitmapProvider setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * Fits the text into the bitmap, leaving this fraction of its width and height free on every
     * side.
     * @param paddingFactor The padding, e.g. 0.1 leaves 80% of each dimension for the text
     * @return This, for chaining calls
     */
    public SimpleTextBitmapProvider setPaddingFactor(float paddingFactor) {
        this.paddingFactor = paddingFactor;
        return this;
    }

}
