package com.ixneren.video.rendering;

import com.ixneren.common.concurrent.CancelRequestor;

public interface VideoRenderer {
  boolean isAvailable();

  /**
   * Failures surface as VideoRenderingException; progress goes to the listener as a percentage.
   */
  int render(VideoRenderingJob job,
             OnProgressListener onProgressListener,
             CancelRequestor cancelRequestor) throws VideoRenderingException;
  
  interface OnProgressListener {
    void onProgress(int percent);
  }
}
