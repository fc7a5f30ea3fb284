/*
 * Drives GlMoviePlayerController through play, pause, a seek by time factor and play to the end,
 * checking that the MultiChannelAudioPlayer starts and stops with the view. A real two-second
 * audio file is made with ffmpeg and registered with Robolectric's ShadowMediaPlayer. The player's
 * GL callbacks are invoked by hand. Play and pause state settles asynchronously, so each step
 * polls with await, which idles the main looper between real sleeps.
 */
package com.ixneren.common.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.ixneren.common.android.media.MediaPlayerImplementationFactory;
import com.ixneren.common.android.media.MultiChannelAudioPlayer;
import com.ixneren.exoplayer.lib.ExoMediaPlayerImplementation;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GlMoviePlayerControllerTest {

  /**
   * Looks only in the object's own class, since getDeclaredField does not see inherited fields,
   * and returns the raw value for the caller to cast.
   */
  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private interface Condition {
    boolean met();
  }

  /**
   * Polls up to 200 times with 25 ms real sleeps, about 5 s, idling the main looper each round so
   * posted callbacks run. It returns quietly on timeout and leaves the following asserts to fail.
   * The last idle flushes work posted after the condition became true.
   */
  private static void await(Condition condition) throws Exception {
    for (int i = 0; i < 200 && !condition.met(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void playsPausesSeeksAndEndsWithTheAudioFollowing() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    File music = new File(activity.getFilesDir(), "music.m4a");
    // ffmpeg must be on the path; a non-zero exit fails the test before any playback starts.
    assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
        "sine=duration=2", music.getAbsolutePath()).inheritIO().start().waitFor());
    // Registers the file with the shadow media player as lasting 2000 ms with no preparation
    // delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(music)),
        new ShadowMediaPlayer.MediaInfo(2000, 0));
    // Makes MediaPlayerImplementationFactory build ExoMediaPlayerImplementation players for the
    // rest of the test.
    MediaPlayerImplementationFactory.setBuilder(ExoMediaPlayerImplementation.factory);

    GlAnimatedMovieScript script = new GlAnimatedMovieScript(1f);
    // One bitmap from 0 to 1000 ms sets the movie's length, which the 500 ms seek and the 999 ms
    // end position below are worked from.
    script.addMemoryBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 0, 1000);
    // The music is cut to the movie's length, as SlideshowRenderer adds it.
    script.addAudioTrack(music.getAbsolutePath(), 0, 0, 1000, 1f,
        GlScriptAudioTrackObject.TrackType.BACKGROUND_MUSIC);

    final GlMoviePlayerView view = new GlMoviePlayerView(activity, null);
    activity.setContentView(view);
    final MultiChannelAudioPlayer audio = new MultiChannelAudioPlayer(activity);
    final GlMoviePlayerController controller = new GlMoviePlayerController(view, audio);
    final List<String> events = new ArrayList<>();
    controller.setPlayEndListener(new GlMoviePlayerController.OnPlayEndListener() {
      @Override
      public void onPlayEnd(GlMoviePlayerController c) {
        events.add("end");
      }
    });
    // The view's GLSurfaceView has no GL thread here, so its frames are drawn by hand.
    GlMoviePlayer player = (GlMoviePlayer) field(field(view, "renderView"), "moviePlayer");
    // Surface creation and a 100x100 size come before any onDrawFrame call, as a GL thread would
    // order them.
    player.onSurfaceCreated(null, null);
    player.onSurfaceChanged(null, 100, 100);

    controller.setScript(script);
    player.onDrawFrame(null);
    controller.play();
    await(new Condition() {
      public boolean met() {
        return view.isPlaying() && audio.isPlaying();
      }
    });
    assertTrue(controller.isPlaying());
    assertTrue(audio.isPlaying());

    controller.pause();
    await(new Condition() {
      public boolean met() {
        return !audio.isPlaying();
      }
    });
    assertFalse(controller.isPlaying());
    assertFalse(audio.isPlaying());

    // For the 1000 ms movie, a factor of 0.5 places playback at 0.5 × 1000 = 500 ms, which the
    // next drawn frame reports.
    controller.setTimeFactor(0.5f);
    player.onDrawFrame(null);
    assertEquals(500, view.getCurrentTime());

    controller.play();
    await(new Condition() {
      public boolean met() {
        return view.isPlaying() && audio.isPlaying();
      }
    });
    // Sleeps past the remaining 500 ms, so the next drawn frame falls beyond the end and fires the
    // end listener.
    Thread.sleep(600);
    player.onDrawFrame(null);
    await(new Condition() {
      public boolean met() {
        return !audio.isPlaying();
      }
    });
    assertEquals("end", events.get(0));
    assertFalse(controller.isPlaying());
    assertFalse(audio.isPlaying());
    // The end position is the last millisecond, 999, not the 1000 ms length.
    assertEquals(999, view.getCurrentTime());
  }
}
