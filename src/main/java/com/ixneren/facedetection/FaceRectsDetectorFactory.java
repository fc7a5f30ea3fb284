/*
 * Lazily builds one shared GoogleFaceRectsDetector, using the first caller's context, and hands
 * that same instance to every later caller.
 */
package com.ixneren.facedetection;

import android.content.Context;

public class FaceRectsDetectorFactory {
    private static FaceRectsDetector instance;

    public static FaceRectsDetector getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleFaceRectsDetector(context);
            new StringBuilder().append("Created faceRectsDetector: ").append(instance.getClass().getSimpleName());
        }
        return instance;
    }

}
