/*
 * Colour overlay of hearts that fades out over the animation. The constructor builds the heart
 * placements once, setup creates the pink fill paint, and drawTile sets a per-frame alpha and
 * passes the list, the paint and a reused matrix to HeartsMaskCreator.drawHearts.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HeartsOverlayCreator extends OverlayTileBitmapCreator {

  private List<HeartsMaskCreator.PathInfo> pathInfos = new ArrayList<HeartsMaskCreator.PathInfo>();
  private Matrix matrix = new Matrix();
  private Paint paint;

  @Override
  public void drawTile(Context context, Canvas canvas, int frameNumber, int totalFrames) {
    // Alpha falls linearly with the frame and never reaches zero: frame 0 gives 256, which is
    // clamped to 255. With 10 frames, frame 5 gives 128 and the last frame gives 25.
    paint.setAlpha(Math.min(255, (int) (256 * (1 - ((float) frameNumber / (totalFrames))))));
    HeartsMaskCreator.drawHearts(canvas, frameNumber, totalFrames, paint, pathInfos, matrix);
  }

  @Override
  public void setup(Context context, int totalTiles, int width, int height) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFFB6868);
  }

  private HeartsOverlayCreator() {
    Random r = new Random();

    int tiles = 3;
    // Each cell of a 3 by 3 grid gets one random rotation in [-40, 40). A final pass then covers
    // the whole tile with rotation 0.
    for (float y = 0; y < tiles; y++) {
      for (float x = 0; x < tiles; x++) {
        HeartsMaskCreator.addPaths(pathInfos, r, tiles, y / tiles, (y + 1) / tiles, x / tiles, (x + 1) / tiles, 80 * r.nextFloat() - 40f);
      }
    }

    HeartsMaskCreator.addPaths(pathInfos, r, 5, 0f, 1f, 0f, 1f, 0f);
  }

  public static final class Factory implements TileBitmapCreator.Factory {
    @Override
    public TileBitmapCreator create() {
      return new HeartsOverlayCreator();
    }
  }
}
