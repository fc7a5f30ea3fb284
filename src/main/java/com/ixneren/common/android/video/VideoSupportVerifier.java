/*
 * Checks, with the result stored for later runs, whether the device can handle video. It checks
 * each default decoder against a block list from remote config and probes which encoders exist for
 * HEVC, AVC and MPEG-4. init creates the single instance, whose constructor passes this work to
 * AndroidUtil.runInBackground. Results are kept in SharedPreferences, so later runs read them back
 * instead of probing again. The getters read volatile flags, which stay false until that work sets
 * them.
 */
package com.ixneren.common.android.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;

import com.ixneren.common.SerializationUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.RemoteConfigProviderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tests for video support in an Android device.
 */
@TargetApi(18)
public class VideoSupportVerifier {
  private static VideoSupportVerifier instance;
  
  /**
   * Written by the background work and read by the getters, hence volatile.
   */
  private volatile boolean passedVerification = false;
  private volatile boolean supportsH265 = false;
  private volatile boolean supportsAvc = false;
  private volatile boolean supportsMpeg4 = false;

  /**
   * The work is passed to AndroidUtil.runInBackground. Until it has run, every flag keeps its false
   * default.
   */
  private VideoSupportVerifier(final Context context) {
    AndroidUtil.runInBackground(new Runnable() {
      @Override
      public void run() {
        SharedPreferences prefs = context.getSharedPreferences("VideoSupportVerifier", Context.MODE_PRIVATE);
        // Verification runs again when any one of the four stored results is missing.
        if (!prefs.contains("PassedVideoVerification")
                || !prefs.contains("SupportsH265VideoFormat")
                || !prefs.contains("SupportsAvc5VideoFormat")
                || !prefs.contains("SupportsMpeg64VideoFormat")) {
          try {
            runVerification(context);
          } catch (Exception e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
          }
        } else {
          // The stored verification result is read back.
          passedVerification = prefs.getBoolean("PassedVideoVerification", true);
          supportsH265 = prefs.getBoolean("SupportsH265VideoFormat", false);
          supportsAvc = prefs.getBoolean("SupportsAvc5VideoFormat", true);
          supportsMpeg4 = prefs.getBoolean("SupportsMpeg64VideoFormat", true);

        }
      }
    });
  }

  private void runVerification(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("VideoSupportVerifier", Context.MODE_PRIVATE);
    String blockedCodecsByMimeJson =
            RemoteConfigProviderFactory.getProvider().getString("blockedCodecsByMime");
    Map<String, List<String>> blockedCodecsByMime;
    try {
      // A config string that fails to parse is logged and treated as an empty block list, which
      // passes.
      blockedCodecsByMime = SerializationUtil.deserializeStringListMap(blockedCodecsByMimeJson);
    } catch (Exception ex) {
      HandledExceptionLoggerFactory.getLogger().logException(ex);
      blockedCodecsByMime = new HashMap<>();
    }
    
    boolean passed = true;
    for (Map.Entry<String, List<String>> entry : blockedCodecsByMime.entrySet()) {
      try {
        // Asks for the default decoder of each MIME type and fails verification if its name is on
        // that type's list. A decoder that cannot be created is only logged and does not fail it.
        MediaCodec codec = MediaCodec.createDecoderByType(entry.getKey());
        String name = codec.getName();
        codec.release();
  
        if (entry.getValue().contains(name)) {
          HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Blocked device from video support. Decoder " + name + " for type " + entry.getKey()));
          passed = false;
        }
      } catch (Throwable t) {
        HandledExceptionLoggerFactory.getLogger().logException(t);
      }
    }
    passedVerification = passed;
    // apply writes the preference asynchronously.
    prefs.edit().putBoolean("PassedVideoVerification", passed).apply();

    supportsH265 = testEncoderSupport(prefs, "video/hevc", "SupportsH265VideoFormat");
    supportsAvc = testEncoderSupport(prefs, "video/avc", "SupportsAvc5VideoFormat");
    supportsMpeg4 = testEncoderSupport(prefs, "video/mp4v-es", "SupportsMpeg64VideoFormat");
  }

  public static VideoSupportVerifier getInstance() {
    Log.mustBeTrueWithMessage(instance != null, "Must call init before getInstance");
    return instance;
  }

  /**
   * The array holds the key read by runVerification, followed by its default value.
   */
  public static String[] getDefaultRemoteConfig() {
    List<String> l = new ArrayList<>();

    l.add("blockedCodecsByMime");
    l.add("video/avc:OMX.SEC.avc.dec");

    return l.toArray(new String[]{});
  }

  public static void init(Context context) {
    Log.mustBeTrueWithMessage(instance == null, "Can't call init twice");
    instance = new VideoSupportVerifier(context);
  }

  /**
   * Tests whether an encoder can be created for the given mime type, and stores the result
   * in the given preference.
   */
  private boolean testEncoderSupport(SharedPreferences prefs,
                                           String type,
                                           String preference) {
    boolean supportsMimeType = false;
    try {
      // Only the creation of an encoder is tested. It is released at once, and any throwable
      // counts as no support.
      MediaCodec codec = MediaCodec.createEncoderByType(type);
      supportsMimeType = true;
      codec.release();
    } catch (Throwable e) {
      // No encoder for this type
    }

    prefs.edit().putBoolean(preference, supportsMimeType).apply();
    return supportsMimeType;
  }

  /**
   * Returns the mimetype to be used by the encoder.
   */
  public String getPreferredMimeType() {
    // AVC is preferred over MPEG-4. null means neither encoder was found, and it is also what
    // callers get before the background check has set the flags.
    if (supportsAvc) {
      return "video/avc";
    } else if (supportsMpeg4) {
      return "video/mp4v-es";
    } else {
      return null;
    }
  }

  public boolean isH265Supported() {
    return supportsH265;
  }

  public boolean hasPassedVerification() {
    return passedVerification;
  }
}
