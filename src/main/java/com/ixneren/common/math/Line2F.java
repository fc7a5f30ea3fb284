/*
 * Measures distance and direction between two points; angle negates the y difference, so (0,0) to
 * (1,-1) gives π/4.
 */
package com.ixneren.common.math;

public class Line2F {
  public static float distance(float x1, float y1, float x2, float y2) {
    return Point2F.distance(x1, y1, x2, y2);
  }
  
  public static float angle(float x1, float y1, float x2, float y2) {
    return (float) Math.atan2(y1 - y2, x2 - x1);
  }
}
