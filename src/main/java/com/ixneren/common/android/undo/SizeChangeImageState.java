package com.ixneren.common.android.undo;

/**
 * Undo entry for an edit that changes the image's size; keeps the source state's frame and bitmap.
 */
public class SizeChangeImageState extends ImageState {
  private float sizeX;
  private float sizeY;

  public SizeChangeImageState() {
  }

  public SizeChangeImageState(ImageState state, float sizeX, float sizeY) {
    super(state.getBitmapId(), state.getFrameId());
    this.sizeX = sizeX;
    this.sizeY = sizeY;
  }
}
