// Stands in for Mobile Vision's FaceDetector. The face model lives in Play services, which this build
// lacks: the stand-in runs but finds no faces in any frame.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public final class FaceDetector extends Detector<Face> {
  public static final int NO_LANDMARKS = 0;
  public static final int NO_CLASSIFICATIONS = 0;
  public static final int ALL_CLASSIFICATIONS = 1;
  public static final int FAST_MODE = 0;

  private FaceDetector() {
  }

  @Override
  public SparseArray<Face> detect(Frame frame) {
    return new SparseArray<>();
  }

  public static class Builder {
    public Builder(Context context) {
    }

    public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
      return this;
    }

    public Builder setClassificationType(int classificationType) {
      return this;
    }

    public Builder setLandmarkType(int landmarkType) {
      return this;
    }

    public Builder setTrackingEnabled(boolean trackingEnabled) {
      return this;
    }

    public Builder setMode(int mode) {
      return this;
    }

    public FaceDetector build() {
      return new FaceDetector();
    }
  }
}
