// Stands in for mobile-ffmpeg's FFmpeg (its native library is not on Maven Central): it runs the
// system's ffmpeg (/usr/bin/ffmpeg) with the same arguments and returns its exit code.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FFmpeg {
  static final String FFMPEG = "/usr/bin/ffmpeg";

  private FFmpeg() {
  }

  public static int execute(String[] arguments) {
    List<String> command = new ArrayList<>();
    command.add(FFMPEG);
    List<String> args = Arrays.asList(arguments);
    // Like the library's log level, which a -loglevel in the command itself overrides.
    if (Config.logLevel != null && !args.contains("-loglevel") && !args.contains("-v")) {
      command.add("-loglevel");
      command.add(Config.logLevel.ffmpegName);
    }
    command.addAll(args);
    try {
      Process process = new ProcessBuilder(command)
          .redirectErrorStream(true)
          .redirectInput(new File("/dev/null"))
          .start();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream in = process.getInputStream()) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          output.write(buffer, 0, n);
        }
      }
      int rc = process.waitFor();
      Config.lastCommandOutput = new String(output.toByteArray(), StandardCharsets.UTF_8);
      return rc;
    } catch (IOException e) {
      Config.lastCommandOutput = String.valueOf(e);
      return 1;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      Config.lastCommandOutput = String.valueOf(e);
      return 255;
    }
  }
}
