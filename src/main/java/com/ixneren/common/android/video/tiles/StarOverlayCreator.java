/*
 * Stroked yellow version of the star mask, using the same path and base parameters as
 * StarMaskCreator but with the paint built in createPaint.
 */
package com.ixneren.common.android.video.tiles;

import android.graphics.Paint;

import com.ixneren.common.math.MathF;

public class StarOverlayCreator extends BasePathOverlayCreator {
  private StarOverlayCreator() {
    super(StarMaskCreator.starPath, 0, 2.2f, 0f, 72);
  }

  @Override
  public Paint createPaint(int width, int height) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(0xfff9e160);
    p.setStyle(Paint.Style.STROKE);
    // The stroke is 2% of the shorter side but at least one pixel; for example, a 30-pixel side
    // gives 0.6, which is raised to 1.
    p.setStrokeWidth(MathF.maxFloat(1f, Math.min(width, height) * 0.02f));
    return p;
  }

  @Override
  public String getName() {
    return "staroverlay";
  }

  public static final class Factory implements TileBitmapCreator.Factory {
    @Override
    public TileBitmapCreator create() {
      return new StarOverlayCreator();
    }
  }
}
