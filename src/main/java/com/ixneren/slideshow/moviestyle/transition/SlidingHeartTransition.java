/*
 * Supplies the single heart variant of the sliding path transition, using the heart outline filled
 * in red on a white background, with its own stroke colour.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.graphics.Color;

import com.ixneren.common.android.video.tiles.HeartMaskCreator;
import com.ixneren.slideshow.lib.R;

public class SlidingHeartTransition  extends SlidingPathTransition {

  public static SlidingHeartTransition heart = new SlidingHeartTransition();

  private SlidingHeartTransition() {
    super("sliding_heart", R.drawable.t2, HeartMaskCreator.heartPath,
        Color.WHITE, Color.RED, 0xffffc0cb);
  }

}
