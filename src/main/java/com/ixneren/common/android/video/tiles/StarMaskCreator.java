/*
 * Star-shaped mask that hands a single ten-point star outline and fixed parameters to
 * BasePathMaskCreator.
 */
package com.ixneren.common.android.video.tiles;

import com.ixneren.common.android.GeneralPath;

public class StarMaskCreator extends BasePathMaskCreator {

  /**
   * Unit-sized outline centred on the origin, within about ±0.5, which StarOverlayCreator shares.
   */
  public static final GeneralPath starPath =
      GeneralPath.parse("M -.01 -.48 L .14 -.17 L .50 -.12 L .25 .12 L .31 .47 L .01 .30 L -.30 .47 L -.24 .14 L -.50 -.11 L -.16 -.16 Z");

  private StarMaskCreator() {
    super(starPath, 0, 2.2f, 0f, 72);
  }

  @Override
  public String getName() {
    return "star";
  }


  public static final class Factory implements TileBitmapCreator.Factory {
    @Override
    public TileBitmapCreator create() {
      return new StarMaskCreator();
    }
  }
}
