package com.ixneren.slideshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixneren.common.FileUtil;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowSerializer;
import com.ixneren.slideshow.moviestyle.Director;
import com.ixneren.slideshow.moviestyle.MovieDecorator;
import com.ixneren.video.rendering.VideoRenderingService;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test input: photos written with Bitmap.compress, and slideshow documents saved through the
 * app's own Files and SlideshowSerializer.
 */
final class SlideshowTestDocs {
  private SlideshowTestDocs() {
  }

  /**
   * Deletes every slideshow: the storage root is cached once per run (common Files), so the
   * documents of earlier tests would otherwise still be listed.
   */
  static void deleteAll(Context context) {
    File[] dirs = new File(com.ixneren.common.android.Files.getRoot(context)).listFiles();
    for (File dir : dirs == null ? new File[0] : dirs) {
      if (dir.getName().startsWith("slideshows")) {
        FileUtil.deleteDirectory(dir.getPath());
      }
    }
  }

  /**
   * Robolectric binds no service by itself: bindService gets the rendering service's binder, as
   * on a device.
   */
  static void bindRenderingService(Application app) {
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoRenderingService.class),
        Robolectric.buildService(VideoRenderingService.class).create().get().onBind(null));
  }

  static String writePhoto(Context context, String name, int color) throws IOException {
    File file = new File(context.getCacheDir(), name);
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file.getAbsolutePath();
  }

  /** A saved document of one slide showing a photo, with its thumbnail. */
  static String createDocument(Context context, Files.SlideshowType type) throws IOException {
    String id = Files.generateSlideshowName(context, type);
    Files.ensureSlideshowDir(context, id);
    Slideshow slideshow = Slideshow.createSlideshow();
    AspectRatio aspectRatio = AspectRatio.fromId(slideshow.getAspectRatioId());
    slideshow.addSlide(new Slide(SlideshowRenderer.createImageFromPath(writePhoto(context, id + ".jpg", Color.RED), aspectRatio)));
    slideshow.setAnimationId(Director.getStyleName(Director.Style.DISSLOVE));
    Director.getDirectorInfo(slideshow.getAnimationId()).applyEntryTransitions(slideshow);
    slideshow.setDecoratorId(MovieDecorator.Style.NONE.name());
    slideshow.setSoundId("sound_mute.m4a");
    Files.saveSlideshowData(context, id, SlideshowSerializer.slideshowToJson(slideshow));
    Bitmap thumb = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    thumb.eraseColor(Color.BLUE);
    Files.saveThumb(context, id, thumb);
    return id;
  }
}
