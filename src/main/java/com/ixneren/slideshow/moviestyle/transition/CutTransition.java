/*
 * Changes slides with no animation: both durations are 0, applyTransition adds nothing to the
 * script, and the base movement defaults stay.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class CutTransition extends CustomTransition {

  public static CutTransition instance = new CutTransition();

  private CutTransition() {
    super("cut", R.drawable.transition_cut);
  }

  @Override
  public int getTransitionDuration(int duration) {
    return 0;
  }

  /**
   * Leaves the script and both objects untouched; the switch comes only from the zero durations.
   */
  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script,
      GlScriptObject exitingObject, GlScriptObject enteringObject, int duration, int bgColor, Random r) {

  }

  @Override
  public int getOverlapDuration(int duration) {
    return 0;
  }

}
