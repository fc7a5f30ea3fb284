/*
 * Text snapshot that copies the frame and bitmap ids of a base state, stamps the current time, and
 * keeps the given TextSpec reference along with width, rotation, scale, center and vertical scale.
 */
package com.ixneren.common.android.undo;

import com.ixneren.common.android.textrendering.TextSpec;

public class TextImageState extends ImageState {
  private float width;
  private float centerY;
  private float centerX;
  private float scale;
  private float rotate;
  private TextSpec textSpec;
  /**
   * Stays 1 when the state is built with the no-argument constructor.
   */
  private float scaleY = 1;

  public TextImageState() {
    super();
  }
  
  /**
   * The arguments are ordered width, rotate, scale, centerX, centerY, scaleY.
   */
  public TextImageState(ImageState state, TextSpec textSpec, float width, float rotate, float scale, float centerX, float centerY, float scaleY) {
    this.frameId = state.getFrameId();
    this.bitmapId = state.getBitmapId();
    this.timestamp = System.currentTimeMillis();
    this.textSpec = textSpec;
    this.width = width;
    this.rotate = rotate;
    this.scale = scale;
    this.centerX = centerX;
    this.centerY = centerY;
    this.scaleY = scaleY;
  }

  public float getCenterX() {
    return centerX;
  }

  public float getCenterY() {
    return centerY;
  }

  public float getRotate() {
    return rotate;
  }

  public float getScale() {
    return scale;
  }

  public float getScaleY() {
    return scaleY;
  }

  public TextSpec getTextSpec() {
    return textSpec;
  }

  public float getWidth() {
    return width;
  }
}
