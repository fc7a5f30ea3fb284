// Stands in for ExoPlayer's SimpleExoPlayer: it hands playback on to android.media.MediaPlayer and
// reports MediaPlayer's progress as ExoPlayer's state events, on the calling thread.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
  private final Context context;
  private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
  private MediaPlayer mediaPlayer;
  private boolean prepared;
  private boolean playWhenReady;

  SimpleExoPlayer(Context context) {
    this.context = context.getApplicationContext();
  }

  /** One audio and one video renderer, as ExoPlayer's default set begins. */
  public int getRendererCount() {
    return 2;
  }

  public int getRendererType(int index) {
    return index == 0 ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_VIDEO;
  }

  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  public void prepare(ExtractorMediaSource source) {
    releasePlayer();
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        notifyState(STATE_ENDED);
      }
    });
    mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
      @Override
      public void onSeekComplete(MediaPlayer mp) {
        notifyState(STATE_READY);
      }
    });
    try {
      mediaPlayer.setDataSource(context, source.uri);
      // This blocks until the media is ready and never reports STATE_BUFFERING, whereas ExoPlayer
      // prepares on its own thread and buffers first.
      mediaPlayer.prepare();
      prepared = true;
      if (playWhenReady) {
        mediaPlayer.start();
      }
      notifyState(STATE_READY);
    } catch (Exception e) {
      ExoPlaybackException error = new ExoPlaybackException("Can't prepare " + source.uri + ": " + e, e);
      for (EventListener l : listeners) {
        l.onPlayerError(error);
      }
      notifyState(STATE_IDLE);
    }
  }

  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
    if (!prepared) {
      return;
    }
    if (playWhenReady) {
      mediaPlayer.start();
    } else if (mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
    }
    notifyState(STATE_READY);
  }

  public void setVolume(float volume) {
    // Volume is not kept: the MediaPlayer that the next prepare makes starts at full volume, while
    // SimpleExoPlayer keeps its volume.
    if (mediaPlayer != null) {
      mediaPlayer.setVolume(volume, volume);
    }
  }

  public long getDuration() {
    return prepared ? mediaPlayer.getDuration() : C.TIME_UNSET;
  }

  public long getCurrentPosition() {
    return prepared ? mediaPlayer.getCurrentPosition() : 0;
  }

  public void seekTo(long positionMs) {
    // Seeks before prepare are dropped, whereas ExoPlayer keeps such a position for the start of
    // playback.
    if (prepared) {
      mediaPlayer.seekTo((int) positionMs);
    }
  }

  public void stop() {
    if (prepared) {
      mediaPlayer.stop();
      prepared = false;
    }
    notifyState(STATE_IDLE);
  }

  public void release() {
    releasePlayer();
    listeners.clear();
  }

  private void releasePlayer() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    prepared = false;
  }

  private void notifyState(int state) {
    for (EventListener l : listeners) {
      l.onPlayerStateChanged(playWhenReady, state);
    }
  }
}
