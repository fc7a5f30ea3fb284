/*
 * Crop snapshot that adds a center point and a rotation to the base state and sizes passed to
 * SizeChangeImageState, all readable only through getters.
 */
package com.ixneren.common.android.undo;

public class CropImageState extends SizeChangeImageState {
  private float centerX;
  private float centerY;
  private float rotate;

  public CropImageState(){
  }

  public CropImageState(ImageState state, float sizeX, float sizeY, float centerX, float centerY, float rotate) {
    super(state, sizeX, sizeY);
    this.centerX = centerX;
    this.centerY = centerY;
    this.rotate = rotate;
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

}
