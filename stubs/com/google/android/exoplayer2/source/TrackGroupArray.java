// Stands in for ExoPlayer's TrackGroupArray, used as a type only.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
  private TrackGroupArray() {
  }
}
