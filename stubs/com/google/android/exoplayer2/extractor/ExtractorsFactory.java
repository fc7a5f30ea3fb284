// Stands in for ExoPlayer's ExtractorsFactory (MediaPlayer picks its own extractor).
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
