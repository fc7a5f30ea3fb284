/*
 * Fixed output sizes in square, 4:3, 16:9 and portrait groups, each with its bitrate. The renderer
 * uses width and height for the pbuffer and the raw frame size, and the bitrate for encoding.
 */
package com.ixneren.video.rendering;

/**
 * Size and bitrate of a rendered video, as each constant's name says.
 */
public enum VideoProfile {
  V1080x1080_10Mbps(1080, 1080, 10000000),
  V800x800_4Mbps(800, 800, 4000000),
  V640x640_2Mbps(640, 640, 2000000),
  V1024x768_8Mbps(1024, 768, 8000000),
  V800x600_4Mbps(800, 600, 4000000),
  V480x360_2Mbps(480, 360, 2000000),
  V1920x1080_17Mbps(1920, 1080, 17000000),
  V1280x720_8Mbps(1280, 720, 8000000),
  V640x360_2Mbps(640, 360, 2000000),
  V768x1024_8Mbps(768, 1024, 8000000),
  V600x800_4Mbps(600, 800, 4000000),
  V360x480_2Mbps(360, 480, 2000000),
  V1080x1920_17Mbps(1080, 1920, 17000000),
  V720x1280_8Mbps(720, 1280, 8000000),
  V360x640_2Mbps(360, 640, 2000000);

  private int width;
  private int height;
  /**
   * In bits per second: 2000000 is passed to ffmpeg as -b:v 2000000.
   */
  private int bitrate;

  VideoProfile(int width, int height, int bitrate) {
    this.width = width;
    this.height = height;
    this.bitrate = bitrate;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getBitrate() {
    return bitrate;
  }
}
