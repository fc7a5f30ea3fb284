// Stands in for Mobile Vision's Detector (play-services-vision, not on Maven Central).
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
  public abstract SparseArray<T> detect(Frame frame);

  public boolean isOperational() {
    return true;
  }

  public boolean setFocus(int id) {
    return false;
  }

  public void release() {
  }
}
