// Stands in for ExoPlayer's MappingTrackSelector. MediaPlayer, which the stand-in player uses, renders
// no video without a surface, so disabling the video renderer needs no further work.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector {
  public final void setRendererDisabled(int rendererIndex, boolean disabled) {
  }
}
