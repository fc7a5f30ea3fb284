/*
 * Float and int helpers: thin casts over java.lang.Math plus hand-written comparisons, rounding
 * and angle normalization.
 */
package com.ixneren.common.math;

/**
 * An extension of {@link java.lang.Math} that provides 32 bit float
 * variants of its methods.
 */
public class MathF {

  public static float maxFloat(float value1, float value2) {
    return Math.max(value1, value2);
  }

  public static int maxInt(int value1, int value2) {
    return Math.max(value1, value2);
  }

  public static float minFloat(float value1, float value2) {
    return Math.min(value1, value2);
  }

  public static int minInt(int value1, int value2) {
    return Math.min(value1, value2);
  }
  
  public static float cos(float value) {
    return (float) Math.cos(value);
  }

  public static float sin(float value) {
    return (float) Math.sin(value);
  }

  public static float sqrt(float value) {
    return (float) Math.sqrt(value);
  }

  public static float toDegrees(float radians) {
    // Normalizing first keeps the result within [0, 360) degrees: -π/2 becomes 3π/2, then 270.
    return normalizeAngle(radians) * 180f / (float) Math.PI ;
  }
  
  public static float abs(float f) {
    return f >= 0 ? f : -f;
  }
  
  public static int ceilAwayFromZero(float f) {
    // The int cast truncates toward zero, so one is added away from zero only when a fraction was
    // lost: 1.2 gives 2, -1.2 gives -2, 3.0 gives 3.
    int i = (int) f;
    return i != f ? i + (f > 0 ? 1 : -1) : i;
  }
  
  public static int truncate(float f) {
    return (int) f;
  }
  
  public static float maxNaN(float f1, float f2) {
    // A comparison involving NaN is false, so f2 is returned: maxNaN(NaN, 1) is 1 but maxNaN(1,
    // NaN) is NaN; minNaN behaves the same way.
    return (f1 > f2) ? f1 : f2;
  }
  
  public static float maxFloatInt(float f1, int i2) {
    float f2 = i2;
    return (f1 > f2) ? f1 : f2;
  }
  
  public static float maxIntFloat(int i1, float f2) {
    float f1 = i1;
    return (f1 > f2) ? f1 : f2;
  }
    
  public static float minNaN(float f1, float f2) {
    return (f1 < f2) ? f1 : f2;
  }
  
  public static float minFloatInt(float f1, int i2) {
    float f2 = i2;
    return (f1 < f2) ? f1 : f2;
  }
  
  public static float minIntFloat(int i1, float f2) {
    float f1 = i1;
    return (f1 < f2) ? f1 :f2; 
  }
  
  /**
   * Normalizes an angle in radians to the range [0, 2 * PI).
   */
  public static float normalizeAngle(float radians) {
    // Java's % keeps the sign of the dividend, so negative inputs land in (-2π, 0) and need one
    // shift: -1 becomes about 5.283.
    float normalizedAngle = radians % (2f * (float)Math.PI);
    if (normalizedAngle < 0) {
      normalizedAngle = normalizedAngle + 2f * (float)Math.PI;
    }
    return normalizedAngle;
  }
  
  public static int roundHalfAway(float f) {
    // Adding ±0.5 then truncating rounds halves away from zero: 2.5 gives 3, -2.5 gives -3, 2.4
    // gives 2.
    return (int) (f + (f > 0 ? .5f : -.5f));
  }
}
