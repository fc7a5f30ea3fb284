/*
 * Checks end to end that the spot-the-difference activity plays a level whose file and images come
 * from the local test server. The server starts once for the class, and the remote config is
 * refreshed from it. The manager singleton is then cleared, and the activity is launched for the
 * "garden" level. The test polls the main looper until the left image view holds a bitmap. It then
 * taps three points, given as fractions of the image, and expects the level to be recorded as
 * done.
 */
package com.ixneren.photosuite.games.diffgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixneren.localserver.LocalServer;
import com.ixneren.localserver.ServedRemoteConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DiffGameLevelDownloadTest {

  @BeforeClass
  public static void startServer() throws Exception {
    // Started once before any test of the class runs, since both the served config and the level
    // download need it.
    LocalServer.start();
  }

  /**
   * Turns a point given as fractions of the bitmap's width and height into bitmap pixels, then
   * maps it through the view's image matrix into view coordinates, and sends a down and an up 50
   * ms apart there; e.g. 0.5, 0.7 on the 400 x 300 image is pixel 200, 210 before the matrix
   * scales and shifts it.
   */
  private static void tap(DiffImageView view, float imageX, float imageY) {
    float[] point = {imageX * view.getBitmap().getWidth(), imageY * view.getBitmap().getHeight()};
    view.getImageMatrix().mapPoints(point);
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
    // apart in time, so that no two taps make a double tap
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void servedLevelIsPlayedOnItsDownloadedImages() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // diffgame_json_filename comes from the served remote config
    ServedRemoteConfig.refresh(app);
    // Cleared so that getInstance builds a new manager, which reads the level file named by the
    // just-refreshed config rather than one kept from an earlier test.
    ReflectionHelpers.setStaticField(DiffGameManager.class, "instance", null);

    Intent intent = new Intent(app, DiffGameActivity.class).putExtra("lvlid", "garden");
    DiffGameActivity activity = Robolectric.buildActivity(DiffGameActivity.class, intent).setup().get();
    DiffImageView left = activity.findViewById(com.ixneren.photosuite.lib.R.id.v);
    // Polls up to 300 rounds of 50 ms of wall time, about 15 s, because the images arrive off the
    // main thread; each idle runs the posted callbacks that set the bitmap.
    for (int i = 0; i < 300 && left.getBitmap() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // the served garden image, 400 x 300
    assertEquals(4f / 3, (float) left.getBitmap().getWidth() / left.getBitmap().getHeight(), 0.01f);

    // its three differences: the sun, the door, the window
    tap(left, 0.15f, 0.2f);
    tap(left, 0.5f, 0.7f);
    tap(left, 0.59f, 0.48f);
    // The level appears among the done ids only once all of its differences have been found.
    assertTrue(DiffGameManager.getInstance(app).getDoneLevelIds().contains("garden"));
  }
}
