package com.ixneren.common.android;

/**
 * Developer switches, grouped by library. This is a release build: every switch is off.
 */
public class DebugSettings {

  public static class Ads {
    /** Read the test ads configuration instead of the live one. */
    public static boolean shouldUseTestConfig() {
      return false;
    }

    /** Ads in test mode: configuration always refreshed, test ads requested. */
    public static boolean isTestMode() {
      return false;
    }
  }

  public static class Experiments {
    /** A variant every experiment must use, or null. */
    public static String getForcedVariant() {
      return null;
    }
  }

  public static class PhotoSuiteEditor {
    public static boolean isEnabled() {
      return false;
    }
  }

  public static class PhotoSuiteLib {
    public static boolean shouldForceNotifications() {
      return false;
    }
  }

  public static class PhotoshootDetector {
    public static boolean isEnabled() {
      return false;
    }
  }

  public static class Quizzes {
    public static boolean isEnabled() {
      return false;
    }
  }

  public static class Slideshow {
    public static boolean shouldKeepVideoCache() {
      return false;
    }

    public static boolean shouldForceWhatsNew() {
      return false;
    }
  }

  public static class VideoRenderingLib {
    public static boolean isLoggingEnabled() {
      return false;
    }

    public static boolean isEnabled() {
      return false;
    }

    public static boolean keepTempFiles() {
      return false;
    }
  }
}
