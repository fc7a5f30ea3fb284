/*
 * Base for overlay creators, whose tiles are full-colour ARGB_8888 bitmaps.
 */
package com.ixneren.common.android.video.tiles;

import android.graphics.Bitmap;

public abstract class OverlayTileBitmapCreator extends TileBitmapCreator {

  @Override
  public Bitmap.Config getConfig() {
    return Bitmap.Config.ARGB_8888;
  }
}
