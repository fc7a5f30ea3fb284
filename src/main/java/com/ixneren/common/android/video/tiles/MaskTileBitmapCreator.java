/*
 * Base for mask creators, whose tiles are alpha-only ALPHA_8 bitmaps.
 */
package com.ixneren.common.android.video.tiles;

import android.graphics.Bitmap;

public abstract class MaskTileBitmapCreator extends TileBitmapCreator {

  @Override
  public Bitmap.Config getConfig() {
    return Bitmap.Config.ALPHA_8;
  }
}
