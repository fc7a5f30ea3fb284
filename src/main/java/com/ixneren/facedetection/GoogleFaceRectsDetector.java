/*
 * Implements the face-rect contract with the Play Services vision FaceDetector, each one wrapped
 * in a SafeFaceDetector. One detector per mode is built on first use and cached in a map, so every
 * public call first makes sure the detector for its mode exists and then reuses it. Results become
 * pixel areas given by their corners, and in the extra-info mode they also carry eye and smile
 * probabilities serialized as JSON. Cached detectors are not released.
 */
package com.ixneren.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.gson.Gson;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleFaceRectsDetector implements FaceRectsDetector {
    /**
     * Filled only by prepareDetector and never emptied, so a mode's detector lives as long as this
     * object.
     */
    private Map<Mode, Detector<Face>> detectors;
    private final Context appContext;
    private Gson gson;

    public GoogleFaceRectsDetector(Context context) {
        detectors = new HashMap<>();
        gson = new Gson();
        // The cache is tied to the application context, not to the Activity or other context
        // passed in.
        this.appContext = context.getApplicationContext();
    }

    private SparseArray<Face> runDetection(Bitmap cropBitmap, Mode mode) {
        prepareDetector(mode);

        Detector<Face> detector = detectors.get(mode);
        Frame frame = new Frame.Builder().setBitmap(cropBitmap).build();
        // Returns the detected faces keyed by id; detectFaces reads them by position.
        return detector.detect(frame);
    }


    private static Detector<Face> createDetector(Context context, Mode mode) {
        // Only the extra-info mode turns on classifications; the other two modes share the plain
        // setup. Both setups return at most the single most prominent face, with no landmarks, no
        // tracking and fast mode.
        if (mode == Mode.FACE_RECTS_WITH_EXTRA_INFO) {
            FaceDetector faceDetector = new FaceDetector.Builder(context)
                    .setProminentFaceOnly(true) // return only one face
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .setLandmarkType(FaceDetector.NO_LANDMARKS)
                    .setTrackingEnabled(false)
                    .setMode(FaceDetector.FAST_MODE)
                    .build();
            return new SafeFaceDetector(faceDetector);
        } else {
            FaceDetector faceDetector = new FaceDetector.Builder(context)
                    .setProminentFaceOnly(true) // return only one face
                    .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                    .setLandmarkType(FaceDetector.NO_LANDMARKS)
                    .setTrackingEnabled(false)
                    .setMode(FaceDetector.FAST_MODE)
                    .build();
            return new SafeFaceDetector(faceDetector);
        }
    }

    private void prepareDetector(Mode mode) {
        if (!detectors.containsKey(mode)) {
            detectors.put(mode, createDetector(appContext, mode));
            new StringBuilder().append("preparing mode: ").append(mode.name());
        }
    }

    @Override
    public boolean isModeOperational(Mode mode) {
        prepareDetector(mode);
        // Because prepareDetector runs first, this check itself builds and caches the mode's
        // detector if it was missing.
        return detectors != null && detectors.get(mode) != null && detectors.get(mode).isOperational();
    }

    @Override
    public List<ImageAreaOfInterest2> detectFaces(Bitmap cropBitmap, int numFaces, Mode mode) throws IOException {
        prepareDetector(mode);
        SparseArray<Face> faceSparseArray = runDetection(cropBitmap, mode);

        List<ImageAreaOfInterest2> res = new ArrayList<>(faceSparseArray.size());

        // Stops after numFaces results. Faces are read by position, whatever their id keys; a
        // null entry is skipped.
        for (int i = 0; i < faceSparseArray.size() && i < numFaces; i++) {
            Face face = faceSparseArray.valueAt(i);
            if (face == null) {
                continue;
            }
            // Stays null unless the mode is FACE_RECTS_WITH_EXTRA_INFO.
            String extra = null;

            if (mode == Mode.FACE_RECTS_WITH_EXTRA_INFO) {
                // Keys lep, rep and sp hold the left-eye-open, right-eye-open and smiling
                // probabilities, written by Gson as one JSON object string.
                Map<String, Object> map = new HashMap<>(3);
                map.put("lep", face.getIsLeftEyeOpenProbability());
                map.put("rep", face.getIsRightEyeOpenProbability());
                map.put("sp", face.getIsSmilingProbability());
                extra = gson.toJson(map);
            }

            // Corners are (x, y, x+width, y+height) in bitmap pixels, e.g. position (40, 60) and
            // size 100x120 give (40, 60, 140, 180).
            res.add(new ImageAreaOfInterest2(face.getPosition().x, face.getPosition().y,
                    face.getPosition().x + face.getWidth(), face.getPosition().y + face.getHeight(),
                    extra));
        }
        return res;
    }

    @Override
    public void release() {
        // detectors are kept around, not released
        Log.noOp();
    }

    @Override
    public int getMaxImageSize() {
        // Same 1280 limit above which SafeFaceDetector returns no faces.
        return 1280;
    }

    @Override
    public int getPreferredImageSize() {
        return 512;
    }

}
