package com.ixneren.common.android.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.InflaterInputStream;

/**
 * Bitmaps kept as raw ARGB_8888 pixels (".rbf"), quick to read back. Layout: the magic "RBF", a
 * format byte (1 raw, 2 deflated pixels), width and height as ints, then the pixels.
 */
public class RawBitmapFile {
  static final byte[] MAGIC = {'R', 'B', 'F'};
  static final int FORMAT_RAW = 1;
  static final int FORMAT_DEFLATED = 2;

  static class Header {
    int format;
    int width;
    int height;
  }

  static Header readHeader(DataInputStream in) throws IOException {
    byte[] magic = new byte[3];
    in.readFully(magic);
    if (magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2]) {
      throw new IOException("Not a raw bitmap file");
    }
    Header h = new Header();
    h.format = in.readUnsignedByte();
    h.width = in.readInt();
    h.height = in.readInt();
    if ((h.format != FORMAT_RAW && h.format != FORMAT_DEFLATED) || h.width <= 0 || h.height <= 0) {
      throw new IOException("Bad raw bitmap header");
    }
    return h;
  }

  /**
   * False for a file of another format; a missing file throws.
   */
  public static boolean isRawBitmapFile(String path) throws IOException {
    try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
      readHeader(in);
      return true;
    } catch (java.io.FileNotFoundException e) {
      throw e;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Width and height, or null when the header is unreadable.
   */
  public static Point getBitmapDimensions(String path) throws IOException {
    try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
      Header h = readHeader(in);
      return new Point(h.width, h.height);
    } catch (IOException e) {
      if (e instanceof java.io.FileNotFoundException) {
        throw e;
      }
      return null;
    }
  }

  public static Bitmap readBitmap(String path) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
      Header h = readHeader(in);
      byte[] pixels = new byte[h.width * h.height * 4];
      try (InputStream pixelsIn = h.format == FORMAT_DEFLATED ? new InflaterInputStream(in) : in) {
        new DataInputStream(pixelsIn).readFully(pixels);
      }
      Bitmap bitmap = Bitmap.createBitmap(h.width, h.height, Bitmap.Config.ARGB_8888);
      bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
      return bitmap;
    }
  }
}
