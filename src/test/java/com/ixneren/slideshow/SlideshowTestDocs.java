package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowSerializer;
import com.ixneren.slideshow.moviestyle.Director;
import com.ixneren.slideshow.moviestyle.MovieDecorator;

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
    Files.saveSlideshowData(context, id, SlideshowSerializer.slideshowToJson(slideshow));
    Bitmap thumb = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    thumb.eraseColor(Color.BLUE);
    Files.saveThumb(context, id, thumb);
    return id;
  }
}
