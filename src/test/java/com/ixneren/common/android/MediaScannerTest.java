/*
 * Checks that MediaScanner.scanMedia returns the URI the scanner reports when the scan completes
 * before any waiting starts. It uses a Robolectric shadow that calls the completion listener
 * synchronously inside scanFile.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerTest.ScanAtOnce.class)
public class MediaScannerTest {

  /**
   * The fixed URI handed to the listener, compared by equality in the test.
   */
  static final Uri SCANNED = Uri.parse("content://media/external/video/media/7");

  /** A media scanner that has the file scanned before scanFile returns. */
  @Implements(MediaScannerConnection.class)
  public static class ScanAtOnce {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
        MediaScannerConnection.OnScanCompletedListener callback) {
      // Reports only the first path, on the caller's thread, before scanFile returns.
      callback.onScanCompleted(paths[0], SCANNED);
    }
  }

  @Test
  public void aScanThatCompletesBeforeTheWaitGivesItsUri() {
    // With the callback already fired, scanMedia returns the reported URI.
    assertEquals(SCANNED, MediaScanner.scanMedia(RuntimeEnvironment.getApplication(), "/sdcard/Movies/a.mp4", 5000));
  }
}
