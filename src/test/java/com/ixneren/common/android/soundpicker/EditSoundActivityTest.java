/*
 * Drives EditSoundActivity through a real cut. A 10 s sine tone made with ffmpeg is registered
 * with the media store, and the activity opens it by content URI with id 1. Synthetic touches drag
 * the end marker 4 s to the left, and the save dialog is confirmed. The test then waits for the
 * activity to finish and checks its result intent and the length of the written file, read back
 * with CheapSoundFile.
 */
package com.ixneren.common.android.soundpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.android.providers.media.MediaStoreStandIn;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;
import com.fenrivex.MarkerView;
import com.fenrivex.WaveformView;
import com.fenrivex.soundfile.CheapSoundFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
// The parts run without the app's own Application, which starts jobs they don't need.
@Config(application = android.app.Application.class)
public class EditSoundActivityTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Runs the main looper until done, for up to 30 s of real time (the sandbox's clock and sleep
   * are simulated, so the wait is a latch's).
   */
  private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
    // Runs up to 600 rounds of a looper drain plus a 50 ms real wait; the final assertion fails
    // the test if the condition never became true.
    for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // A fresh latch is never counted down, so await simply blocks for 50 ms of real time.
      new java.util.concurrent.CountDownLatch(1).await(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    assertTrue(done.getAsBoolean());
  }

  private static void touch(MarkerView marker, int action, float x) {
    // Builds a single-pointer event at (x, 10) stamped with the current uptime; the event is
    // recycled after dispatch.
    MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
    marker.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test
  public void savesTheCutBetweenTheMarkers() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // What the app's Application sets up.
    AnalyticsFactory.setAnalytics(new AnalyticsBase(app, "key"));
    File song = new File(folder.newFolder("music"), "song.mp3");
    // Produces a 440 Hz sine for 10 s; the exit code must be 0, since otherwise the song file may
    // not exist.
    Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi",
        "-i", "sine=f=440:d=10", song.getPath()).inheritIO().start();
    assertEquals(0, p.waitFor());
    // Registers the folder's files with the media store so that the content URI below resolves.
    MediaStoreStandIn.register(app, song.getParentFile());
    // Robolectric's MediaPlayer plays what it is told about.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));

    // Output goes to its own folder, which reaches the activity through the intent builder.
    File outputDir = folder.newFolder("out");
    Intent intent = new EditSoundActivity.IntentBuilder(app)
        .setInputUri(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"))
        .setOutputDir(outputDir.getPath()).build();
    // setup runs create, start and resume and makes the activity visible.
    EditSoundActivity activity = Robolectric.buildActivity(EditSoundActivity.class, intent).setup().get();
    WaveformView waveform = activity.findViewById(R.id.M);
    // The drag below relies on millisecsToPixels, so the test first waits until the waveform
    // reports itself initialised.
    idleUntil(() -> waveform.isInitialized());
    // The selection starts as the whole 10 s file; the end marker is dragged back by 4 s.
    MarkerView endMarker = activity.findViewById(R.id.f);
    // Converts 4000 ms to the waveform's pixel scale, so the drag distance matches 4 s at whatever
    // scale the waveform chose.
    float back = waveform.millisecsToPixels(4000);
    // The down, move and up events share y and differ in x by back, the distance for 4 s.
    touch(endMarker, MotionEvent.ACTION_DOWN, 1000);
    touch(endMarker, MotionEvent.ACTION_MOVE, 1000 - back);
    touch(endMarker, MotionEvent.ACTION_UP, 1000 - back);

    // The test expects a click on view k to show a dialog, and a click on E inside that dialog to
    // end with the activity finishing.
    activity.findViewById(R.id.k).performClick();
    Dialog saveDialog = ShadowDialog.getLatestDialog();
    saveDialog.findViewById(R.id.E).performClick();
    // Saving finishes asynchronously, so the looper is drained until isFinishing returns true.
    idleUntil(activity::isFinishing);

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals("Song", result.getStringExtra("cc"));
    // The extra under bb must be 6000 within 100, which is the 10000 ms file minus the 4000 ms
    // drag.
    assertEquals(6000, result.getIntExtra("bb", 0), 100);
    CheapSoundFile cut = CheapSoundFile.create(result.getStringExtra("aa"), null);
    // The duration in seconds is frames times samples per frame divided by the sample rate, and it
    // must be 6 s within 0.2 s.
    assertEquals(6.0, (double) cut.getNumFrames() * cut.getSamplesPerFrame() / cut.getSampleRate(), 0.2);
  }
}
