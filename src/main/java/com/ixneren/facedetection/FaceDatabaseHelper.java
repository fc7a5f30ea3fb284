/*
 * Loads the MediaStore mini thumbnail for an image, turns it upright when an orientation is given,
 * runs the face-rect detector on it and hands the found areas, scaled to the bitmap size, to the
 * face database under the image path. detectFacesInThumbnail feeds detectFacesAndStore, which can
 * also be called directly with a bitmap already in memory. Failures are logged and reported as
 * false instead of being thrown.
 */
package com.ixneren.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.List;

public class FaceDatabaseHelper {
    private static final String TAG = "FaceDatabaseHelper";

    /**
     * Detect faces in specific file that has thumbnail.
     * @param thumbnailContentId The content id of the thumbnail image that is related to an image.
     */
    public static boolean detectFacesInThumbnail(Context context, long thumbnailContentId, String path, int orientation, FaceDatabase imageAreasStorage, FaceRectsDetector faceRectsDetector) {
        if (context == null) {
            return false;
        }

        try {
            Bitmap bitmap = loadThumbnail(context, thumbnailContentId);
            if (bitmap != null) {
                // Zero skips the copy; otherwise the bitmap is replaced by a rotated copy, e.g. 90
                // turns a 96x128 thumbnail into 128x96, so the stored areas match the upright
                // image.
                if (orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                return detectFacesAndStore(bitmap, path, imageAreasStorage, faceRectsDetector);
            } else {
                Log.logWarning(TAG, "could not load thumbnail bitmap: " + thumbnailContentId + " path: " + path);
            }
        } catch (Throwable t) {
            Log.logError(TAG, "error: ", t);
        }
        return false;
    }

    public static boolean detectFacesAndStore(Bitmap bitmap, String path, FaceDatabase imageAreasStorage, FaceRectsDetector faceRectsDetector) {
        if (bitmap == null) {
            return false;
        }

        try {
            // At most 5 faces, rectangles only.
            List<ImageAreaOfInterest2> faceAreas = faceRectsDetector.detectFaces(bitmap, 5, FaceRectsDetector.Mode.FACE_RECTS_ONLY);
            List<ImageAreaOfInterest2> relativeAreas = ImageAreaOfInterest2.toRelative(faceAreas, bitmap.getWidth(), bitmap.getHeight());
            // The store is called even when no face was found; only the return value tells the two
            // cases apart.
            imageAreasStorage.putLegacyAreas(path, relativeAreas);
            return !relativeAreas.isEmpty();
        } catch (Throwable t) {
            Log.logError(TAG, "error: ", t);
        }
        return false;
    }

    private static Bitmap loadThumbnail(Context context, long thumbnailContentId) {
        try {
            return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailContentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Throwable t) {
            return null;
        }
    }
}
