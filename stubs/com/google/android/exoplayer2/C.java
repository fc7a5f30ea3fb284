// Stands in for ExoPlayer's C constants (ExoPlayer 2.4 is not on Maven Central).
package com.google.android.exoplayer2;

public final class C {
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  public static final int TRACK_TYPE_AUDIO = 1;
  public static final int TRACK_TYPE_VIDEO = 2;

  private C() {
  }
}
