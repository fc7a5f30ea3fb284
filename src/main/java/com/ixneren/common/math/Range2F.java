package com.ixneren.common.math;

/**
 * A number in a {@link Range2F} has a lowest and highest value (lower bound and
 * upper bound)
 */
public class Range2F {
  /**
   * Maps inValue linearly from the input range to the output range; remap(0, 10, 5, 100, 200) =
   * 150. Values outside the input range extrapolate rather than clamp.
   */
  public static float remap(float inLowerBound, float inUpperBound, float inValue, float outLowerBound, float outUpperBound) {
    // Equal output bounds return early, so a zero-width input range cannot turn the result into
    // NaN.
    if (outLowerBound == outUpperBound) return outLowerBound;
    return lerp(outLowerBound, outUpperBound, inverseLerp(inLowerBound, inUpperBound, inValue));
  }
  
  public static float inverseLerp(float lowerBound, float upperBound, float value) {
    // Equal bounds divide by zero and yield Infinity or NaN.
    return (value - lowerBound) / (upperBound - lowerBound);
  }

  public static float lerp(float lowerBound, float upperBound, float value) {
    return lowerBound + value * (upperBound - lowerBound);
  }
  /**
   * Clamps the {@code number} to be within the bounds of [{@code lowerBound}, {@code upperBound}]  
   */
  public static float clampFloat(float number, float lowerBound, float upperBound) {
    // Expects lowerBound <= upperBound.
    if (number < lowerBound) {
      return lowerBound;
    }
    if (number > upperBound) {
      return upperBound;
    }
    return number;
  }
  
  public static int clampInt(int number, int lowerBound, int upperBound) {
    if (number < lowerBound) {
      return lowerBound;
    }
    if (number > upperBound) {
      return upperBound;
    }
    return number;
  }
}
