package com.fenrivex;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tells whether the platform's MediaPlayer plays an MP3 from a byte offset, so the editor can hand
 * it only the selected frames. The test writes an MP3 of silent frames, opens its second half and
 * checks that the player sees the length of that half rather than of the whole file. The answer is
 * kept in the given preferences for this platform build.
 */
public class SeekTest
{
  private static final String PREF_KEY = "seek_test_result_" + android.os.Build.FINGERPRINT;
  /**
   * MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding, mono: 417 bytes and 1152 samples a frame. A
   * frame whose side info and main data are all zero decodes to silence.
   */
  private static final byte[] FRAME_HEADER = {(byte) 0xff, (byte) 0xfb, (byte) 0x90, (byte) 0xc4};
  private static final int FRAME_LENGTH = 417;
  private static final int FRAMES = 200;

  public static boolean isSeekable(Context context, SharedPreferences prefs)
  {
    if (prefs.contains(PREF_KEY)) {
      return prefs.getBoolean(PREF_KEY, false);
    }
    boolean result = runTest(context);
    prefs.edit().putBoolean(PREF_KEY, result).apply();
    return result;
  }

  private static boolean runTest(Context context)
  {
    File file = new File(context.getCacheDir(), "seektest.mp3");
    MediaPlayer player = new MediaPlayer();
    try {
      byte[] frame = new byte[FRAME_LENGTH];
      System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
      FileOutputStream out = new FileOutputStream(file);
      try {
        for (int i = 0; i < FRAMES; i++) {
          out.write(frame);
        }
      } finally {
        out.close();
      }
      FileInputStream in = new FileInputStream(file);
      try {
        player.setDataSource(in.getFD(), FRAME_LENGTH * (FRAMES / 2), FRAME_LENGTH * (FRAMES / 2));
        player.prepare();
      } finally {
        in.close();
      }
      // Half the file lasts 100 frames of 1152 samples at 44.1 kHz: about 2.6 s, the whole 5.2 s.
      int halfMs = (int) (1000L * 1152 * (FRAMES / 2) / 44100);
      return Math.abs(player.getDuration() - halfMs) < halfMs / 4;
    } catch (IOException | RuntimeException e) {
      return false;
    } finally {
      player.release();
      file.delete();
    }
  }
}
