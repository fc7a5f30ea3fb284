/*
 * Exercises the ads library end to end under Robolectric. A local HTTP server returns PNG bytes
 * for every path, and a fresh cached config names three offers. The test then waits on the ads
 * threads until offers appear and checks three things: filtering, image caching to a local file,
 * and that a second initApp reuses the cached offers. A second test checks that an app recorded as
 * offered is reported once its package-added broadcast arrives.
 */
package com.ixneren.ads.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixneren.common.android.RemoteTextFile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IxnerenAdsTest {

  /**
   * Builds a real 8x8 PNG so the ads code's image handling receives valid bytes; the same array is
   * later compared byte for byte with the cached file.
   */
  private static byte[] png() {
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** Steps the clock a second at a time while the ads threads work, until offers are there. */
  private static List<Offer> awaitOffers(IxnerenAds ads) throws InterruptedException {
    // Runs up to 300 rounds, each advancing the paused main looper one simulated second and
    // sleeping 50 ms of real time so background threads can run; on timeout it returns whatever
    // getOffers holds, possibly null.
    for (int i = 0; i < 300 && ads.getOffers() == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      Thread.sleep(50);
    }
    return ads.getOffers();
  }

  @Test
  public void initAppDropsInstalledAndNewerOffersAndCachesOffersAndImages() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.ixneren.facechanger";
    // Marking this package installed is what removes the facechanger offer from the result.
    shadowOf(context.getPackageManager()).installPackage(installed);

    final byte[] image = png();
    // Port 0 lets the system pick a free port, read back when the image URLs are built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // Every path gets the same PNG, so collage.png and faces.png resolve to identical bytes.
        exchange.sendResponseHeaders(200, image.length);
        OutputStream body = exchange.getResponseBody();
        body.write(image);
        body.close();
      }
    });
    server.start();
    try {
      String images = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      // The dotted short id ".facechanger" is expected to match the installed full package, as the
      // single-offer assertion shows. minAndroidVersion 99 is above the platform level the test
      // runs on, so that offer is too new to show.
      String config = "{\"offers\": ["
          + "{\"id\": \".collagemaker\", \"title\": \"Collage\", \"imageUrl\": \"" + images + "collage.png\"},"
          + "{\"id\": \".facechanger\", \"title\": \"Faces\", \"imageUrl\": \"" + images + "faces.png\"},"
          + "{\"id\": \"com.example.future\", \"minAndroidVersion\": 99}],"
          + "\"offerwalls\": [{\"name\": \"main\", \"offerIds\": [\".collagemaker\", \".facechanger\", \"com.example.future\"]}],"
          + "\"defaultPolicy\": {\"offerwallName\": \"main\", \"fullscreenOfferIds\": [\".facechanger\"]}}";
      // the copy that AdsConfigReader reads, fresh, so nothing is fetched from its URL
      new RemoteTextFile(context, "ads_v8.cfg", 0, context.getFilesDir().getAbsolutePath(), "", null)
          .saveContent(config);

      // Application.onCreate has called IxnerenAds.initApp; the download comes 30 s later.
      List<Offer> offers = awaitOffers(IxnerenAds.get());
      // Of the three offers, one is installed and one needs a newer platform, which leaves only
      // the collage offer.
      assertEquals(1, offers.size());
      Offer offer = offers.get(0);
      assertEquals(".collagemaker", offer.getId());
      // After caching, getImageUrl holds a local file path instead of the HTTP URL, and that
      // file's content equals the served PNG.
      assertArrayEquals(image, java.nio.file.Files.readAllBytes(new File(offer.getImageUrl()).toPath()));
      assertEquals(1, IxnerenAds.get().getAvailableAds().getOfferwallOfferIds().size());
      // The only fullscreen offer id belongs to the installed app, so no fullscreen offer is left.
      assertEquals(false, IxnerenAds.get().hasFullScreenOffer());

      // the next start reads the cached offers
      IxnerenAds.initApp(context);
      offers = awaitOffers(IxnerenAds.get());
      assertEquals(".collagemaker", offers.get(0).getId());
      // The same local path on the second start shows the cached image copy is reused.
      assertEquals(offer.getImageUrl(), offers.get(0).getImageUrl());
    } finally {
      // Stopped in finally so the port is released even when an assertion fails.
      server.stop(0);
    }
  }

  /**
   * Looks for the ads object itself, compared by identity, among the receivers registered on the
   * application.
   */
  private static boolean isRegistered(IxnerenAds ads) {
    for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
      if (wrapper.broadcastReceiver == ads) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void installOfAnOfferedAppIsReported() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A single package name is stored under the offered key, the form the next start reads.
    prefs.edit().putString("incentivized_download_offered", "com.example.offered").commit();
    // the next start registers for installs of the offered apps
    IxnerenAds.initApp(context);
    // Polls up to 100 times at 20 ms, idling the main looper each time so a registration posted
    // from initApp's work can complete.
    for (int i = 0; i < 100 && !isRegistered(IxnerenAds.get()); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }

    // The package: URI carries the name the receiver compares with the offered package.
    context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.offered")));
    shadowOf(Looper.getMainLooper()).idle();
    // The report is kept as a boolean preference keyed "reported_" plus the package name.
    assertTrue(prefs.getBoolean("reported_com.example.offered", false));
  }
}
