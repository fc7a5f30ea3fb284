/*
 * Blurs a bitmap in place with a stack blur. blur() copies the pixels into an int array and runs a
 * horizontal pass that writes each RGB channel into its own buffer. A vertical pass then reads
 * those buffers and writes the blended colors back over the pixels, keeping each pixel's original
 * alpha, and the array is stored back into the bitmap. setBitmap sizes the pixel array, the three
 * channel buffers and the edge-offset array, and every blur() call reuses them, so an instance
 * works on one bitmap size.
 */
package com.ixneren.common.android.media;

import android.graphics.Bitmap;

/**
 * Stack blur of a bitmap's RGB channels, written back into the bitmap in place. Alpha is kept.
 */
public class BitmapBlur {
    private Bitmap bitmap = null;
    /**
     * Full-size working arrays: pixels holds ARGB values, and each pass buffer holds one channel
     * after the horizontal pass.
     */
    private int[] pixels, redPass, greenPass, bluePass;
    private int width, height;
    /**
     * Holds, per column, the clamped index of the pixel entering the window in the horizontal
     * pass, then per row the clamped row offset (row times width) in the vertical pass; its length
     * max(width, height) fits both uses.
     */
    private int[] vmin;
    /**
     * Maps a weighted window sum straight to its average, so no division is needed per pixel.
     */
    private int[] dividedLookup;

    public BitmapBlur(Bitmap inputBitmap) {
        setBitmap(inputBitmap);
    }

