/*
 * Plays a one-second, one-bitmap script through GlMoviePlayerController, with the surface, EGL and
 * GL classes replaced through the shadows in the Config, so the view draws its frames itself. The
 * test polls until the end listener fires, then checks that it fired exactly once and that the
 * view stopped at 999 ms.
 */
package com.ixneren.common.android.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ixneren.common.android.media.MultiChannelAudioPlayer;
import com.ixneren.slideshow.tryit.GlSurfaceStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(GlSurfaceStandIn.Runner.class)
@Config(shadows = {GlSurfaceStandIn.class, GlSurfaceStandIn.Egl.class, GlSurfaceStandIn.Gl.class})
public class GlMoviePlayerPreviewTest {

  @Test
  public void playsToItsEndOnTheDisplaysGlThread() throws Exception {
    ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = screen.get();
    GlAnimatedMovieScript script = new GlAnimatedMovieScript(1f);
    script.addMemoryBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 0, 1000);
    GlMoviePlayerView view = new GlMoviePlayerView(activity, null);
    activity.setContentView(view);
    GlMoviePlayerController controller = new GlMoviePlayerController(view, new MultiChannelAudioPlayer(activity));
    // Synchronized because the end listener and the polling loop may run on different threads.
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    controller.setPlayEndListener(new GlMoviePlayerController.OnPlayEndListener() {
      @Override
      public void onPlayEnd(GlMoviePlayerController c) {
        events.add("end");
      }
    });

    controller.setScript(script);
    controller.play();
    // Polls up to 200 rounds, each advancing the main looper's clock by 25 ms and sleeping 25 ms
    // of real time, about 5 s in all.
    for (int i = 0; i < 200 && events.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
      Thread.sleep(25);
    }
    assertEquals(Collections.singletonList("end"), events);
    assertEquals(999, view.getCurrentTime());
    // Takes the activity through pause, stop and destroy so the view gets its lifecycle calls
    // before the test ends.
    screen.pause().stop().destroy();
  }
}
