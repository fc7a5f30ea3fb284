package com.ixneren.common.android.media.model;

/**
 * One stroke drawn over an image: its colour, width and points (x, y pairs). Stored by the undo
 * states, which keep a copy of each stroke.
 */
public class DrawingStroke implements Cloneable {
  private int color;
  private float width;
  private float[] points = new float[0];

  @Override
  public DrawingStroke clone() {
    try {
      DrawingStroke copy = (DrawingStroke) super.clone();
      copy.points = points.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
