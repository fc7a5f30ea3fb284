/*
 * Outcome of an image load: either a decoded bitmap or one of the shared failure instances, each
 * carrying a MediaLoadFailureReason.
 */
package com.ixneren.common.android.media;

import android.graphics.Bitmap;

@SuppressWarnings("WeakerAccess")
public class ImageLoadResult {
    public static ImageLoadResult outOfMemory = new ImageLoadResult(MediaLoadFailureReason.OUT_OF_MEMORY);
    public static ImageLoadResult fileNotFound = new ImageLoadResult(MediaLoadFailureReason.FILE_NOT_FOUND);
    public static ImageLoadResult cancelled = new ImageLoadResult(MediaLoadFailureReason.CANCELLED);

    private Bitmap bitmap;
    private MediaLoadFailureReason failureReason;

    public ImageLoadResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public MediaLoadFailureReason getFailureReason() {
        return failureReason;
    }

    /**
     * A result built with a null bitmap has no reason and is not reported as failed.
     */
    public boolean isFailed() {
        return bitmap == null && failureReason != null;
    }

    private ImageLoadResult(MediaLoadFailureReason failureReason) {
        this.failureReason = failureReason;
    }
}
