/*
 * Starts every activity declared in the app's manifest under Robolectric. The test fails only when
 * a start-up error has a missing resource or a failed inflation somewhere in its cause chain;
 * other failures are only listed in the message. Before the loop it binds VideoRenderingService in
 * process and preloads the post-share wall's ads. It also writes a small JPEG to the cache dir,
 * which several activities receive through the extras they read without a default.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.InflateException;

import com.ixneren.common.android.IxnerenShareActivity;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.soundpicker.EditSoundActivity;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.ads.PostShareWallActivity;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideshowSerializer;
import com.ixneren.video.rendering.VideoRenderingService;
import com.ixneren.video.rendering.VideoTrimActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

  @Test
  public void everyActivityOfTheManifestFindsItsResources() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // What the host does for a started app: the rendering service binds in process, the main
    // screen has preloaded the post-share wall's ads.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoRenderingService.class),
        Robolectric.buildService(VideoRenderingService.class).create().get().onBind(null));
    PostShareWallActivity.loadNativeAds(app);
    File photo = new File(app.getCacheDir(), "photo.jpg");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      // A blank 64x48 bitmap saved as JPEG at quality 90 gives a real, decodable photo file.
      Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    StringBuilder resourceFailures = new StringBuilder();
    StringBuilder otherFailures = new StringBuilder();
    for (ActivityInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
      // The extras a screen reads without a default.
      Intent intent = new Intent().setClassName(app, info.name).putExtras(new Bundle());
      if (info.name.equals(SlideEditViewVideoPlayerActivity.class.getName())) {
        // The slide editor's player gets one photo slide, serialized to JSON, under "ss".
        intent.putExtra("ss", SlideshowSerializer.slideToJson(new Slide(new Image(Image.TYPE_PHOTO, photo.getPath(), null, 0))));
      } else if (info.name.equals(IxnerenShareActivity.class.getName())) {
        intent.putExtra("a", new Intent(Intent.ACTION_SEND).setType("image/*"));
      } else if (info.name.equals(EditSoundActivity.class.getName())) {
        intent.putExtra("a", Uri.fromFile(photo)).putExtra("b", app.getCacheDir().getPath());
      } else if (info.name.equals(PhotoPickerActivity.class.getName())) {
        intent.putExtra("com.ixneren.photopicker.elbpfsi", app.getCacheDir().getPath());
      } else if (info.name.equals(VideoTrimActivity.class.getName())) {
        intent.putExtra("vp", photo.getPath());
      }
      try {
        // setup() runs create, start, resume and makes the window visible, so layouts are inflated
        // here and their missing resources surface.
        Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
      } catch (Throwable e) {
        boolean resource = false;
        // Each cause is checked, because the resource error is usually wrapped by the exception
        // that setup() throws.
        for (Throwable t = e; t != null; t = t.getCause()) {
          resource |= t instanceof Resources.NotFoundException || t instanceof InflateException;
        }
        (resource ? resourceFailures : otherFailures).append('\n').append(info.name).append(": ").append(e);
      }
    }
    // Only resource failures fail the test; the other start-up failures are listed for context.
    assertTrue("resources missing:" + resourceFailures + "\nother start-up failures:" + otherFailures,
        resourceFailures.length() == 0);
  }
}
