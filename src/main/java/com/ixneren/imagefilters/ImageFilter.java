/*
 * Declares filters that turn a source bitmap and a Bundle of parameters into a FilteredBitmap, or
 * fail with ImageFilterException. FilteredBitmap pairs an output bitmap with a Canvas that draws
 * into it.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

/**
 * Filters an image using a Canvas.
 */
public interface ImageFilter {

    /**
     * Applies a filter to the image given as the second parameter.
     */
    FilteredBitmap apply(Context context, Bitmap source, Bundle parameters) throws ImageFilterException;

    class FilteredBitmap {
        private Bitmap bitmap;
        private Canvas canvas;

        public FilteredBitmap(Canvas canvas, Bitmap bitmap) {
            this.canvas = canvas;
            this.bitmap = bitmap;
        }

        /**
         * Canvas rejects an immutable bitmap with IllegalStateException. This turns that into the
         * checked ImageFilterException, without keeping the cause.
         */
        public static FilteredBitmap fromBitmap(Bitmap bitmap) throws ImageFilterException {
            try {
                Canvas canvas = new Canvas(bitmap);
                return new FilteredBitmap(canvas, bitmap);
            } catch (IllegalStateException e) {
                throw new ImageFilterException();
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Canvas getCanvas() {
            return canvas;
        }
    }
}
