/*
 * Mask of many stars that pop in at random early moments and grow until the last frame fills the
 * tile. The constructor generates placements once, setup makes the paint that drawTile needs, and
 * StarsOverlayCreator reuses the static drawStars and addPathInfos.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StarsMaskCreator extends MaskTileBitmapCreator {

  /**
   * positionX and positionY are fractions of the tile width and height. appearance is the
   * normalised time in [0, 0.1) when the star starts, and rotation is a degree factor scaled by
   * time.
   */
  static class PathInfo {
    float positionX;
    float positionY;
    float appearance;
    float rotation;
  }

  static final GeneralPath starPath =
      GeneralPath.parse("M -.01 -.48 L .14 -.17 L .50 -.12 L .25 .12 L .31 .47 L .01 .30 L -.30 .47 L -.24 .14 L -.50 -.11 L -.16 -.16 Z");

  static void drawStars(Canvas canvas, int frameNumber, int totalFrames, Paint paint, List<PathInfo> paths, Matrix m, boolean useMulticolor,
      int[] multicolor) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();

    final float minStarSize = Math.min(w, h) * 0.01f;
    final float maxStarSize = Math.max(w, h) * 0.25f;

    // On the last frame the whole tile is filled, so the animation ends fully covered whatever the
    // star sizes.
    if (frameNumber == totalFrames - 1) {
      canvas.drawRect(0, 0, w, h, paint);
    } else {
      for (PathInfo pi : paths) {
        // The first frame gives 0 and the last gives 1; stars with appearance at or below t are
        // drawn.
        float t = (float) frameNumber / (float) (totalFrames - 1);

        if (t >= pi.appearance) {
          // Size maps appearance to minStarSize and 1.3·appearance + 0.3 to maxStarSize. For a
          // 1000 by 1000 tile and appearance 0, the star grows from 10 to 250 by t = 0.3.
          float starSize = Range2F.remap(pi.appearance, 1.3f * pi.appearance + 0.3f, t, minStarSize, maxStarSize);

          Path p = starPath.toPath();

          // Order matters: scaling and rotating happen about the origin, which is the star's
          // centre, and only then does the star move to its place. Translating first would swing
          // it around the tile corner.
          m.reset();
          m.postScale(starSize, starSize);
          // The angle is rotation·6·t degrees, so rotation 30 gives 180° at t = 1, and rotation 0
          // never spins.
          m.postRotate(pi.rotation * t * 6f);
          m.postTranslate(pi.positionX * w, pi.positionY * h);


          p.transform(m);

          // The colour slot comes from pixel position plus rotation modulo 3, so a star keeps its
          // colour across frames. A negative remainder falls to the last branch. With multicolour
          // on, the array needs three entries.
          int index = (int) ((pi.positionX * w + pi.positionY * h + pi.rotation) % 3);

          if (useMulticolor) {
            // keep original alpha
            int alpha = paint.getAlpha();

            if (index == 0) {
              paint.setColor(multicolor[0]);

            } else if (index == 1) {
              paint.setColor(multicolor[1]);

            } else {
              paint.setColor(multicolor[2]);
            }

            // setColor also replaced the alpha, so the caller's fade alpha is put back.
            paint.setAlpha(alpha);

          }

          canvas.drawPath(p, paint);
        }
      }
    }
  }

  /**
   * Star placements are built in the constructor; the matrix is reset before each star.
   */
  private List<PathInfo> pathInfos = new ArrayList<PathInfo>();
  private Matrix matrix = new Matrix();
  private Paint paint;

  @Override
  public void drawTile(Context context, Canvas canvas, int frameNumber, int totalFrames) {
    drawStars(canvas, frameNumber, totalFrames, paint, pathInfos, matrix, false, null);
  }

  /**
   * Adds count stars uniformly inside [startX, startX+sizeX) by [startY, startY+sizeY), each with
   * the given rotation.
   */
  static void addPathInfos(List<PathInfo> pathInfos, Random r, int count, float startX, float sizeX, float startY, float sizeY, float rotation) {
    for (int i = 0; i < count; i++) {
      PathInfo pi = new PathInfo();
      pi.positionX = startX + r.nextFloat() * sizeX;
      pi.positionY = startY + r.nextFloat() * sizeY;
      // Every star appears within the first tenth of the animation.
      pi.appearance = Range2F.remap(0f, 1f, r.nextFloat(), 0f, 0.1f);
      pi.rotation = rotation;
      pathInfos.add(pi);
    }
  }

  @Override
  public void setup(Context context, int totalTiles, int width, int height) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffff0000);
  }

  @Override
  public void release() {
    // nothing to release
  }

  private StarsMaskCreator() {
    Random r = new Random();

    int tiles = 4;
    // Three stars go into each of the 16 grid cells so that none stays empty, then five go
    // anywhere, for 53 in total.
    for (float y = 0; y < tiles; y++) {
      for (float x = 0; x < tiles; x++) {
        addPathInfos(pathInfos, r, 3, y / tiles, 1f / tiles, x / tiles, 1f / tiles, 0f);
      }
    }

    addPathInfos(pathInfos, r, 5, 0f, 1f, 0f, 1f, 0f);

  }

  public static final class Factory implements TileBitmapCreator.Factory {
    @Override
    public TileBitmapCreator create() {
      return new StarsMaskCreator();
    }
  }
}
