/*
 * Snapshot that adds a center point, a rotation in degrees and a scale to the size kept by
 * SizeChangeImageState. The constructor takes the rotation before the scale.
 */
package com.ixneren.common.android.undo;

public class MixImageState extends SizeChangeImageState {
  private float centerX;
  private float centerY;
  private float scale;
  private float rotate;

  public MixImageState(){
  }

  public MixImageState(ImageState state, float width, float height, float centerX, float centerY, float rotateDegrees, float scale) {
    super(state, width, height);
    this.centerX = centerX;
    this.centerY = centerY;
    this.rotate = rotateDegrees;
    this.scale = scale;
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



}
