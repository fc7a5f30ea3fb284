package com.ixneren.common.math;

/**
 * A point is a coordinate in the 2 dimensional space.
 */
public class Point2F {

  /**
   * The x coordinate.
   */
  public float x;

  /**
   * The y coordinate.
   */
  public float y;

  /**
   * Creates a point with coordinates (x, y)
   */
  public Point2F(float x, float y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Default constructor - creates a point with coordinates (0, 0)
   */
  public Point2F() {
  }

  /**
   * @return The distance from (x1, y1) to (x2,  y2).
   */
  public static float distance(float x1, float y1, float x2, float y2) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    return MathF.sqrt(dx * dx + dy * dy);
  }
  
  /**
   * Integral coordinates print without ".0": (3, 2.5) gives "3,2.5".
   */
  static String formatPair(float x, float y) {
    StringBuilder pb = new StringBuilder();
    int ix = (int) x;
    if (x == ix) {
      pb.append(ix);
    } else {
      pb.append(x);
    }
    pb.append(",");
    int iy = (int) y;
    if (y == iy) {
      pb.append(iy);
    } else {
      pb.append(y);
    }
    
    return pb.toString();
  }
  
  /**
   * Sets the coordinates of this point.
   */
  public void setCoordinates(float x, float y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public boolean equals(Object obj) {
    // Exact float comparison, so points differing only by rounding error are unequal.
    if (!(obj instanceof Point2F)) {
      return false;
    }
    Point2F point = (Point2F) obj;
    return (x == point.x && y == point.y);
  }
  
  @Override
  public int hashCode() {
    // Derived only from x and y, so equal points always hash equally.
    return Float.floatToIntBits(3 * x + y);
  }
  
  @Override
  public String toString() {
    return "[" + formatPair(x, y) + "]";
  }
}
