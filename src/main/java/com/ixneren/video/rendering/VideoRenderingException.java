/*
 * Carries a Reason category alongside the message or cause, so callers can tell which kind of
 * rendering failure occurred.
 */
package com.ixneren.video.rendering;

import java.io.IOException;

public class VideoRenderingException extends Exception {
  public enum Reason implements com.ixneren.common.Proguard.Keep {
    ENCODING,
    FILE_NOT_FOUND_PHOTO,
    FILE_NOT_FOUND_VIDEO,
    OUT_OF_MEMORY,
    TIMEOUT,
    AUDIO_MIXING,
    FILE_SYSTEM_IS_FULL,
    OTHER,
  }
  
  public VideoRenderingException(String detailMessage, Reason reason) {
    super(detailMessage);
    this.reason = reason;
  }

  public Reason getReason() {
    return reason;
  }

  private Reason reason;

  public VideoRenderingException(Throwable throwable, Reason reason) {
    super(throwable);
    
    // Only an IOException given with OTHER whose message contains ENOSPC becomes
    // FILE_SYSTEM_IS_FULL; every other reason the caller passes is kept unchanged.
    if (throwable instanceof IOException && 
        reason == Reason.OTHER && 
        throwable.getMessage() != null &&
        throwable.getMessage().indexOf("ENOSPC") >= 0) {
        reason = Reason.FILE_SYSTEM_IS_FULL;
     }
    
    
    this.reason = reason;
  }
}
