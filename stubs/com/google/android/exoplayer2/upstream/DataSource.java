// Stands in for ExoPlayer's DataSource (MediaPlayer reads the file itself).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
  interface Factory {
  }
}
