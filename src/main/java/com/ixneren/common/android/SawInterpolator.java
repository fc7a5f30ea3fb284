package com.ixneren.common.android;

import android.view.animation.Interpolator;

/**
 * Swings back and forth: goes 0 -> 1 -> 0 the given number of times over the animation.
 */
public class SawInterpolator implements Interpolator {
  private final int cycles;

  public SawInterpolator(int cycles) {
    this.cycles = cycles;
  }

  @Override
  public float getInterpolation(float input) {
    float phase = (input * cycles) % 1f;
    if (input >= 1f) {
      phase = 1f;
    }
    return phase < 0.5f ? phase * 2 : (1f - phase) * 2;
  }
}
