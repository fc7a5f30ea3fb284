package com.ixneren.common.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads a cover's image off the UI thread: decoded at about the cover's size, scaled to it, with the
 * reflection added below. The result is handed to the cover on the UI thread.
 */
class BitmapLoadTask implements Runnable {
  private final CoverFlowView view;
  private final CoverItem item;
  private final int width;
  private final int height;
  private final int reflectionOffset;
  private final Resources resources;

  BitmapLoadTask(CoverFlowView view, CoverItem item, int width, int height, int reflectionOffset,
      Resources resources) {
    this.view = view;
    this.item = item;
    this.width = width;
    this.height = height;
    this.reflectionOffset = reflectionOffset;
    this.resources = resources;
  }

  @Override
  public void run() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(resources, item.imageResId, options);
    int sampleSize = 1;
    while (options.outWidth / (sampleSize * 2) >= width
        && options.outHeight / (sampleSize * 2) >= height) {
      sampleSize *= 2;
    }
    options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;
    Bitmap decoded = BitmapFactory.decodeResource(resources, item.imageResId, options);
    if (decoded == null) {
      // Keeps the placeholder; loading stays set so the cover is not queued again.
      return;
    }
    Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
    final Bitmap cover = BitmapReflection.addReflection(scaled, reflectionOffset, 0);
    if (scaled != decoded) {
      scaled.recycle();
    }
    decoded.recycle();
    view.post(new Runnable() {
      @Override
      public void run() {
        item.bitmap = cover;
        item.loading = false;
        view.invalidate();
      }
    });
  }
}
