package com.android.providers.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The device's part for tests and the start: serves a folder as the media store (Robolectric has none). */
public final class MediaStoreStandIn {
  private MediaStoreStandIn() {
  }

  public static void register(Context context, File dir) {
    MediaProvider provider = new MediaProvider(dir);
    ProviderInfo info = new ProviderInfo();
    info.authority = MediaStore.AUTHORITY;
    provider.attachInfo(context, info);
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
  }

  /** Serves the camera folder (DCIM/Camera), readable by the app, and returns it. */
  public static File registerCamera(Application app) {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    camera.mkdirs();
    register(app, camera);
    return camera;
  }

  /** A small JPEG photo, dated (last modified) dateTaken. */
  public static File makePhoto(File dir, String name, long dateTaken) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.CYAN);
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    file.setLastModified(dateTaken);
    return file;
  }
}
