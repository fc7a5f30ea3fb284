package com.ixneren.common.android.bitmaps;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * A folder of raw bitmap files, such as a document's undo bitmaps.
 */
public class BitmapStorage {
  private final File dir;

  public BitmapStorage(String dir) {
    this.dir = new File(dir);
  }

  /**
   * Rewrites each raw bitmap whose pixels are stored plain with deflated pixels. A file is
   * replaced only once its compressed copy is complete.
   */
  public void compress() throws IOException {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (!f.isFile() || !f.getName().endsWith("rbf")) {
        continue;
      }
      File tmp = new File(f.getPath() + ".tmp");
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
        RawBitmapFile.Header h = RawBitmapFile.readHeader(in);
        if (h.format != RawBitmapFile.FORMAT_RAW) {
          continue;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
          out.write(RawBitmapFile.MAGIC);
          out.writeByte(RawBitmapFile.FORMAT_DEFLATED);
          out.writeInt(h.width);
          out.writeInt(h.height);
          DeflaterOutputStream deflated = new DeflaterOutputStream(out);
          byte[] buffer = new byte[64 * 1024];
          int n;
          while ((n = in.read(buffer)) != -1) {
            deflated.write(buffer, 0, n);
          }
          deflated.close();
        }
      }
      if (tmp.exists() && !tmp.renameTo(f)) {
        tmp.delete();
        throw new IOException("Can't replace " + f);
      }
    }
  }
}
