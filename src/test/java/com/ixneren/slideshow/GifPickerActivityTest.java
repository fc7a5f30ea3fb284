/*
 * Robolectric tests for GIF search in the picker, decoding of a truncated GIF, and frame stepping
 * in the GIF view, with one local server started for the whole class. The search test drives the
 * activity through its editor action and reads its private loading and gifs fields by reflection
 * while the main looper is pumped.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixneren.localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GifPickerActivityTest {

  @BeforeClass
  public static void startServer() throws Exception {
    LocalServer.start();
  }

  /** Runs the main looper until the picker's fetch has finished. */
  private static List<GifHelper.GifObject> awaitGifs(GifPickerActivity activity) throws InterruptedException {
    // The first two rounds always run, since loading may not be set yet; after that the loop stops
    // once loading clears or after 100 rounds.
    for (int i = 0; i < 100 && (i < 2 || ReflectionHelpers.<Boolean>getField(activity, "loading")); i++) {
      Thread.sleep(50);
      // Sleeping lets background work run in real time, while idleFor advances the paused main
      // looper by 200 ms and runs its due tasks.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
    return ReflectionHelpers.getField(activity, "gifs");
  }

  @Test
  public void searchListsTheGifsMatchingItsWords() throws Exception {
    GifPickerActivity activity = Robolectric.buildActivity(GifPickerActivity.class).setup().get();
    // trending: the whole index
    assertEquals(8, awaitGifs(activity).size());

    EditText search = activity.findViewById(R.id.search_input);
    search.setText("happy birthday");
    // Calling the listener directly with the search action starts a new fetch for the typed words.
    activity.onEditorAction(search, EditorInfo.IME_ACTION_SEARCH, null);

    // The local server's GIF index: GIFs with both words first, then those with one.
    List<String> ids = new ArrayList<>();
    for (GifHelper.GifObject gif : awaitGifs(activity)) {
      ids.add(gif.id);
    }
    assertEquals(List.of("balloons01", "cat01", "dog01", "cake01"), ids);
    assertTrue(ReflectionHelpers.<List<GifHelper.GifObject>>getField(activity, "gifs").get(0).fixedWidthUrl.endsWith("/balloons01/200w_d.gif"));
  }

  @Test
  public void aGifCutInsideItsPictureDataIsAFormatError() {
    byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
        0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 16, 1, 2};
    assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read(new ByteArrayInputStream(gif), gif.length));
  }

  @Test
  public void anExtraDrawDoesNotSkipAFrame() throws Exception {
    File gif = new File(RuntimeEnvironment.getApplication().getFilesDir(), "three.gif");
    // At 10 frames per second for 0.3 seconds ffmpeg writes three frames, and a nonzero exit code
    // fails the test here.
    assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
        "testsrc=size=32x32:rate=10:duration=0.3", gif.getPath()).inheritIO().start().waitFor());
    Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    GifImageView view = new GifImageView(screen, null);
    screen.setContentView(view);
    view.layout(0, 0, 64, 64);
    view.setSource(gif.getPath());
    // Polls until the view has filled its frames field, running posted main-thread work each
    // round.
    for (int i = 0; i < 100 && ReflectionHelpers.getField(view, "frames") == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
    view.draw(canvas);
    view.draw(canvas);
    // Two draws without the clock moving must leave currentFrame at 1, not 2.
    assertEquals(1, (int) ReflectionHelpers.<Integer>getField(view, "currentFrame"));
  }
}
