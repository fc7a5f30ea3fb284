package com.ixneren.common.android;

import android.content.Context;

import com.ixneren.common.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files kept under the app's cache directory, one per key. Keys (often URLs) are turned into safe
 * file names.
 */
public class DiskCache {
  private final File dir;

  public DiskCache(Context context, String subdirectory) throws IOException {
    dir = new File(AndroidUtil.getCacheDirectory(context), subdirectory);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Can't create cache directory " + dir);
    }
  }

  private File getFile(String key) {
    String name = key.replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() > 100) {
      name = name.substring(name.length() - 100) + "_" + Integer.toHexString(key.hashCode());
    }
    return new File(dir, name);
  }

  public boolean exists(String key) {
    return getFile(key).exists();
  }

  public String getPath(String key) {
    return getFile(key).getAbsolutePath();
  }

  /**
   * Copies the stream into the key's file; a partly written file is removed. It is written under a
   * name of its own and renamed once complete, so that exists never finds it half written (a
   * second view loading the same key meanwhile would decode it).
   */
  public void write(InputStream in, String key) throws IOException {
    File file = getFile(key);
    File part = File.createTempFile(file.getName(), ".part", dir);
    FileOutputStream out = new FileOutputStream(part);
    boolean done = false;
    try {
      byte[] buffer = new byte[16 * 1024];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      done = true;
    } finally {
      IoUtil.closeQuietly(out);
      if (!done || !part.renameTo(file)) {
        part.delete();
      }
    }
  }

  public void remove(String key) {
    getFile(key).delete();
  }

  public void clearOlderThan(long ageMs) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    long limit = System.currentTimeMillis() - ageMs;
    for (File f : files) {
      if (f.lastModified() < limit) {
        f.delete();
      }
    }
  }
}
