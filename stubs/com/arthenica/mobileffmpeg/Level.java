// Stands in for mobile-ffmpeg's Level: ffmpeg's log levels, by the names its -loglevel option takes.
package com.arthenica.mobileffmpeg;

public enum Level {
  AV_LOG_FATAL("fatal");

  final String ffmpegName;

  Level(String ffmpegName) {
    this.ffmpegName = ffmpegName;
  }
}
