package com.ixneren.common.android;

import android.graphics.Bitmap;

/**
 * One cover of a {@link CoverFlowView}: its id, the texts shown under it while it has the focus,
 * and the drawable resource its image is loaded from.
 */
public class CoverItem {
  public final String id;
  public final String title;
  public final String subtitle;
  final int imageResId;

  /**
   * The loaded image with its reflection, or null while not loaded.
   */
  Bitmap bitmap;
  boolean loading;

  public CoverItem(String id, String title, String subtitle, int imageResId) {
    this.id = id;
    this.title = title;
    this.subtitle = subtitle;
    this.imageResId = imageResId;
  }
}
