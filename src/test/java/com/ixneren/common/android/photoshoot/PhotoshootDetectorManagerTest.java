package com.ixneren.common.android.photoshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.providers.media.MediaStoreStandIn;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The parts run without the app's own Application, which starts jobs they don't need.
@Config(application = android.app.Application.class)
public class PhotoshootDetectorManagerTest {

  /**
   * The detector with a listener that collects the photoshoots it finds, after its first run, which
   * only notes where new media starts.
   */
  static PhotoshootDetectorManager collecting(Application app, final List<Photoshoot> found) throws Exception {
    PhotoshootDetectorManager manager = PhotoshootDetectorManager.getInstance();
    manager.setListener((photoshoots, equalsToLastViewed, uiExposed) -> {
      found.addAll(photoshoots);
      return null;
    });
    assertNull(manager.notifyNewPhotoshoots(app, new PhotoshootDetectionConfiguration()));
    return manager;
  }

  /** Photos PREFIX0.jpg to PREFIX9.jpg in the camera folder, the first taken at start. */
  private static void tenPhotosFiveMinutesApart(File camera, String prefix, long start) throws Exception {
    for (int i = 0; i < 10; i++) {
      MediaStoreStandIn.makePhoto(camera, prefix + i + ".jpg", start + TimeUnit.MINUTES.toMillis(5 * i));
    }
  }

  @Test
  public void findsAPhotoshootAmongTheMediaStorePhotos() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File camera = MediaStoreStandIn.registerCamera(app);

    final List<Photoshoot> found = new ArrayList<>();
    PhotoshootDetectorManager manager = collecting(app, found);

    // Ten photos 5 minutes apart two days ago, and one more 3 hours before them.
    long start = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
    tenPhotosFiveMinutesApart(camera, "IMG_", start);
    MediaStoreStandIn.makePhoto(camera, "IMG_early.jpg", start - TimeUnit.HOURS.toMillis(3));
    manager.notifyNewPhotoshoots(app, new PhotoshootDetectionConfiguration());

    assertEquals(1, found.size());
    assertEquals(10, found.get(0).size());
    for (PhotoshootMediaInfo media : found.get(0).getImageInfoList()) {
      assertTrue(media.getFullMediaUri(), media.getFullMediaUri().matches(".*/IMG_[0-9]\\.jpg"));
    }
  }

  @Test
  public void aPhotoThatStartsTheNextPhotoshootStaysInIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // the titles' locality lookup reports to analytics
    AnalyticsFactory.setAnalytics(new AnalyticsBase(app, "key"));
    File camera = MediaStoreStandIn.registerCamera(app);
    final List<Photoshoot> found = new ArrayList<>();
    PhotoshootDetectorManager manager = collecting(app, found);

    // Two photoshoots of ten photos 5 minutes apart, 5 hours between them.
    long start = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
    tenPhotosFiveMinutesApart(camera, "A_", start);
    tenPhotosFiveMinutesApart(camera, "B_", start - TimeUnit.HOURS.toMillis(5));
    manager.notifyNewPhotoshoots(app, new PhotoshootDetectionConfiguration());

    assertEquals(2, found.size());
    assertEquals(10, found.get(0).size());
    assertEquals(10, found.get(1).size());
  }
}
