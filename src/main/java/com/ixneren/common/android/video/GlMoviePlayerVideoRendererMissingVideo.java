/*
 * Renderer used for a video that failed to load: the constructor records the failure reason
 * through the base class, and every playback operation does nothing. isFrameReady always returns
 * true and updateFrame always returns false, so it is never waited on and never reports a new
 * frame.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.android.media.MediaLoadFailureReason;

/**
 * GlMoviePlayerVideoRenderer to be used when the video could not be loaded.
 */
class GlMoviePlayerVideoRendererMissingVideo extends GlMoviePlayerVideoRenderer {

  GlMoviePlayerVideoRendererMissingVideo(MediaLoadFailureReason failureReason) {
    super();
    setFailureReason(failureReason);
  }

  @Override
  public void draw(GlScriptVideoObject videoObject, GlMoviePlayer.ObjectRenderingInfo objectRenderingInfo, int offsetTimeMs) {}

  @Override
  public boolean isFrameReady() {
    return true;
  }

  @Override
  public void pause() {}

  @Override
  public void setPlaying(boolean playing) {}

  @Override
  public void seekTo(int time) {}

  @Override
  public void release(boolean releaseRenderer, boolean releaseDecoder) {}

  @Override
  public boolean updateFrame() {
    return false;
  }
}
