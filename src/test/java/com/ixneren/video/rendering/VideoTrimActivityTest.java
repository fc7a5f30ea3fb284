/*
 * Robolectric tests of VideoTrimActivity run against a real 4-second clip that ffmpeg writes into
 * the app's files directory. ffprobe reads the clip's width, height and length back, and they are
 * registered with the shadow media retriever under the clip's path. Each test goes through open(),
 * which leaves the measured length in durationMs and the ActivityController in screen. The tests
 * then drive views with touch events or reflection and check the result intent or the player's
 * private state. ffmpeg must exist at /usr/bin/ffmpeg and ffprobe must be on the PATH.
 */
package com.ixneren.video.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.ixneren.common.android.ui.RangeBar;
import com.ixneren.common.android.video.GlMoviePlayerController;

import java.io.File;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimActivityTest {

  /** Moves a seek bar as the user's finger would. */
  private static void slide(SeekBar bar, int progress) {
    // setProgress would report fromUser as false; this private ProgressBar call passes fromUser
    // true and animate false, so listeners react as to a drag and the value is set at once.
    ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, progress),
        ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
  }

  /**
   * x is in the bar's own coordinates, because the event goes straight to the bar rather than
   * through the window; y is the bar's vertical middle.
   */
  private static void touch(RangeBar bar, int action, float x) {
    long now = SystemClock.uptimeMillis();
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
  }

  /**
   * The clip's length as ffprobe measures it, rounded to whole ms (4.000000 s gives 4000);
   * assertions use it instead of a fixed 4000.
   */
  private long durationMs;
  /**
   * Kept so a test can drive the lifecycle itself, as closingTheScreenReleasesThePreviewSound
   * does.
   */
  private ActivityController<VideoTrimActivity> screen;

  /** The trim screen for a 4 s clip, allowed to change its duration and speed, at most 3 s. */
  private VideoTrimActivity open() throws Exception {
    return open(3000);
  }

  /** As open(), with the given max duration; null leaves it out of the intent. */
  private VideoTrimActivity open(Integer maxDurationMs) throws Exception {
    File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
    // waitFor returns ffmpeg's exit code, so a failed encode fails the test before any metadata is
    // registered; -y overwrites the clip left by an earlier call.
    assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
        "testsrc=size=160x120:rate=10:duration=4", "-f", "lavfi", "-i", "sine=duration=4",
        "-pix_fmt", "yuv420p", "-shortest", video.getPath()).inheritIO().start().waitFor());
    // The device's media retriever is a stand-in here: it is told what ffprobe reads from the file.
    Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
        "stream=width,height:format=duration", "-of", "default=noprint_wrappers=1:nokey=1", video.getPath()).start();
    // With nokey and noprint_wrappers, ffprobe prints bare values separated by whitespace: the
    // stream's width and height, then the format's duration.
    Scanner values = new Scanner(probe.getInputStream());
    String width = values.next();
    String height = values.next();
    durationMs = Math.round(Double.parseDouble(values.next()) * 1000);
    String path = video.getPath();
    // Entries are keyed by the path string, so the intent below must carry the same
    // video.getPath().
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");

    VideoTrimActivity.IntentBuilder builder = new VideoTrimActivity.IntentBuilder(RuntimeEnvironment.getApplication())
        .withVideoPath(path)
        .withDurationChangeAllowed()
        .withSpeedChangeAllowed();
    if (maxDurationMs != null) {
      builder.withMaxDuration(maxDurationMs);
    }
    screen = Robolectric.buildActivity(VideoTrimActivity.class, builder.build());
    // visible() attaches the window so views are measured and laid out, which the touch
    // coordinates in the tests rely on.
    VideoTrimActivity activity = screen.setup().visible().get();
    // Runs tasks already posted to the main looper without moving its clock.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void returnsTheChosenOffsetDurationSpeedAndVolume() throws Exception {
    VideoTrimActivity activity = open();

    // Drags the start handle a quarter of the way into the clip.
    RangeBar rangeBar = activity.findViewById(R.id.range_bar);
    int trackStart = ReflectionHelpers.getField(rangeBar, "trackStart");
    int trackEnd = ReflectionHelpers.getField(rangeBar, "trackEnd");
    touch(rangeBar, MotionEvent.ACTION_DOWN, trackStart);
    // If the track runs from x 20 to x 420, the handle is dragged to x 120.
    touch(rangeBar, MotionEvent.ACTION_MOVE, trackStart + (trackEnd - trackStart) / 4f);
    touch(rangeBar, MotionEvent.ACTION_UP, trackStart + (trackEnd - trackStart) / 4f);
    int offset = rangeBar.getProgressFrom();
    // The 50 ms margin absorbs rounding from pixels to ms; with durationMs 4000, the offset must
    // lie between 951 and 1049.
    assertTrue(String.valueOf(offset), Math.abs(offset - durationMs / 4) < 50);

    // Volume half (it can change only at normal speed), then speed 1.5.
    slide((SeekBar) activity.findViewById(R.id.volume_seek_bar), 5);
    slide((SeekBar) activity.findViewById(R.id.speed_seek_bar), 3);
    shadowOf(Looper.getMainLooper()).idle();

    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals(offset, VideoTrimActivity.getResultVideoOffset(result));
    // The handle drag left 3000 - offset ms of source; at 1.5x that plays in two thirds of the time.
    assertEquals((int) Math.min(3000 - offset, (durationMs - offset) / 1.5f), VideoTrimActivity.getResultMaxDuration(result));
    // A delta of 0 demands the exact float.
    assertEquals(1.5f, VideoTrimActivity.getResultSpeed(result), 0f);
    assertEquals(0.5f, VideoTrimActivity.getResultVolume(result), 0f);
  }

  @Test
  public void thePlayButtonOverTheVideoStartsThePreview() throws Exception {
    VideoTrimActivity activity = open();
    // the preview's script is made half a second after the screen opens; its play button then shows
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    View play = ReflectionHelpers.getField(activity.findViewById(R.id.movie_player_view), "playButton");
    int[] at = new int[2];
    // Window coordinates are needed because the tap is sent through the decor view; the tap lands
    // at the button's centre.
    play.getLocationInWindow(at);
    float x = at[0] + play.getWidth() / 2f;
    float y = at[1] + play.getHeight() / 2f;
    View window = activity.getWindow().getDecorView();
    long now = SystemClock.uptimeMillis();
    // A down and an up at the same point, 50 ms apart, make a tap.
    window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idle();

    GlMoviePlayerController player = ReflectionHelpers.getField(activity, "playerController");
    assertTrue(player.isPlaying());
  }

  @Test
  public void withoutAMaxDurationTheWholeClipIsKept() throws Exception {
    VideoTrimActivity activity = open(null);
    activity.onBackPressed();
    // With no max in the intent, the result keeps the full measured length.
    assertEquals(durationMs, VideoTrimActivity.getResultMaxDuration(shadowOf(activity).getResultIntent()));
  }

  @Test
  public void closingTheScreenReleasesThePreviewSound() throws Exception {
    open();
    // the preview's script, with the clip's sound, is loaded half a second after the screen opens
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Object sound = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.get(), "playerController"), "audioPlayer");
    // Polls for up to 40 × 50 ms = 2 s of real time until trackPlayers is filled, and stops as
    // soon as it is.
    for (int i = 0; i < 40 && ReflectionHelpers.getField(sound, "trackPlayers") == null; i++) {
      Thread.sleep(50);
    }
    assertNotNull(ReflectionHelpers.getField(sound, "trackPlayers"));

    // Runs the lifecycle in order down to destroy; the loop below waits, again for up to 2 s, for
    // the players to be released.
    screen.pause().stop().destroy();
    for (int i = 0; i < 40 && ReflectionHelpers.getField(sound, "trackPlayers") != null; i++) {
      Thread.sleep(50);
    }
    assertNull(ReflectionHelpers.getField(sound, "trackPlayers"));
  }
}
