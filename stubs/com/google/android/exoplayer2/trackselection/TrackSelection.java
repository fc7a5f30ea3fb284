// Stands in for ExoPlayer's TrackSelection.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
  interface Factory {
  }
}
