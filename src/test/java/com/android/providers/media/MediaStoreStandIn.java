package com.android.providers.media;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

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
}
