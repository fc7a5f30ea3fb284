/*
 * Exercises ImageViewDownloader's file, drawable-resource and video-thumbnail loads, and its
 * memory cache. Each load targets a fresh ImageView, and shown waits until the view's tag is set,
 * then unwraps its BitmapDrawable. For the video case, ffmpeg first builds a real clip and
 * extracts a frame, and both are registered with Robolectric's MediaMetadataRetriever shadow so
 * thumbnail extraction has a frame to return.
 */
package com.ixneren.common.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ImageView;

import com.ixneren.android.common.lib.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class ImageViewDownloaderTest {

  /** Decodes run on the downloader's threads and reach the view through the main looper. */
  private static Bitmap shown(ImageView view) throws InterruptedException {
    // Waits at most 250 rounds of 20 ms (about 5 s), draining the main looper each round; a
    // non-null tag is taken as the sign that the bitmap has been set.
    for (int i = 0; i < 250 && view.getTag() == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull("not loaded", view.getTag());
    // Fails with ClassCastException if the view holds any drawable other than a BitmapDrawable.
    return ((BitmapDrawable) view.getDrawable()).getBitmap();
  }

  private static void run(String... command) throws Exception {
    // Runs an external command with the test's own stdout and stderr, and fails unless the command
    // exits with 0.
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  @Test
  public void loadsFileResourceAndVideoThumbnail() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // One downloader serves every load below, so the last request can be answered from what the
    // first one cached.
    ImageViewDownloader downloader = new ImageViewDownloader(app, "test", 10);

    // The photo is 40x30 and red; its width and the centre pixel (20, 15) are checked after
    // loading.
    Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.RED);
    File photoFile = new File(app.getFilesDir(), "photo.png");
    try (FileOutputStream out = new FileOutputStream(photoFile)) {
      photo.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    ImageView fileView = new ImageView(app);
    downloader.loadFile(photoFile.getPath(), fileView);
    Bitmap fromFile = shown(fileView);
    // A width of 40 shows the file is delivered at its full size.
    assertEquals(40, fromFile.getWidth());
    assertEquals(Color.RED, fromFile.getPixel(20, 15));

    ImageView resourceView = new ImageView(app);
    // The loaded resource must match a plain BitmapFactory decode of the same drawable pixel for
    // pixel, as compared by sameAs.
    downloader.loadResource(R.drawable.airplane, resourceView);
    assertTrue(BitmapFactory.decodeResource(app.getResources(), R.drawable.airplane)
        .sameAs(shown(resourceView)));

    // The device's video decoder is a stand-in here: it is given the frame that ffmpeg decodes
    // from the middle of the clip, where ThumbnailUtils asks for it.
    File video = new File(app.getFilesDir(), "clip.mp4");
    File frame = new File(app.getFilesDir(), "frame.png");
    // Generates a 1 s, 10 fps, 160x120 test-pattern clip.
    run("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
        "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p", video.getPath());
    // Seeks to 0.5 s and writes one frame, which becomes the image the shadow returns for that
    // time.
    run("/usr/bin/ffmpeg", "-v", "error", "-y", "-ss", "0.5", "-i", video.getPath(),
        "-frames:v", "1", frame.getPath());
    Bitmap middle = BitmapFactory.decodeFile(frame.getPath());
    // Width, height and the 1000 ms duration describe the clip, and the frame is registered at
    // 500_000 µs, which is 0.5 s in the microseconds MediaMetadataRetriever uses for frame times.
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
    ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500_000L, middle);
    ImageView videoView = new ImageView(app);
    // The view must end up showing exactly the frame registered for the middle of the clip.
    downloader.loadVideoThumbnail(video.getPath(), videoView);
    assertTrue(middle.sameAs(shown(videoView)));

    // A second request for the same image is answered from the memory cache at once.
    ImageView again = new ImageView(app);
    downloader.loadFile(photoFile.getPath(), again);
    // assertSame requires the very Bitmap object from the first load, not an equal copy, and the
    // drawable is read without any polling.
    assertSame(fromFile, ((BitmapDrawable) again.getDrawable()).getBitmap());
  }
}
