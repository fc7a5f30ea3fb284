/*
 * Supplies the single star variant of the sliding path transition: star outlines on a black
 * background, with one colour used for both fill and stroke.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.graphics.Color;

import com.ixneren.common.android.video.tiles.StarMaskCreator;
import com.ixneren.slideshow.lib.R;

public class SlidingStarTransition  extends SlidingPathTransition {

  public static SlidingStarTransition star = new SlidingStarTransition();

  private SlidingStarTransition() {
    super("sliding_star", R.drawable.u2, StarMaskCreator.starPath,
        Color.BLACK, 0xfff9e160, 0xfff9e160);
  }

}
