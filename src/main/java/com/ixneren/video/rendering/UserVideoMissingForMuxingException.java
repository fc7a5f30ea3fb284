package com.ixneren.video.rendering;

/**
 * A file the user supplied (a video's own audio, foreground music or a voice-over) is gone.
 */
public class UserVideoMissingForMuxingException extends AudioMuxingException {
  UserVideoMissingForMuxingException(String filePath) {
    super("User file not found: " + filePath, "userFileNotFound", null);
  }
}
