/*
 * Builds tile providers and masks: it picks the largest tile size whose grid fits the requested
 * tile count into a texture, then wraps the creator in a DynamicTilesBitmapProvider, and
 * optionally in a DynamicMask. StaticPathTileCreator draws one fixed path on every frame.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import android.util.Size;
import com.ixneren.common.android.video.DynamicMask;
import com.ixneren.common.android.video.DynamicTilesBitmapProvider;

public class TileBitmapUtil {

  /**
   * The path is copied at construction, so later edits to the caller's Path do not reach it.
   * Coordinates are treated as unit-scale.
   */
  private static class StaticPathTileCreator extends MaskTileBitmapCreator {


    private Paint paint;
    private Matrix matrix = new Matrix();
    private Path path;

    StaticPathTileCreator(Path p) {
      path = new Path(p);
    }

    @Override
    public void drawTile(Context context, Canvas canvas, int frameNumber, int totalFrames) {
      // The larger side is used: a 256 by 128 tile scales by 256, so a path filling [0, 1] is cut
      // off at the bottom.
      int size = Math.max(canvas.getWidth(), canvas.getHeight());

      matrix.reset();
      matrix.postScale(size, size);

      // Transforming into a new Path keeps the stored path unscaled, so the scale does not
      // compound across frames.
      Path scaled = new Path();
      path.transform(matrix, scaled);

      canvas.drawPath(scaled, paint);

    }

    @Override
    public String getName() {
      return "staticpath:" + path;
    }


    @Override
    public void setup(Context context, int totalTiles, int width, int height) {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void release() {
      paint = null;
    }

  }

  /**
   * Tries column counts 1..tiles. Width is surfaceWidth/c, height is width/ratio, and rows are
   * surfaceHeight/h; it keeps the largest area whose rows·columns reach tiles, else null. Example:
   * 2048², ratio 16/9, 30 tiles: c = 4 gives 512x288 with 7 rows, so 28 fails; c = 5 gives 409x230
   * with 8 rows, so 40 wins. The ratio must keep h at least 1, or the division throws.
   */
  public static Size findTileSize(int surfaceWidth, int surfaceHeight, float fullToTileRatio, int tiles) {
    Size result = null;
    for (int c = 1; c <= tiles; c++) {
      int w = surfaceWidth / c;
      int h = (int) (w / fullToTileRatio);

      int r = surfaceHeight / h;

      if (r * c >= tiles) {
        // With the strict comparison, a tie keeps the smaller column count.
        if (result == null || result.getWidth() * result.getHeight() < w * h) {
          result = new Size(w, h);
        }

      }
    }

    return result;
  }

  public static DynamicMask createMask(int tiles, MaskTileBitmapCreator maskCreator, float fullToTileRatio, int durationMs) {
    // The tiles are laid out within a fixed 2048x2048 texture.
    DynamicTilesBitmapProvider bp = createTilesProvider(tiles, maskCreator, 2048, 2048, fullToTileRatio);
    return new DynamicMask(durationMs, bp);
  }

  /**
   * Same 2048 by 2048 layout as createMask, returned without the mask wrapper.
   */
  public static DynamicTilesBitmapProvider createProvider(int tiles, TileBitmapCreator creator, float fullToTileRatio, int durationMs) {
    return createTilesProvider(tiles, creator, 2048, 2048, fullToTileRatio);
  }

  /**
   * One 256 by 256 tile fills the whole texture and repeats the same path on every frame.
   */
  public static DynamicMask createPathMask(Path path, int durationMs) {
    Size fullSize = new Size(256, 256);
    DynamicTilesBitmapProvider bp = newTilesProvider(fullSize, fullSize, 1, new StaticPathTileCreator(path));
    return new DynamicMask(durationMs, bp);
  }


  public static DynamicTilesBitmapProvider createTilesProvider(int tiles, TileBitmapCreator creator, int fullSurfaceWidth, int fullSurfaceHeight,
      float fullToTileRatio) {
    // If no layout fits, this is null and newTilesProvider fails when it reads the size.
    Size tileSize = findTileSize(fullSurfaceWidth, fullSurfaceHeight, fullToTileRatio, tiles);
    Size fullSize = new Size(fullSurfaceWidth, fullSurfaceHeight);
    return newTilesProvider(fullSize, tileSize, tiles, creator);
  }

  private static DynamicTilesBitmapProvider newTilesProvider(Size textureSize, Size tileSize, int tiles, TileBitmapCreator creator) {
    return new DynamicTilesBitmapProvider(creator, textureSize.getWidth(), textureSize.getHeight(), tileSize.getWidth(), tileSize.getHeight(), tiles);
  }
}
