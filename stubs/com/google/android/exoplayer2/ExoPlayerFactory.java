// Stands in for ExoPlayer's ExoPlayerFactory.
package com.google.android.exoplayer2;

import android.content.Context;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {
  private ExoPlayerFactory() {
  }

  /**
   * The track selector is ignored in this stub, unlike ExoPlayer.
   */
  public static SimpleExoPlayer newSimpleInstance(Context context, MappingTrackSelector trackSelector) {
    return new SimpleExoPlayer(context);
  }
}
