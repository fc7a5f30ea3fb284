package com.ixneren.common.android.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Process;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoundEffectsPlayer {
  private static final String logTag = SoundEffectsPlayer.class.getSimpleName();

  private final int[] soundResIds;
  private SoundPool soundPool;
  private Map<Integer, Integer> soundIds = new ConcurrentHashMap<>();

  /**
   * Creates a new sound effects player, using the given resources as sounds.
   * Will preload each sound in a background thread.
   * 
   * @param context the context to create sounds from
   * @param soundResIds an array of sound resources (a sound could be enabled/disabled by providing resource id or zero in the array).
   * @param maxStreams max number of sounds to be played simultaneously 
   */
  @SuppressWarnings("deprecation")
  public SoundEffectsPlayer(Context context, int[] soundResIds, int maxStreams) {
    this.soundResIds = soundResIds;
    // SoundPool's constructor is deprecated, hence the suppression. Source quality 0 is the
    // default.
    soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);

    loadSounds(context);
  }

  /**
   * Loads run on a background thread. Until a sound's load call has run, playSound for that id
   * finds no entry and silently does nothing.
   */
  private void loadSounds(final Context context) {
    Thread thread = new Thread("load-sounds") {
      @Override
      public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
        try {
          // If release() already ran, the pool is null and nothing is loaded.
          if (soundPool == null) {
            Log.logTrace(logTag, "null sound pool while trying to load");
            return;
          }

          for (int i = 0; i < soundResIds.length; i++) {
            int resId = soundResIds[i];

            // A zero entry marks a disabled sound. It gets no mapping, so playing it is a no-op.
            if (resId == 0)
              continue;

            int soundId = soundPool.load(context, resId, 1);
            soundIds.put(resId, soundId);
          }
        } catch (Throwable t) {
          HandledExceptionLoggerFactory.getLogger().logException(t);
          Log.logError(logTag, "error ", t);
        }
      }
    };

    thread.start();
  }

  /**
   * Releases the sound effects player, possible closing sound streams and
   * freeing up memory.
   */
  public void release() {
    if (soundPool != null) {
      soundPool.release();
      // Null marks the player as released. Both playSound and the loader check it.
      soundPool = null;
    }
  }

  public void playSound(int resId) {
    if (soundPool == null) {
      return;
    }

    // Lookup is by resource id, not by position in the array.
    Integer soundId = soundIds.get(resId);
    if (soundId == null) {
      return;
    }

    // priority 1, no loop (0), normal playback rate (1)
    soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1);
  }
}
