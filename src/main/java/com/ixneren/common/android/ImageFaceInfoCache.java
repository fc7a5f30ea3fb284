/*
 * Keeps, in a static map without locking, the first area of interest found for each image path,
 * with NO_FACE recording that none was found. getInterest returns null both for unknown paths and
 * for NO_FACE, so hasInterest is how callers tell a checked path from an unchecked one.
 */
package com.ixneren.common.android;

import com.ixneren.common.android.media.model.ImageAreaOfInterest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ImageFaceInfoCache {

    private static Map<String, ImageAreaOfInterest> interestCache = new HashMap<String, ImageAreaOfInterest>();
    private static final ImageAreaOfInterest NO_FACE = new ImageAreaOfInterest(-1, -1, -1, -1);

    public static ImageAreaOfInterest getInterest(String path) {
        ImageAreaOfInterest cached = interestCache.get(path);
        if (cached == null) {
            return null;
        }
        if (cached.equals(NO_FACE)){
            return null;
        }
        return cached;
    }

    public static boolean hasInterest(String path) {
        return interestCache.get(path) != null;
    }

    public static void putNoFace(String path) {
        interestCache.put(path, NO_FACE);
    }

    public static void putInterest(String path, ImageAreaOfInterest interest) {
        interestCache.put(path, interest);
    }

    public static void putFirstInterest(String path, List<? extends ImageAreaOfInterest> interests) {
        // An empty list records NO_FACE, so the path still counts as checked.
        if (interests.size() > 0) {
            putInterest(path, interests.get(0));
        } else {
            putNoFace(path);
        }
    }

}