    /**
     * Allocates buffers only when the size differs; as only the constructor calls this, bitmap is
     * null at that point and allocation always happens.
     */
    private void setBitmap(Bitmap inputBitmap) {
        boolean sizeChanged = bitmap == null || width != inputBitmap.getWidth() || height != inputBitmap.getHeight();
        bitmap = inputBitmap;
        if (sizeChanged) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[width * height];
            redPass = new int[width * height];
            greenPass = new int[width * height];
            bluePass = new int[width * height];
            vmin = new int[Math.max(width, height)];
        }
    }

    /**
     * radius must be 0 or more, because a negative radius gives a negative stack size; the bitmap
     * must be mutable for the final setPixels call to succeed.
     */
    public void blur(int radius) {
        int w = width;
        int h = height;
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int wm = w - 1;
        int h2 = h - 1;
        int div = radius + radius + 1;
        // Window weights run 1, 2, ..., radius+1, ..., 2, 1 and total (radius+1) squared; for
        // radius 2 the weights 1,2,3,2,1 give divsum 9.
        int temp = div + 1 >> 1;
        int divsum = temp * temp;
        // The table covers every sum up to 255 times divsum; it is reallocated only when its
        // length must change but refilled on every call.
        if (dividedLookup == null || dividedLookup.length != 256 * divsum) {
            dividedLookup = new int[256 * divsum];
        }
        for (int i = 0; i < 256 * divsum; i++) {
            dividedLookup[i] = (i / divsum);
        }

        // Circular buffer holding the div pixels of the current window, each as red, green and
        // blue.
        int[][] stack = new int[div][3];
        int riOuter;
        int rbs;
        int r1 = radius + 1;
        int rsum, gsum, bsum;
        int routsum, goutsum, boutsum;
        int rinsum, ginsum, binsum;

        int yi = 0;
        int yw = 0;

        // Horizontal pass: source pixels into the per-channel buffers
        for (int y = 0; y < h; y++) {
            rsum = gsum = bsum = rinsum = ginsum = binsum = routsum = goutsum = boutsum = 0;
            // Primes the window for column 0: offsets left of the row reuse its first pixel and
            // offsets past the end reuse its last, each weighted by closeness to the center.
            for (int j = -radius; j <= radius; j++) {
                int pixelPosition = yi + (Math.min(wm, Math.max(j, 0)));

                temp = pixels[pixelPosition];

                int[] stackEntry = stack[j + radius];
                stackEntry[0] = (temp & 0x00ff0000) >> 16;
                stackEntry[1] = (temp & 0x0000ff00) >> 8;
                stackEntry[2] = (temp & 0x000000ff);

                rbs = r1 - Math.abs(j);
                rsum += stackEntry[0] * rbs;
                gsum += stackEntry[1] * rbs;
                bsum += stackEntry[2] * rbs;
                // Out sums cover the center and left half, in sums the right half; subtracting the
                // out half and adding the in half shifts every weight by one as the window slides.
                if (j > 0) {
                    rinsum += stackEntry[0];
                    ginsum += stackEntry[1];
                    binsum += stackEntry[2];
                } else {
                    routsum += stackEntry[0];
                    goutsum += stackEntry[1];
                    boutsum += stackEntry[2];
                }

            }
            int stackpointer = radius;

            for (int x = 0; x < w; x++) {

                // The average is written before the window slides on to the next column.
                redPass[yi] = dividedLookup[rsum];
                greenPass[yi] = dividedLookup[gsum];
                bluePass[yi] = dividedLookup[bsum];

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                // Adding div keeps the index non-negative; this slot holds the leftmost pixel,
                // which leaves the window and is reused for the entering one.
                riOuter = (stackpointer - radius + div);
                int[] stackEntryRemove = stack[riOuter % div];

                routsum -= stackEntryRemove[0];
                goutsum -= stackEntryRemove[1];
                boutsum -= stackEntryRemove[2];

                // Entering column indices are the same for every row, so they are computed on the
                // first row only; indices past the right edge clamp to the last column.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                int pixelPosition = yw + vmin[x];

                temp = pixels[pixelPosition];
                stackEntryRemove[0] = (temp & 0x00ff0000) >> 16;
                stackEntryRemove[1] = (temp & 0x0000ff00) >> 8;
                stackEntryRemove[2] = (temp & 0x000000ff);

                rinsum += stackEntryRemove[0];
                ginsum += stackEntryRemove[1];
                binsum += stackEntryRemove[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                // The entry that just became the center moves from the in half to the out half.
                stackpointer = ++stackpointer;
                stackpointer %= div;
                int[] stackEntryAdd = stack[(stackpointer) % div];

                routsum += stackEntryAdd[0];
                goutsum += stackEntryAdd[1];
                boutsum += stackEntryAdd[2];
                rinsum -= stackEntryAdd[0];
                ginsum -= stackEntryAdd[1];
                binsum -= stackEntryAdd[2];

                yi++;
            }
            yw += w;
        }

        // Vertical pass: per-channel buffers back into the pixels
        for (int x = 0; x < w; x++) {

            rsum = gsum = bsum = rinsum = ginsum = binsum = routsum = goutsum = boutsum = 0;

            // Starts radius rows above the top; negative offsets clamp to row 0, and yp stops
            // advancing at the last row, so rows past the bottom reuse it.
            int yp = -radius * w;

            for (int i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;

                int[] stackEntry = stack[i + radius];

                stackEntry[0] = redPass[yi];
                stackEntry[1] = greenPass[yi];
                stackEntry[2] = bluePass[yi];

                rbs = r1 - Math.abs(i);

                rsum += redPass[yi] * rbs;
                gsum += greenPass[yi] * rbs;
                bsum += bluePass[yi] * rbs;

                if (i > 0) {
                    rinsum += stackEntry[0];
                    ginsum += stackEntry[1];
                    binsum += stackEntry[2];
                } else {
                    routsum += stackEntry[0];
                    goutsum += stackEntry[1];
                    boutsum += stackEntry[2];
                }

                if (i < h2) {
                    yp += w;
                }
            }
            yi = x;
            int stackpointer = radius;
            for (int y = 0; y < h; y++) {
                // Preserve alpha channel: ( 0xff000000 & pixels[yi] )
                pixels[yi] = (0xff000000 & pixels[yi]) | (dividedLookup[rsum] << 16) | (dividedLookup[gsum] << 8) | dividedLookup[bsum];

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;


                riOuter = (stackpointer - radius + div);
                int[] stackEntryRemove = stack[riOuter % div];

                routsum -= stackEntryRemove[0];
                goutsum -= stackEntryRemove[1];
                boutsum -= stackEntryRemove[2];

                // Overwrites vmin with row offsets already multiplied by width, which relies on
                // the horizontal pass being finished with its column values.
                if (x == 0) {
                    vmin[y] = (Math.min(y + r1, h2)) * w;
                }
                int pixelPosition = x + vmin[y];

                stackEntryRemove[0] = redPass[pixelPosition];
                stackEntryRemove[1] = greenPass[pixelPosition];
                stackEntryRemove[2] = bluePass[pixelPosition];

                rinsum += stackEntryRemove[0];
                ginsum += stackEntryRemove[1];
                binsum += stackEntryRemove[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackpointer = ++stackpointer;
                stackpointer %= div;
                int[] stackEntryAdd = stack[stackpointer];

                routsum += stackEntryAdd[0];
                goutsum += stackEntryAdd[1];
                boutsum += stackEntryAdd[2];
                rinsum -= stackEntryAdd[0];
                ginsum -= stackEntryAdd[1];
                binsum -= stackEntryAdd[2];

                yi += w;
            }
        }

        // Copies the blurred array back into the bitmap.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

    }
}
