// Stands in for ExoPlayer's FixedTrackSelection.
package com.google.android.exoplayer2.trackselection;

/**
 * Empty here, unlike ExoPlayer's, which builds selections.
 */
public final class FixedTrackSelection implements TrackSelection {
  private FixedTrackSelection() {
  }

  public static final class Factory implements TrackSelection.Factory {
  }
}
