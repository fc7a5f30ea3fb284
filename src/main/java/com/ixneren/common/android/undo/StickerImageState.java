/*
 * Sticker snapshot that copies the frame and bitmap ids of a base state, stamps the current time,
 * and records the sticker's image URI, width, rotation, center, opacity, vertical scale and
 * mirroring.
 */
package com.ixneren.common.android.undo;

public class StickerImageState extends ImageState {
  private float width;
  private float centerY;
  private float centerX;
  private float opacity;
  private String imageUri;
  private float rotate;
  /**
   * A default-built state keeps vertical scale 1 and no mirroring instead of zero values.
   */
  private float scaleY = 1;
  private boolean mirror = false;

  public StickerImageState() {
    super();
  }
  
  /**
   * The arguments are ordered width, rotate, centerX, centerY, opacity, scaleY, mirror, which
   * differs from the field order.
   */
  public StickerImageState(ImageState state, String imageUri, float width, float rotate, float centerX, float centerY, float opacity, float scaleY, boolean mirror) {
    this.frameId = state.getFrameId();
    this.bitmapId = state.getBitmapId();
    this.timestamp = System.currentTimeMillis();
    this.imageUri = imageUri;
    this.width = width;
    this.rotate = rotate;
    this.centerX = centerX;
    this.centerY = centerY;
    this.opacity = opacity;
    this.scaleY = scaleY;
    this.mirror = mirror;
  }

  public float getCenterX() {
    return centerX;
  }

  public float getCenterY() {
    return centerY;
  }

  public String getImageUri() {
    return imageUri;
  }

  public float getOpacity() {
    return opacity;
  }

  public float getRotate() {
    return rotate;
  }

  public float getScaleY() {
    return scaleY;
  }

  public float getWidth() {
    return width;
  }

  public boolean isMirror() {
    return mirror;
  }
}
