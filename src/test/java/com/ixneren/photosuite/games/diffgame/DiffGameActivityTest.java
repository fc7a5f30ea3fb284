/*
 * Robolectric tests of DiffGameActivity and DiffGameManager, fed from a level file written before
 * each test. useLevels writes JSON to the file name the remote config gives and clears the manager
 * singleton, so the next getInstance reads it. The win test places both pictures in the download
 * cache and waits for the left view's bitmap. It then taps two differences and one miss, mapped to
 * screen points. The failure test names pictures with no cached copy and expects the retry dialog.
 * The last test feeds a malformed level list through a full lifecycle and checks PaletteHelper on
 * a plain white picture.
 */
package com.ixneren.photosuite.games.diffgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.MultipleUrlsDownloader;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.photosuite.games.PaletteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DiffGameActivityTest {

  /**
   * One level, "park", with two pictures and two differences at a quarter and three quarters of
   * each side, in fractions of the image size. A 200-pixel picture puts them at 50,50 and 150,150.
   */
  private static final String LEVELS = "{\"diffGames\":[{\"levelId\":\"park\",\"imageUrls\":[\"park_a.jpg\",\"park_b.jpg\"],"
      + "\"diffPoints\":[{\"id\":\"p1\",\"x\":0.25,\"y\":0.25},{\"id\":\"p2\",\"x\":0.75,\"y\":0.75}],"
      + "\"availableTimeInSeconds\":60,\"priority\":1}],\"_eof\":\"eof\"}";

  /** Makes json the level file that the game reads, for a manager made anew. */
  private static void useLevels(Application app, String json) throws Exception {
    // The file name comes from the current remote config provider, so tests write exactly where
    // the game reads.
    String levelFile = RemoteConfigProviderFactory.getProvider().getString("diffgame_json_filename");
    // The file goes into the external files dir, which the manager made afterwards is expected to
    // read.
    FileUtil.writeStringToFile(new File(app.getExternalFilesDir(null), levelFile).getAbsolutePath(), json);
    // the manager of another test would keep its own levels
    ReflectionHelpers.setStaticField(DiffGameManager.class, "instance", null);
  }

  /** Taps that point of the image at its place on the screen, as a finger does. */
  private static void tap(DiffImageView view, float imageX, float imageY) {
    // Fractions are scaled by the bitmap size and mapped through the image matrix into view
    // pixels, then offset by the view's window position. For example, 0.25 on a 200-pixel bitmap
    // is 50 before mapping.
    float[] point = {imageX * view.getBitmap().getWidth(), imageY * view.getBitmap().getHeight()};
    view.getImageMatrix().mapPoints(point);
    int[] at = new int[2];
    view.getLocationInWindow(at);
    // Dispatching from the root view sends the touch through normal hit-testing, as a finger
    // would.
    View window = view.getRootView();
    long now = SystemClock.uptimeMillis();
    window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + point[0], at[1] + point[1], 0));
    window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + point[0], at[1] + point[1], 0));
    // Idling runs the UI updates the tap posted before the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void tapsOnDifferencesAreCountedUntilTheWin() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    useLevels(app, LEVELS);
    DiffGameManager manager = DiffGameManager.getInstance(app);
    String cacheDir = new File(app.getExternalCacheDir(), "diffGame").getAbsolutePath();
    for (String image : new String[] {"park_a.jpg", "park_b.jpg"}) {
      Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.GREEN);
      // Each picture is written where the downloader's cache path for its remote URL points, so
      // the activity finds it without any download.
      String path = MultipleUrlsDownloader.buildCachePath(cacheDir, manager.getRemoteFileUrl(image));
      new File(path).getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(path)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
    }

    Intent intent = new Intent(app, DiffGameActivity.class).putExtra("lvlid", "park");
    DiffGameActivity activity = Robolectric.buildActivity(DiffGameActivity.class, intent).setup().get();
    DiffImageView left = activity.findViewById(com.ixneren.photosuite.lib.R.id.v);
    for (int i = 0; i < 100 && left.getBitmap() == null; i++) {
      // Pictures load off the main thread, so the test sleeps in real time and idles until the
      // left view has a bitmap, up to about 5 s.
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }

    tap(left, 0.25f, 0.25f);
    // The centre tap is a miss and must not raise the count.
    tap(left, 0.5f, 0.5f);
    // The text holds found over total with a trailing space: one of two here.
    assertEquals("1 / 2 ", ((TextView) activity.findViewById(com.ixneren.photosuite.lib.R.id.m)).getText().toString());
    assertFalse(manager.getDoneLevelIds().contains("park"));
    tap(left, 0.75f, 0.75f);
    // The second difference completes the level and records it as done.
    assertTrue(manager.getDoneLevelIds().contains("park"));
    TextView score = activity.findViewById(com.ixneren.photosuite.lib.R.id.o);
    // Any positive score without a leading zero passes, since its value is not fixed.
    assertTrue(score.getText().toString(), score.getText().toString().matches("Score: [1-9][0-9]*"));
  }

  @Test
  public void picturesThatDoNotLoadOfferARetry() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Every picture name becomes missing_ with no cached file, so loading fails.
    useLevels(app, LEVELS.replace("park_", "missing_"));

    Intent intent = new Intent(app, DiffGameActivity.class).putExtra("lvlid", "park");
    Robolectric.buildActivity(DiffGameActivity.class, intent).setup();
    // Up to 100 rounds of 50 ms for the dialog to show.
    for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Loading failed", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals("Could not load the pictures.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
  }

  @Test
  public void aScreenWithoutLevelsIsLeftAndAPlainPictureGetsItsColour() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // "diffGames" is a number rather than a list, so the level file holds no usable levels.
    useLevels(app, "{\"diffGames\":5,\"_eof\":\"eof\"}");
    Intent intent = new Intent(app, DiffGameActivity.class).putExtra("lvlid", "park");
    // Runs the activity through pause, state save and stop; the test passes as long as none of
    // these throws.
    Robolectric.buildActivity(DiffGameActivity.class, intent).setup().pause().saveInstanceState(new Bundle()).stop();

    // a picture of one light colour, which the palette's own filter leaves without a swatch
    Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    white.eraseColor(Color.WHITE);
    // The first colour returned must still be the picture's own white.
    assertEquals(Color.WHITE, PaletteHelper.getPaletteColors(white)[0]);
  }
}
