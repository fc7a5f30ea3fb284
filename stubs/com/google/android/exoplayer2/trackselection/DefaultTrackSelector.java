// Stands in for ExoPlayer's DefaultTrackSelector.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends MappingTrackSelector {
  public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
  }
}
