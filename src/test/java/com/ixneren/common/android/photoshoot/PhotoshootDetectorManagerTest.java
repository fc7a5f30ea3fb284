package com.ixneren.common.android.photoshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.providers.media.MediaStoreStandIn;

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

  @Test
  public void findsAPhotoshootAmongTheMediaStorePhotos() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File camera = MediaStoreStandIn.registerCamera(app);

    final List<Photoshoot> found = new ArrayList<>();
    PhotoshootDetectorManager manager = PhotoshootDetectorManager.getInstance();
    manager.setListener((photoshoots, equalsToLastViewed, uiExposed) -> {
      found.addAll(photoshoots);
      return null;
    });
    // The first run only notes where new media starts.
    assertNull(manager.notifyNewPhotoshoots(app, new PhotoshootDetectionConfiguration()));

    // Ten photos 5 minutes apart two days ago, and one more 3 hours before them.
    long start = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
    for (int i = 0; i < 10; i++) {
      MediaStoreStandIn.makePhoto(camera, "IMG_" + i + ".jpg", start + TimeUnit.MINUTES.toMillis(5 * i));
    }
    MediaStoreStandIn.makePhoto(camera, "IMG_early.jpg", start - TimeUnit.HOURS.toMillis(3));
    manager.notifyNewPhotoshoots(app, new PhotoshootDetectionConfiguration());

    assertEquals(1, found.size());
    assertEquals(10, found.get(0).size());
    for (PhotoshootMediaInfo media : found.get(0).getImageInfoList()) {
      assertTrue(media.getFullMediaUri(), media.getFullMediaUri().matches(".*/IMG_[0-9]\\.jpg"));
    }
  }
}
