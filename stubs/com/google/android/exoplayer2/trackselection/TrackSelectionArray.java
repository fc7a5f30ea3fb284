// Stands in for ExoPlayer's TrackSelectionArray, used as a type only.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
  private TrackSelectionArray() {
  }
}
