// Stands in for mobile-ffmpeg's Config: the log level handed to each ffmpeg run, and the output of the
// last run.
package com.arthenica.mobileffmpeg;

public final class Config {
  static volatile Level logLevel;
  static volatile String lastCommandOutput = "";

  private Config() {
  }

  public static void setLogLevel(Level level) {
    logLevel = level;
  }

  public static String getLastCommandOutput() {
    return lastCommandOutput;
  }
}
