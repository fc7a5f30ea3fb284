// Stands in for Mobile Vision's Face (the stand-in detector finds none, so none is made).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public abstract class Face {
  public abstract PointF getPosition();

  public abstract float getWidth();

  public abstract float getHeight();

  public abstract float getIsLeftEyeOpenProbability();

  public abstract float getIsRightEyeOpenProbability();

  public abstract float getIsSmilingProbability();
}
