/*
 * Base undo snapshot that names a frame and a bitmap by id and records a creation time. Subclasses
 * write the protected fields directly, and only the two-argument constructor stamps the time.
 */
package com.ixneren.common.android.undo;

import com.ixneren.common.Proguard;

public class ImageState implements UndoState, Proguard.Keep {
  protected String frameId;
  protected String bitmapId;
  protected long timestamp;

  public ImageState(){
  }

  public String getBitmapId() {
    return bitmapId;
  }

  public String getFrameId() {
    return frameId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public ImageState(String bitmapId, String frameId) {
    this.bitmapId = bitmapId;
    this.frameId = frameId;
    this.timestamp = System.currentTimeMillis();
  }
}
