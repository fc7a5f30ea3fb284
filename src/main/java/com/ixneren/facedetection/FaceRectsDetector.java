/*
 * Contract for face-rectangle detectors: callers can ask whether a mode works, detect up to a
 * given number of faces in a bitmap in that mode, read the image sizes the implementation prefers
 * and accepts, and release it.
 */
package com.ixneren.facedetection;

import android.graphics.Bitmap;

import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.io.IOException;
import java.util.List;

public interface FaceRectsDetector {

    public static enum Mode {
        SUPPORT_FOLLOWUP_IN_REGION_FACE_LANDMARKS_DETECTION,

        /**
         * should detect and return only face areas
         */
        FACE_RECTS_ONLY,

        /**
         * returns face areas together with extra classification info.
         */
        FACE_RECTS_WITH_EXTRA_INFO,
    }

    public boolean isModeOperational(Mode mode);

    public List<ImageAreaOfInterest2> detectFaces(Bitmap faceBitmap, int maxNumberOfFaces, Mode mode) throws IOException;

    public void release();

    public int getPreferredImageSize();

    public int getMaxImageSize();

}
