/*
 * Defines three output quality levels, each with a short code string; fromCode finds the level by
 * linear search.
 */
package com.ixneren.video.rendering;

public enum VideoQuality {
  HIGH_QUALITY("hq"),
  STANDARD_QUALITY("sd"),
  SMALL_SIZE("sz");

  private String code;

  VideoQuality(String code) {
    this.code = code;
  }

  public static VideoQuality fromCode(String code) {
    for (VideoQuality vq : VideoQuality.values()) {
      if (vq.getCode().equals(code)) {
        return vq;
      }
    }
    // An unknown or null code gives null rather than an exception.
    return null;
  }

  public String getCode() {
    return code;
  }
}
