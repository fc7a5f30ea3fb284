/*
 * Loads an image from a file path, downsampled to roughly a target width. The sample size comes
 * from the image width, which is cached per path. A null bitmap is reported as a missing file or,
 * when the file exists, as out of memory.
 */
package com.ixneren.common.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.HandledExceptionLoggerFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class ImageLoader {
    /**
     * Static cache shared across calls with no eviction; entries stay until the process ends.
     */
    private static final Map<String, Point> sizeCache = new HashMap<>();

    public static Point getImageSize(String imagePath) {
        Point size = sizeCache.get(imagePath);
        if (size == null) {
            size = BitmapHelper.getImageSize(imagePath);
            sizeCache.put(imagePath, size);
        }
        return size;
    }

    @SuppressWarnings("WeakerAccess")
    public static int calculateSampleSize(String imagePath, int targetSize, float extraFactor) {
        Point size = getImageSize(imagePath);

        // Divides the width by the scaled target and rounds, with a minimum of 1: width 4000,
        // target 1000 gives 4; width 1500 gives 2; widths below half the target give 1.
        int sampleSize = Math.max(1, Math.round(size.x / (float) Math.max(1, (int) (targetSize * extraFactor))));
        return sampleSize;
    }

    public static ImageLoadResult loadImage(final Context context, final String targetImagePath, final int targetSize) {

        int sampleSize = calculateSampleSize(targetImagePath, targetSize, 1.0f);
        Bitmap bitmap = BitmapHelper.loadBitmapWithRetries(targetImagePath, sampleSize, 4);
        if (bitmap == null) {
            ImageLoadResult imageLoadResult;

            File targetFile = new File(targetImagePath);
            // Any failure on an existing regular file is reported as out of memory.
            if (!targetFile.exists() || !targetFile.isFile()) {
                imageLoadResult = ImageLoadResult.fileNotFound;
            } else {
                imageLoadResult = ImageLoadResult.outOfMemory;
            }

            HandledExceptionLoggerFactory.getLogger().logMessage("ImageLoader load failed [" + imageLoadResult.getFailureReason() + "] for " + targetImagePath);

            return imageLoadResult;
        }

        return new ImageLoadResult(bitmap);
    }

}
