/*
 * Colour overlay of spinning, multicoloured stars that fades out. The constructor builds
 * placements with StarsMaskCreator.addPathInfos, and drawTile sets a frame-based alpha, then draws
 * through StarsMaskCreator.drawStars with multicolour on.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StarsOverlayCreator extends OverlayTileBitmapCreator {
  /**
   * Every creator it makes gets the same colour array reference, which needs at least three
   * entries because drawStars reads indices 0 to 2.
   */
  public static final class Factory implements TileBitmapCreator.Factory {

    private int[] colors;


    public Factory(int[] multicolor) {
      this.colors = multicolor;
    }

    @Override
    public TileBitmapCreator create() {
      return new StarsOverlayCreator(colors);
    }
  }


  private List<StarsMaskCreator.PathInfo> pathInfos = new ArrayList<StarsMaskCreator.PathInfo>();
  private Matrix matrix = new Matrix();
  private Paint paint;
  private int[] colors;

  @Override
  public void drawTile(Context context, Canvas canvas, int frameNumber, int totalFrames) {
    // Linear fade: frame 0 gives 255, and with 10 frames, frame 9 gives 25.
    paint.setAlpha((int) (255 * (1 - ((float) frameNumber / (totalFrames)))));

    StarsMaskCreator.drawStars(canvas, frameNumber, totalFrames, paint, pathInfos, matrix, true, colors);
  }

  @Override
  public void setup(Context context, int totalTiles, int width, int height) {
    // No colour is set here; drawStars picks one per star from the array.
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);

  }

  private StarsOverlayCreator(int[] colors) {
    this.colors = colors;
    Random r = new Random();

    int tiles = 3;
    // A 3 by 3 grid with three stars per cell. Each cell has one random rotation in [-36, 36), so
    // its stars spin together; adding the five unrotated ones gives 32 stars.
    for (float y = 0; y < tiles; y++) {
      for (float x = 0; x < tiles; x++) {
        StarsMaskCreator.addPathInfos(pathInfos, r, tiles, y / tiles, 1f / tiles, x / tiles, 1f / tiles, 72 * r.nextFloat() - 36f);
      }
    }

    StarsMaskCreator.addPathInfos(pathInfos, r, 5, 0f, 1f, 0f, 1f, 0f);
  }
}
