// Stands in for ExoPlayer's PlaybackParameters, used as a type only.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
  private PlaybackParameters() {
  }
}
