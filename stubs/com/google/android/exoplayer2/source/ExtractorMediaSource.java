// Stands in for ExoPlayer's ExtractorMediaSource: the media's uri, which the stand-in player hands
// to MediaPlayer.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {
  public final Uri uri;

  public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
      ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
    this.uri = uri;
  }

  public interface EventListener {
  }
}
