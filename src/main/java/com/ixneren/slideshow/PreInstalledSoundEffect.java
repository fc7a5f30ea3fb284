package com.ixneren.slideshow;

import android.content.Context;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.slideshow.lib.R;

import java.io.IOException;

/**
 * Sound effect files we offer to the user
 */
public enum PreInstalledSoundEffect {

  /**
   * Arguments: short name, raw resource, copied file name, duration in milliseconds and volume.
   * The constructor order differs from the field order.
   */
  BREAKING_GLASS("bgls", R.raw.sound_effect_breaking_glass, "sound_effect_breaking_glass.m4a", 1040, 1f),
  FLAME_ARROW("flm", R.raw.sound_effect_flame_arrow, "sound_effect_flame_arrow.m4a", 860, 1f),
  SUMO("sumo", R.raw.sound_effect_sumo, "sound_effect_sumo.m4a", 400, 1f),
  RIPPLE("ripple", R.raw.sound_effect_ripple, "sound_effect_ripple.m4a", 750, 1f),
  BUBBLES("bubbles", R.raw.sound_effect_bubbles, "sound_effect_bubbles.m4a", 1900, 1f),
  SUNBEAM("snbm", R.raw.sound_effect_sunbeam, "sound_effect_sunbeam.m4a", 2000, 1f);

  private final static String TAG = PreInstalledSoundEffect.class.getSimpleName();

  private String shortName;
  private String fileName;
  private int rawResId;
  /**
   * Duration in milliseconds, taken from the constructor's millis argument.
   */
  private final int duration;
  private final float volume;

  private PreInstalledSoundEffect(String shortName, int rawResId, String fileName, int millis, float volume) {
    this.shortName = shortName;
    this.fileName = fileName;
    this.rawResId = rawResId;
    this.duration = millis;
    this.volume = volume;
  }

  public int getDurationMs() {
    return duration;
  }

  /**
   * @return the short name for the sound effect
   */
  public String getShortName() {
    return shortName;
  }

  /**
   * @return the raw resource id from which this sound effect file is copied
   */
  public int getRawResId() {
    return rawResId;
  }

  /**
   * @return the name of the copied sound effect file
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * @return the recommended volume of this sound effect
   */
  public float getVolume() {
    return volume;
  }

  /**
   * Copies all sound effects from raw resources to local files
   * @param context the context to use for accessing the files
   */
  public static void copySoundEffectFiles(final Context context) {
    // The copy runs in the background, so the files may not exist yet when this returns.
    AndroidUtil.runInBackground(new Runnable() {
      @Override
      public void run() {
        for (PreInstalledSoundEffect preInstalledSoundEffect : PreInstalledSoundEffect.values()) {
          // A failed copy is logged and reported, and the loop goes on to the next effect.
          try {
            Files.copyRawSound(context, preInstalledSoundEffect.getRawResId(), preInstalledSoundEffect.getFileName(), "", false);
          } catch (IOException e) {
            Log.logError(TAG, "failed copying sound_effect: " + preInstalledSoundEffect.name(), e);
            HandledExceptionLoggerFactory.getLogger().logException(e);
          }
        }
      }
    });
  }
}
