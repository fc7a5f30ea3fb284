/*
 * Keeps each path's image dimensions and EXIF rotation in static maps, so repeated lookups skip
 * BitmapHelper's file reads. Every method locks on the class, so lookups from several threads are
 * serialized. Sizes that can't be read are not stored and are read again on each call, while
 * rotations are stored whatever their value.
 */
package com.ixneren.common.android;

import android.graphics.Point;

import com.ixneren.common.android.bitmaps.RawBitmapFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple cache to provide image sizes without loading
 * the files.
 * Obvious dangers in caching when someone replaces the file.
 * No easy way to tell when the cache is no longer valid.
 */
public abstract class ImageAspectRatioCache {
    private static Map<String, Point> dimensionsCache = new HashMap<String, Point>();
    private static Map<String, Integer> rotationCache = new HashMap<String, Integer>();
    
    public static int getExifRotation(String path) {
        int rotation;
        synchronized(ImageAspectRatioCache.class) {
            Integer cachedRotation = rotationCache.get(path);
            if (cachedRotation != null) {
                return cachedRotation.intValue();
            }
            rotation = BitmapHelper.getExifRotation(path);
            rotationCache.put(path, rotation);
        }
        return rotation;
    }
    
    public static Point getImageSize(String path) {
        Point size;
        synchronized(ImageAspectRatioCache.class) {
            size = dimensionsCache.get(path);
            if (size != null) {
                return size;
            }
            
            // Falls back to RawBitmapFile when BitmapHelper gives no usable size. An IOException
            // there leaves size as it was, possibly null or unknownSize, and that value is still
            // returned.
            size = BitmapHelper.getImageSize(path);
            if (!isValidSize(size)) {
                try {
                    size = RawBitmapFile.getBitmapDimensions(path);
                } catch (IOException e) {
                }
            }
                
            if (isValidSize(size)) {
                dimensionsCache.put(path, size);
            }
        }
        return size;
    }
    
    public static float getAspectRatio(String path) {
        float aspectRatio;
        synchronized(ImageAspectRatioCache.class) {
            aspectRatio = 1;
            
            // The nested call takes the same class lock again, which Java's reentrant monitors
            // allow; an invalid size gives a ratio of 1.
            Point size = getImageSize(path);
            if (isValidSize(size)) {
                aspectRatio = size.x/(float)size.y;
            }
        }
        return aspectRatio;
    }

    /**
     * Rejects null, BitmapHelper.unknownSize and any non-positive side.
     */
    private static boolean isValidSize(Point size) {
        return size != null &&
               !size.equals(BitmapHelper.unknownSize) &&
               size.x > 0 &&
               size.y > 0;
    }
}
