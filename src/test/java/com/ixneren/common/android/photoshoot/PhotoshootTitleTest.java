/*
 * Checks that a detected photoshoot is titled after the place where its photos were taken. A local
 * server is started once for the class. Analytics and a remote config provider carrying the
 * geocoding request parameters are installed, and ten geotagged photos are put in the camera
 * folder. The detector then runs and hands what it finds to the collecting listener.
 */
package com.ixneren.common.android.photoshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.ExifInterface;

import com.android.providers.media.MediaStoreStandIn;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.IxnerenRemoteConfigProvider;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.geo.GeoCodingServiceProvider;
import com.ixneren.localserver.LocalServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhotoshootTitleTest {

  @BeforeClass
  public static void startServer() throws Exception {
    // The server runs once before any test, so the geocoding lookup made while titling has a
    // server to answer it.
    LocalServer.start();
  }

  @Test
  public void photoshootIsTitledByTheLocalityOfItsPhotos() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AnalyticsFactory.setAnalytics(new AnalyticsBase(app, "key"));
    IxnerenRemoteConfigProvider config = new IxnerenRemoteConfigProvider();
    // The provider is initialised with the geocoding service's request parameters and registered
    // in the factory before detection starts.
    config.init(app, GeoCodingServiceProvider.getRequestParams());
    RemoteConfigProviderFactory.setProvider(config);
    File camera = MediaStoreStandIn.registerCamera(app);

    final List<Photoshoot> found = new ArrayList<>();
    // The helper's first detector run only notes where new media starts, so the photos made
    // afterwards count as new.
    PhotoshootDetectorManager manager = PhotoshootDetectorManagerTest.collecting(app, found);

    // Ten photos taken near the Sagrada Familia, 5 minutes apart.
    long start = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
    for (int i = 0; i < 10; i++) {
      // Photo i is dated 5*i minutes after start, so the ten photos span 45 minutes.
      long dateTaken = start + TimeUnit.MINUTES.toMillis(5 * i);
      File photo = MediaStoreStandIn.makePhoto(camera, "IMG_" + i + ".jpg", dateTaken);
      ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
      // The GPS values are in EXIF's rational degrees,minutes,seconds form with an N or E
      // reference, and every photo gets the same ones.
      exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "41/1,24/1,1296/100");
      exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
      exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,10/1,2784/100");
      exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
      exif.saveAttributes();
      // saving rewrites the file
      photo.setLastModified(dateTaken);
    }
    manager.notifyNewPhotoshoots(app, new PhotoshootDetectionConfiguration());

    // All ten photos must form a single photoshoot, whose title is checked next.
    assertEquals(1, found.size());
    // the local server's nearest place
    assertTrue(found.get(0).getTitle(), found.get(0).getTitle().endsWith(", Barcelona"));
  }
}
