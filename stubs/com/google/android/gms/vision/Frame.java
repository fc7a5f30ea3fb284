// Stands in for Mobile Vision's Frame: an image (a bitmap or grayscale-first image data) and its metadata.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.nio.ByteBuffer;

/**
 * Holds either a bitmap or image data, whichever the builder set last.
 */
public class Frame {
  private final Metadata metadata = new Metadata();
  private Bitmap bitmap;
  private ByteBuffer imageData;

  private Frame() {
  }

  public Metadata getMetadata() {
    return metadata;
  }

  /** The luminance plane, one byte a pixel, row by row (the Y plane of NV21 image data). */
  public ByteBuffer getGrayscaleImageData() {
    if (bitmap == null) {
      return imageData;
    }
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    byte[] luma = new byte[w * h];
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      luma[i] = (byte) ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000);
    }
    return ByteBuffer.wrap(luma);
  }

  public static class Builder {
    private final Frame frame = new Frame();

    public Builder setBitmap(Bitmap bitmap) {
      frame.bitmap = bitmap;
      frame.imageData = null;
      frame.metadata.width = bitmap.getWidth();
      frame.metadata.height = bitmap.getHeight();
      return this;
    }

    /**
     * Ignores format, whereas Mobile Vision throws for a format other than NV16, NV21 or YV12.
     */
    public Builder setImageData(ByteBuffer data, int width, int height, int format) {
      frame.imageData = data;
      frame.bitmap = null;
      frame.metadata.width = width;
      frame.metadata.height = height;
      return this;
    }

    public Builder setId(int id) {
      frame.metadata.id = id;
      return this;
    }

    public Builder setRotation(int rotation) {
      frame.metadata.rotation = rotation;
      return this;
    }

    public Builder setTimestampMillis(long timestampMillis) {
      frame.metadata.timestampMillis = timestampMillis;
      return this;
    }

    /**
     * Returns even a frame with no image, whereas Mobile Vision throws.
     */
    public Frame build() {
      return frame;
    }
  }

  public static class Metadata {
    private int width;
    private int height;
    private int id;
    private int rotation;
    private long timestampMillis;

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public int getId() {
      return id;
    }

    public int getRotation() {
      return rotation;
    }

    public long getTimestampMillis() {
      return timestampMillis;
    }
  }
}
