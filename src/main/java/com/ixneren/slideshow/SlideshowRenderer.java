/*
 * Renders slideshow slides onto Android bitmaps and builds animated movie scripts with their
 * audio. renderSlideCancellable does the core drawing on one canvas, in this order: background
 * color, background image or placeholder, floating images (with stickers, crops, mirroring and
 * borders), then the title. Thumbnails, square icons and background thumbnail saving all wrap that
 * method. Movie scripts come from a Director looked up by id, then get decorators, background
 * music and voice-over. Auto-layout helpers derive an image's width ratio and center from its
 * aspect ratio, EXIF rotation and detected face, and the path helpers rebuild the on-slide outline
 * of an image for drawing borders. All members are static and keep no state between calls.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.WindowManager;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.AudioUtil;
import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.ImageAspectRatioCache;
import com.ixneren.common.android.ImageFaceInfoCache;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.ImageLoadResult;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.ImageAreaOfInterest;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptAudioTrackObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.moviestyle.Director;
import com.ixneren.slideshow.moviestyle.DirectorContext;
import com.ixneren.slideshow.moviestyle.MovieDecorator;
import com.ixneren.slideshow.moviestyle.title.TitleGenerator;
import com.ixneren.slideshow.moviestyle.title.TitleGeneratorContext;
import com.ixneren.slideshow.moviestyle.title.TitleGenerators;
import com.ixneren.slideshow.moviestyle.transition.CutTransition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public class SlideshowRenderer {

  /**
   * Each of the four visibility enums switches one layer of renderSlideCancellable on or off:
   * background image, floating images, animated stickers among the floating images, and the title.
   */
  public enum BackgroundImageVisibility {
    SHOW, DO_NOT_SHOW
  }

  public enum FloatingImageVisibility {
    SHOW, DO_NOT_SHOW
  }

  public enum TitleVisibility {
    SHOW, DO_NOT_SHOW
  }

  public enum AnimatedStickerVisibility {
    SHOW, DO_NOT_SHOW
  }

  private static final String TAG = "SlideshowRenderer";

  /**
   * Appends the image's scale to a matrix, with one axis negated when the image is mirrored.
   * Callers rotate after this scale. With a natural rotation of 0 or 180, or with a crop, the x
   * axis is flipped. Otherwise the y axis is flipped, and the 90 or 270 degree rotation applied
   * afterwards turns that flip into a horizontal one on screen.
   */
  public static void applyMirroredScale(Matrix m, Image image, float scale) {
    if (image.isMirrored()) {
      if (image.getNaturalRotate() == 0f || image.getNaturalRotate() == 180f || image.hasCrop()) {
        m.postScale(-scale, scale);
      } else {
        m.postScale(scale, -scale);
      }
    } else {
      m.postScale(scale, scale);
    }
  }

  /**
   * Applies an auto-layout calculation of centerXRatio, centerYRatio, widthRatio and rotation to the given image.
   */
  public static void applyAutoLayout(Image image, AspectRatio aspectRatio) {
    // Builds a throwaway auto-layout Image from the path. Only its width ratio, rotation and
    // center are copied onto the given image; nothing else on the given image is changed here.
    Image autolayoutImage = createImageFromPath(image.getPath(), aspectRatio);
    image.setWidthRatio(autolayoutImage.getWidthRatio(), false);
    image.setRotate(autolayoutImage.getRotate());
    image.setCenterXRatio(autolayoutImage.getCenterXRatio());
    image.setCenterYRatio(autolayoutImage.getCenterYRatio());
  }

  /**
   * Lays background music tracks end to end from time 0 until the movie length is covered. Each
   * track is clipped to the time that is left.
   */
  private static void addBackgroundMusic(final Context context, GlAnimatedMovieScript script, String backgroundMusicId, int totalDurationMs) {
    Sound bgm = com.ixneren.content.packs.InstalledContentItems.getInstance(context).getSoundById(backgroundMusicId);

    // An unknown or URI-less sound is logged as a handled exception, and the movie then has no
    // background music rather than failing.
    if (bgm == null || bgm.getUri() == null) {
      HandledExceptionLoggerFactory.getLogger().logException(
          new IllegalStateException("can't get sound from installed content items: " + backgroundMusicId));
      return;
    }

    List<Sound> bgms = new ArrayList<>();

    // When the sound lists extra tracks, those tracks are played in order and replace the base
    // sound. The base sound still sets the minimum gap below.
    List<String> bgmBaseIds = bgm.getExtraTracks();
    if (bgmBaseIds == null) {
      bgms.add(bgm);
    } else {
      for (String id : bgmBaseIds) {
        bgms.add(com.ixneren.content.packs.InstalledContentItems.getInstance(context).getSoundById(id));
      }
    }

    int trackStartMs = 0;
    boolean needMoreTracks = true;
    int currentBgmToUse = 0;

    // The minimum time left that justifies starting the playlist again is 20% of the base sound's
    // length, but at least 3000 ms. For example, a 40000 ms sound gives max(8000, 3000) = 8000 ms.
    int minBgmEndStartDifferenceMs = MathF.maxInt((int)(bgm.getDurationMillis()*0.2f), 3000);

    // Within one pass through the playlist, the next track is added whenever any time remains.
    // After the last track, the loop restarts from the first track only if at least the minimum
    // gap remains. Example with one 40000 ms track and a 100000 ms movie: tracks are placed at 0
    // and 40000, which leaves 20000 ≥ 8000, so a third track clipped to 20000 ms ends at exactly
    // 100000.
    while (needMoreTracks) {
      Sound bgmToUse = bgms.get(currentBgmToUse);
      int trackDuration = Math.min(totalDurationMs - trackStartMs, bgmToUse.getDurationMillis());
      String soundFilePath = getSoundFilePath(context, bgmToUse);
      script.addAudioTrack(soundFilePath, trackStartMs, 0, trackDuration, 1.0f, GlScriptAudioTrackObject.TrackType.BACKGROUND_MUSIC);
      trackStartMs += trackDuration;

      currentBgmToUse++;
      if (currentBgmToUse == bgms.size()) {
        needMoreTracks = totalDurationMs - trackStartMs >= minBgmEndStartDifferenceMs;
        currentBgmToUse = 0;
      } else {
        needMoreTracks = totalDurationMs - trackStartMs > 0;
      }
    }

    // Fade-out is only set when the music reaches the end. Example: for an 85000 ms movie with the
    // 40000 ms track, the loop stops at 80000 because 5000 < 8000, so no fade-out is requested.
    if (totalDurationMs <= trackStartMs) {
      // can fade-out at the end, no need to cut sound.
      script.setAudioFadeBehaviour(GlAnimatedMovieScript.AudioFadeBehaviour.FADE_OUT_BACKGROUND_MUSIC);
    }
  }

  /**
   * Adds the voice-over from time 0, clipped to the movie length. It is silently skipped when the
   * volume is 0, when no file name is set, when the file does not exist, or when its duration
   * cannot be read.
   */
  private static void addVoiceOver(final Context context, final String slideshowId, GlAnimatedMovieScript script, int totalDurationMs,
                                   String voiceOverFileName, float voiceOverVolume) {
    if (voiceOverVolume != 0) {
      if (voiceOverFileName != null) {
        String voiceOverFilePath = Files.getFilePathWithName(context, slideshowId, voiceOverFileName);
        File file = new File(voiceOverFilePath);
        if (!file.exists()) {
          return;
        }
        int duration;
        try {
          duration = AudioUtil.getDuration(context, voiceOverFilePath);
        } catch (IOException e) {
          Log.logError(TAG, "error reading meta data of voice-over file: " + voiceOverFilePath, e);
          return;
        }
        int voStartMs = 0;
        int voDuration = Math.min(totalDurationMs, duration);
        script.addAudioTrack(voiceOverFilePath, voStartMs, 0, voDuration, voiceOverVolume,
            GlScriptAudioTrackObject.TrackType.VOICE_OVER);
      }
    }
  }

  /**
   * Returns at once. A new max-priority thread renders the first-slide thumbnail and stores it as
   * the large thumb, and nothing is saved when rendering yields no bitmap.
   */
  public static void saveRenderedImageAsync(final Context context, final Slideshow slideshow, final String slideshowId) {
    new Thread() {

      @Override
      public void run() {
        setPriority(MAX_PRIORITY);
        Bitmap bitmap = createThumbnail(context, slideshow, slideshowId);

        if (bitmap != null) {
          Files.saveLargeThumb(context, slideshowId, bitmap);
        }
      }
    }.start();

  }

  /**
   * Same as renderSlideCancellable, but with no placeholder text and no cancellation checks.
   */
  public static ImageLoadResult renderSlide(Context context, String slideshowId, Slide slide, int imageWidth, AspectRatio aspectRatio,
      BackgroundImageVisibility bgIV, FloatingImageVisibility fIV, SlideshowRenderer.AnimatedStickerVisibility favIV, TitleVisibility tV,
      int backgroundColor, int themeColor) {
    return renderSlideCancellable(context, slideshowId, slide, imageWidth, aspectRatio, bgIV, fIV, favIV, tV, backgroundColor, themeColor, false,
        null);
  }

  /**
   * Produces a bitmap of the slide at the requested width, or an out-of-memory, cancelled or
   * load-failure result. The cancel tester is polled only between stages: before the background,
   * after loading it, and before the floating images. It is not polled inside the image loop.
   */
  public static ImageLoadResult renderSlideCancellable(Context context, String slideshowId, Slide slide, int imageWidth, AspectRatio aspectRatio,
      BackgroundImageVisibility bgIV, FloatingImageVisibility fIV, SlideshowRenderer.AnimatedStickerVisibility favIV, TitleVisibility tV,
      int backgroundColor, int themeColor, boolean showPlaceholderText, CancelTester cancelTester) {
    // Height follows from the aspect ratio. For example, width 1000 at 16:9 gives 1000 / 1.777… =
    // 562.5, which rounds half away to 563.
    int imageHeight = MathF.roundHalfAway(imageWidth / aspectRatio.getRatio());

    Bitmap target = null;
    Canvas canvas;
    try {
      target = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
    } catch (OutOfMemoryError e) {
      Log.logTrace(TAG, "Out of memory creating bitmap, trying to reduce resolution");
    }

    // On out-of-memory, both dimensions are halved once, for example 1000x563 becomes 500x281. A
    // second failure returns outOfMemory. Later drawing uses the halved imageWidth so that it
    // matches the canvas.
    if (target == null) {
      // Retry in half the size.
      imageWidth /= 2;
      imageHeight /= 2;
      try {
        target = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
      } catch (OutOfMemoryError e) {
        return ImageLoadResult.outOfMemory;
      }

      if (target == null) {
        return ImageLoadResult.outOfMemory;
      }
    }

    // The solid background color is painted first, so transparent or missing layers show it.
    target.eraseColor(backgroundColor);
    canvas = new Canvas(target);

    Bitmap b = null;
    float maxWidth = 0;

    if (cancelTester != null && cancelTester.isCancelled()) {
      return ImageLoadResult.cancelled;
    }

    Image background = slide.getBackground();
    float centerX = 0;
    float centerY = 0;

    Matrix backgroundImageMatrix = new Matrix();
    Paint backgroundPaint = new Paint();
    backgroundPaint.setFilterBitmap(true);

    if (bgIV == BackgroundImageVisibility.SHOW) {
      boolean isPlaceholder = false;
      boolean isActualImage = false;
      if (background != null) {
        ImageLoadResult backgroundImageLoadResult = VideoSupportUtil.loadImage(context, background, imageWidth, slideshowId);
        // A missing file is drawn as a placeholder so that the slide still renders. Any other load
        // failure aborts the whole render and returns that failure as it is.
        if (backgroundImageLoadResult.isFailed()) {
          if (backgroundImageLoadResult.getFailureReason() == MediaLoadFailureReason.FILE_NOT_FOUND) {
            isPlaceholder = true;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_media_placeholder, options);
            maxWidth = imageWidth;
          } else {
            return backgroundImageLoadResult;
          }
        } else {
          isActualImage = true;

          b = backgroundImageLoadResult.getBitmap();
          // The background's on-slide width is its width ratio times the slide width. A ratio
          // above 1 lets the image overflow the slide.
          maxWidth = background.getWidthRatio() * imageWidth;
        }
        // Center ratios are read for placeholders too, but only the real-image branch uses them.
        centerY = background.getCenterYRatio();
        centerX = background.getCenterXRatio();
      }

      if (cancelTester != null && cancelTester.isCancelled()) {
        return ImageLoadResult.cancelled;
      }

      backgroundImageMatrix.reset();
      if (b != null) {

        if (isActualImage) {
          // The image point at (centerX, centerY), given as fractions of the bitmap, is moved to
          // the origin. The bitmap is then scaled to maxWidth, rotated about that point, and
          // placed at the middle of the slide.
          backgroundImageMatrix.postTranslate(-centerX * b.getWidth(), -centerY * b.getHeight());
          float scale = maxWidth / b.getWidth();
          backgroundImageMatrix.postScale(scale, scale);

          backgroundImageMatrix.postRotate(background.getRotate());
          backgroundImageMatrix.postTranslate(target.getWidth() / 2, target.getHeight() / 2);
        } else {
          float centerOverImage = 0.5f;
          backgroundImageMatrix.postTranslate(-b.getWidth() * centerOverImage, -b.getHeight() * centerOverImage);

          // The placeholder is fitted inside the slide and then halved. For a 200x200 placeholder
          // on 1000x563, min(5, 2.815) × 0.5 ≈ 1.41, so it is drawn about 281 px square and
          // centered.
          float scale = 0.5f * MathF.minFloat(((float) target.getWidth()) / b.getWidth(), ((float) target.getHeight()) / b.getHeight());
          backgroundImageMatrix.postScale(scale, scale);

          backgroundImageMatrix.postTranslate(target.getWidth() / 2, target.getHeight() / 2);
        }

        canvas.drawBitmap(b, backgroundImageMatrix, backgroundPaint);

        if (isPlaceholder && showPlaceholderText) {
          String resString;
          // A video, as in createImageFromPath, gets the video message.
          if (background.getType() == Image.TYPE_VIDEO) {
            resString = context.getString(R.string.missing_video_message);
          } else {
            resString = context.getString(R.string.missing_image_message);
          }

          Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
          textPaint.setTextAlign(Paint.Align.CENTER);
          // The text size is one fifteenth of the canvas width. Its baseline sits at 80% of the
          // height, and because this is integer arithmetic, a height of 563 gives 563/10*8 = 448.
          textPaint.setTextSize(canvas.getWidth() / 15);
          textPaint.setColor(0xffffffff);
          canvas.drawText(resString, canvas.getWidth() / 2, canvas.getHeight() / 10 * 8, textPaint);
        }
      }
    }

    if (cancelTester != null && cancelTester.isCancelled()) {
      return ImageLoadResult.cancelled;
    }

    if (fIV == FloatingImageVisibility.SHOW) {
      Matrix imageMatrix = new Matrix();
      Paint imagePaint = new Paint();
      imagePaint.setFilterBitmap(true);
      Paint borderPaint = null;

      // Floating images are drawn in list order, so later images cover earlier ones. The border
      // paint is created once, on first need, and reused for every image.
      for (Image image : slide.getTopImages()) {
        // An image whose bitmap cannot be loaded is skipped entirely, border included.
        Bitmap imageBitmap = ImageLoader.loadBitmap(context, image.getEffectivePath(), canvas.getWidth(), image.getWidthRatio(), slideshowId);
        if (imageBitmap == null) {
          continue;
        }
        if(image.getType() == Image.TYPE_ANIMATED_STICKER) {
          if(favIV == AnimatedStickerVisibility.DO_NOT_SHOW) {
            continue;
          }
          // Stickers are stored as multi-frame bitmaps, and only one frame is drawn. That frame is
          // the sticker's initial frame, or the middle one when the initial frame is -1 (frame 12
          // of 24).
          ContentItem stickerContentItem = com.ixneren.content.packs.InstalledContentItems.getInstance(context).getItemById(image.getContentItemId());
          AnimatedSticker animatedSticker = (AnimatedSticker) com.ixneren.content.packs.InstalledContentItems.getInstance(context).getStickerById(stickerContentItem.getId());
          int initialFrame = animatedSticker.getInitialFrame();
          if(initialFrame == -1) {
            initialFrame = animatedSticker.getFrameCount()/2;
          }
          imageBitmap = animatedSticker.cropFrame(imageBitmap, initialFrame);
        }

        // Both branches place the bitmap the same way: its center goes to the origin, it is scaled
        // so its width is widthRatio of the canvas (mirrored if needed), rotated, and moved to the
        // center ratios. The crop branch first masks the bitmap to the crop shape.
        if (image.hasCrop()) {
          Bitmap croppedBitmap = cropBitmap(imageBitmap, image);
          imageMatrix.reset();
          float scale = (image.getWidthRatio() * canvas.getWidth()) / croppedBitmap.getWidth();
          imageMatrix.postTranslate(-croppedBitmap.getWidth() / 2, -croppedBitmap.getHeight() / 2);
          applyMirroredScale(imageMatrix, image, scale);
          imageMatrix.postRotate(image.getRotate());
          imageMatrix.postTranslate(image.getCenterXRatio() * canvas.getWidth(), image.getCenterYRatio() * canvas.getHeight());

          canvas.drawBitmap(croppedBitmap, imageMatrix, imagePaint);

        } else {
          imageMatrix.reset();
          float scale = (image.getWidthRatio() * canvas.getWidth()) / imageBitmap.getWidth();
          imageMatrix.postTranslate(-imageBitmap.getWidth() / 2, -imageBitmap.getHeight() / 2);
          applyMirroredScale(imageMatrix, image, scale);
          imageMatrix.postRotate(image.getRotate());
          imageMatrix.postTranslate(image.getCenterXRatio() * canvas.getWidth(), image.getCenterYRatio() * canvas.getHeight());

          canvas.drawBitmap(imageBitmap, imageMatrix, imagePaint);
        }

        // The border is stroked on a separately built outline rather than on the bitmap. Cropped
        // images use the crop shape; others use a rotated rectangle with the bitmap's proportions.
        // Mirroring is not applied to the rectangle.
        float borderWidthPixels = getBorderWidthPixels(image, imageWidth);
        if (borderWidthPixels > 0) {
          if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
          }
          borderPaint.setColor(getBorderColorOrDefault(image));
          borderPaint.setStrokeWidth(borderWidthPixels);
          Path path;
          if (image.hasCrop()) {
            path = createCropPath(image, imageWidth, imageHeight);
          } else {
            path = createRectPath(image, imageWidth, imageHeight, imageBitmap);
          }
          if (path != null) {
            canvas.drawPath(path, borderPaint);
          }
        }
      }
    }

    // The title is drawn last, so it sits above every image layer.
    if (tV == TitleVisibility.SHOW) {
      drawTitle(context, slide, canvas, themeColor);
    }

    return new ImageLoadResult(target);
  }

  /**
   * Draws only the title onto a new bitmap of the slide's size. No background color or image is
   * painted first.
   */
  public static Bitmap renderTitleOnly(Context context, Slide slide, int imageWidth, AspectRatio aspectRatio, int themeColor) {
    int imageHeight = MathF.roundHalfAway(imageWidth / aspectRatio.getRatio());
    Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    drawTitle(context, slide, canvas, themeColor);

    return bitmap;
  }

  public static Bitmap createThumbnail(Context context, Slideshow slideshow, String slideshowId) {
    // From here on, slideshowId holds the slideshow's directory as returned by
    // Files.getSlideshowDir, and that value is passed on to rendering.
    slideshowId = Files.getSlideshowDir(context, slideshowId);
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    AspectRatio aspectRatio = AspectRatio.fromId(slideshow.getAspectRatioId());
    float aspect = aspectRatio.getRatio();
    Point screenSize = AndroidUtil.getScreenSize(context);
    int screenWidth = screenSize.x;
    int screenHeight = screenSize.y;

    // Limits the width so that the slide's height fits the screen. For example, a 1920x1080 screen
    // with a 1:1 slideshow gives 1920 > 1080, so the width becomes 1080.
    if ((int) (screenWidth / aspect) > screenHeight) {
      // width, constrained by height
      screenWidth = (int) (screenHeight * aspect);
    }

    wm.getDefaultDisplay();
    // Renders slide 0 at 80% of that width (1080 becomes 864) without a title. The returned bitmap
    // is null when rendering failed.
    ImageLoadResult result = renderSlide(context, slideshowId, slideshow.getSlide(0), (int) (0.8f * screenWidth), aspectRatio,
        BackgroundImageVisibility.SHOW, FloatingImageVisibility.SHOW, AnimatedStickerVisibility.SHOW, TitleVisibility.DO_NOT_SHOW,
        context.getResources().getColor(R.color.slide_background), slideshow.getThemeColor());
    return result.getBitmap();
  }

  /**
   * Renders slide 0, and the overlay slide if there is one, then center-crops them to a square. It
   * returns null if either render fails.
   */
  public static Bitmap createSquareIcon(Context context, Slideshow slideshow, String slideshowId) {
    slideshowId = Files.getSlideshowDir(context, slideshowId);
    Resources res = context.getResources();
    int iconSize = (int) res.getDimension(R.dimen.slideshow_icon_size);
    float aspect = AspectRatio.fromId(slideshow.getAspectRatioId()).getRatio();
    int imageWidth = iconSize;
    // Landscape slides are widened so that their height, the shorter side, comes out near the icon
    // size. For example, 96 at 16:9 gives a width of 170 and a height of 96.
    if (aspect > 1) {
      imageWidth = (int) (imageWidth * aspect);
    }

    AspectRatio aspectRatio = AspectRatio.fromId(slideshow.getAspectRatioId());
    Bitmap firstSlide = renderSlide(context, slideshowId, slideshow.getSlide(0), imageWidth, aspectRatio, BackgroundImageVisibility.SHOW,
        FloatingImageVisibility.SHOW, AnimatedStickerVisibility.SHOW, TitleVisibility.DO_NOT_SHOW,
        context.getResources().getColor(R.color.slide_background), slideshow.getThemeColor()).getBitmap();
    if (firstSlide == null) {
      return null;
    }

    // The square side is the shorter slide side, so left or top is zero or negative. That offset
    // crops evenly from both sides: for 170x96, left = (96 - 170) / 2 = -37.
    int squareResolution = Math.min(firstSlide.getWidth(), firstSlide.getHeight());

    int left = (squareResolution - firstSlide.getWidth()) / 2;
    int top = (squareResolution - firstSlide.getHeight()) / 2;

    Bitmap squareBitmap = Bitmap.createBitmap(squareResolution, squareResolution, Config.ARGB_8888);
    Canvas canvas = new Canvas(squareBitmap);

    canvas.drawBitmap(firstSlide, left, top, null);

    if (slideshow.getOverlaySlide() != null) {
      // The overlay is rendered on a transparent background so it can be composited over the first
      // slide at the same offset.
      Bitmap overlay = renderSlide(context, slideshowId, slideshow.getOverlaySlide(), imageWidth, aspectRatio, BackgroundImageVisibility.SHOW,
          FloatingImageVisibility.SHOW, AnimatedStickerVisibility.SHOW, TitleVisibility.DO_NOT_SHOW, Color.TRANSPARENT, slideshow.getThemeColor())
          .getBitmap();
      if (overlay == null) {
        return null;
      }

      canvas.drawBitmap(overlay, left, top, null);
    }

    return squareBitmap;
  }

  /**
   * Slides without a title draw nothing. The style id selects the generator.
   */
  private static void drawTitle(Context c, Slide slide, Canvas canvas, int themeColor) {
    SlideTitle slideTitle = slide.getTitle();
    if (slideTitle != null) {
      TitleGenerator g = TitleGenerators.getInstance().getByName(slideTitle.getStyleId());
      // The random seed comes from the slide's duration and background path. The same slide
      // therefore always draws the same randomized title; for a 3000 ms slide the seed is 39000
      // plus the path hash.
      long seed = slide.getDurationMs() * 13 + slide.getBackground().getPath().hashCode();
      Random r = new Random(seed);
      TitleGeneratorContext context = new TitleGeneratorContext(slideTitle, themeColor, r);
      g.draw(c, canvas, context);
    }
  }

  /**
   * Keeps a center ratio where the visible window stays inside the image. If the image is not
   * wider than the canvas in this direction, the center is fixed at 0.5. Otherwise the range is
   * 0.5 ± half the hidden fraction. Example: image 2.0 against canvas 1.778 gives a visible
   * fraction of 0.889 and b = 0.056, so a face at 0.2 is clamped to 0.444.
   */
  private static float clampCenter(float center, float imageDimension, float canvasDimension) {
    if (imageDimension <= canvasDimension) {
      return 0.5f;
    } else {
      float real = canvasDimension / imageDimension;
      float b = (1 - real) / 2;
      return Range2F.clampFloat(center, 0.5f - b, 0.5f + b);
    }
  }

  /**
   * Order matters here. The director builds the base script, sound effects are stripped if
   * disabled, then each decorator runs, then music and voice-over are appended for the total
   * duration the director reports.
   */
  static GlAnimatedMovieScript createMovieScript(Context context, Slideshow slideshow, float aspect, String id, String slideshowId,
                                                 EnumSet<MovieDecorator.Style> decorators, boolean includeAudioTracks) {
    DirectorContext directorContext = new DirectorContext(context, slideshow, slideshowId, aspect);
    Director director = Director.getDirectorInfo(id).getDirector();
    GlAnimatedMovieScript script = director.createMovieScript(directorContext);

    if (!slideshow.isPlaySoundEffects()) {
      script.removeAudioEffects();
    }

    for (MovieDecorator.Style style : decorators) {
      MovieDecorator movieDecorator = MovieDecorator.forStyle(style.name());
      movieDecorator.decorate(script, directorContext);
    }

    String backgroundMusicId = slideshow.getSoundId();
    int slideshowDuration = getTotalDurationMs(slideshow);
    // A null id, or the id "sound_mute.m4a", means the movie has no background music.
    if (backgroundMusicId != null && !backgroundMusicId.equals("sound_mute.m4a")) {
      addBackgroundMusic(context, script, backgroundMusicId, slideshowDuration);
    }

    // Voice-over is only added when the caller asks for audio tracks. Single-slide scripts pass
    // false.
    if (includeAudioTracks) {
      addVoiceOver(context, slideshowId, script, slideshowDuration, slideshow.getVoiceOverFileName(), slideshow.getVoiceOverVolume());
    }
    return script;
  }

  static GlAnimatedMovieScript createSlideshowScript(Context context, Slideshow slideshow, String slideshowId) {
    float aspect = AspectRatio.fromId(slideshow.getAspectRatioId()).getRatio();
    // The slideshow's own decorator is always combined with OVERLAY and TRAILER. Because this is
    // an EnumSet, a duplicate collapses, and valueOf throws IllegalArgumentException for a
    // decorator id that is not a constant name.
    EnumSet<MovieDecorator.Style> decorators = EnumSet.of(MovieDecorator.Style.valueOf(slideshow.getDecoratorId()),
                                                          MovieDecorator.Style.OVERLAY,
                                                          MovieDecorator.Style.TRAILER);
    return createMovieScript(context, slideshow, aspect, slideshow.getAnimationId(), slideshowId, decorators, true);
  }

  static GlAnimatedMovieScript createSingleSlideScript(Context context, Slide slide, float aspect, String contextId) {
    // The slide is cloned so that forcing a cut entry transition does not change the caller's
    // slide. It is then played alone, muted, with the CUT director and no decorators.
    Slide slide2 = slide.clone();
    slide2.setEntryTransitionId(CutTransition.instance.getName());
    Slideshow singleSlide = Slideshow.createSlideshow();
    singleSlide.addSlide(slide2);
    singleSlide.setSoundId("sound_mute.m4a");
    return createMovieScript(context, singleSlide, aspect, Director.Style.CUT.name(), contextId, EnumSet.noneOf(MovieDecorator.Style.class), false);
  }

  public static int getAverageSlideDurationMs(Slideshow slideshow) {
    // Integer division truncates, so 10000 ms over 3 slides gives 3333.
    return getTotalDurationMs(slideshow) / slideshow.size();
  }

  /**
   * Returns a new bitmap as wide as the original, holding only the pixels inside the crop shape.
   * The crop shape is first painted as an opaque mask, then the image is drawn with SRC_IN so it
   * survives only where the mask is. Without a crop, the original bitmap is returned as it is.
   */
  public static Bitmap cropBitmap(Bitmap origBitmap, Image image) {
    Crop crop = image.getCrop();
    if (crop == null) {
      return origBitmap;
    }
    GeneralPath gp = image.getCrop().getGeneralPath();
    int width = origBitmap.getWidth();
    RectF bounds = gp.getBounds();
    // The height follows the crop outline's proportions. For an 800 px wide bitmap and bounds of
    // 1.0 by 0.75, the height is 600. Clamping to at least 1 avoids a zero-size bitmap, which
    // createBitmap rejects.
    int height = (int) (width / bounds.width() * bounds.height());
    width = Math.max(1, width);
    height = Math.max(1, height);
    Bitmap targetBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);

    Canvas c = new Canvas(targetBitmap);
    Path p = new Path();
    gp.writeToPath(p);

    Matrix matrix = new Matrix();
    // Crop path coordinates are scaled by the output width and then shifted to the bitmap's
    // middle, so path units are fractions of the crop width around the crop center.
    matrix.postScale(width, width);

    matrix.postTranslate(width * 0.5f, height * 0.5f);

    p.transform(matrix);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xff000000);
    paint.setStrokeWidth(0f);

    c.drawPath(p, paint);
    // The image is placed inside the crop by its own center point, scale and rotation. Its drawn
    // width is width × imageScale, so an imageScale of 1 makes the image exactly as wide as the
    // crop.
    final float imageScale = width * crop.getImageScale() / origBitmap.getWidth();

    matrix.reset();
    matrix.postTranslate(-crop.getImageCenterX() * origBitmap.getWidth(), -crop.getImageCenterY() * origBitmap.getHeight());
    matrix.postScale(imageScale, imageScale);
    matrix.postRotate(crop.getImageRotate());

    matrix.postTranslate(width * 0.5f, height * 0.5f);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

    c.drawBitmap(origBitmap, matrix, paint);

    return targetBitmap;
  }

  /**
   * Polled by renderSlideCancellable between stages; a true answer ends rendering with the
   * cancelled result.
   */
  public interface CancelTester {
    boolean isCancelled();
  }

  public static Path createCropPath(Image image, float slideshowWidth, float slideshowHeight) {
    Path p = new Path();

    fillCropPath(image, slideshowWidth, slideshowHeight, p);
    return p;
  }

  /**
   * Writes the crop outline into p in slide pixels. It is scaled to the image's on-slide width,
   * flipped horizontally when mirrored, rotated, and moved to the image's center. Requires the
   * image to have a crop.
   */
  public static void fillCropPath(Image image, float slideshowWidth, float slideshowHeight, Path p) {
    image.getCrop().getGeneralPath().writeToPath(p);

    Matrix matrix = new Matrix();

    float width = slideshowWidth * image.getWidthRatio();
    matrix.postScale(width, width);
    if (image.isMirrored()) {
      matrix.postScale(-1, 1);
    }
    matrix.postRotate(image.getRotate());
    matrix.postTranslate(image.getCenterXRatio() * slideshowWidth, image.getCenterYRatio() * slideshowHeight);

    p.transform(matrix);
  }

  /**
   * Builds a default-placed Image for a photo or video path. The width ratio comes from its aspect
   * ratio, the rotation from its stored orientation, and the center from its most prominent face.
   * Face lookup is only done for photos, so videos are always centered at 0.5, 0.5.
   */
  public static Image createImageFromPath(String imagePath, AspectRatio aspectRatio) {
    boolean isVideo = VideoSupportUtil.isVideoPath(imagePath);
    float widthRatio = computeImageScale(imagePath, aspectRatio);
    float rotation = VideoSupportUtil.getImageOrientation(imagePath);

    ImageAreaOfInterest prominentFace = null;

    if (!isVideo) {
      prominentFace = ImageFaceInfoCache.getInterest(imagePath);
    }

    PointF centerPoint = computeFaceCenter(prominentFace, imagePath, aspectRatio);
    Image returnObject = new Image(isVideo ? Image.TYPE_VIDEO : Image.TYPE_PHOTO, imagePath, null, centerPoint.x, centerPoint.y, widthRatio, false,
        rotation, 0);
    // The orientation is also kept as the natural rotation, which applyMirroredScale uses to
    // choose the flip axis.
    returnObject.setNaturalRotate(rotation);

    if (prominentFace != null) {
      returnObject.setProminentFace(prominentFace);
    }

    return returnObject;
  }

  /**
   * Images without their own border color get opaque white.
   */
  public static int getBorderColorOrDefault(Image image) {
    if (image.hasBorderColor()) {
      return image.getBorderColor();
    }
    return 0xFFFFFFFF;
  }

  public static float getBorderWidthPixels(Image image, float slideshowWidth) {
    if (image.hasBorderWidthRatio()) {
      return image.getBorderWidthRatio() * slideshowWidth;
    }
    // An explicit border ratio takes priority. Otherwise only plain images (photos) get a default
    // border of 0.8% of the width, for example 8 px on a 1000 px slide.
    if (image.getType() == Image.TYPE_PHOTO) {
      return slideshowWidth * 0.008f;
    }
    return 0;
  }

  public static Path createRectPath(Image image, float slideshowWidth, float slideshowHeight, Bitmap basedOn) {
    Path p = new Path();

    fillRectPath(image, slideshowWidth, slideshowHeight, basedOn, p);

    return p;
  }

  /**
   * Writes into p a rectangle centered on the image, in slide pixels. It has the bitmap's
   * proportions, is rotated by the image's rotation and is moved to its center. Example:
   * widthRatio 0.5 on 1000 px with a 400x300 bitmap gives half-sizes of 250 by 187.5.
   */
  public static void fillRectPath(Image image, float slideshowWidth, float slideshowHeight, Bitmap basedOn, Path p) {
    float width = 0.5f * image.getWidthRatio() * slideshowWidth;
    float height = width / basedOn.getWidth() * basedOn.getHeight();

    p.reset();
    p.moveTo(-width, -height);
    p.lineTo(width, -height);
    p.lineTo(width, height);
    p.lineTo(-width, height);
    p.close();

    Matrix matrix = new Matrix();
    matrix.postRotate(image.getRotate());

    matrix.postTranslate(image.getCenterXRatio() * slideshowWidth, image.getCenterYRatio() * slideshowHeight);

    p.transform(matrix);
  }

  /**
   * The total length depends on the director chosen by the animation id, not only on the slide
   * durations.
   */
  public static int getTotalDurationMs(Slideshow slideshow) {
    return Director.getDirectorInfo(slideshow.getAnimationId()).getDirector().getTotalDurationMs(slideshow);
  }

  private static String getSoundFilePath(Context context, Sound sound) {
    String basePath = com.ixneren.common.android.Files.getSoundPath(context, sound);
    // Sounds bundled as resources need the ".m4a" extension appended to their base path; other
    // sounds use the base path as it is.
    if (sound.getUri().isFromResources()) {
      return basePath + ".m4a";
    }
    return basePath;
  }

  /**
   * Returns the image's width as a fraction of the slide width so that the image covers the frame.
   * Videos have no EXIF rotation here. An image wider than the frame gets imageAspect /
   * targetAspect: 2.0 against 16:9 gives 1.125. Others keep the default of 1, so a 4:3 photo gets
   * width 1 and overflows vertically.
   */
  public static float computeImageScale(String imagePath, AspectRatio aspectRatio) {
    int exifRotation = 0;
    float imageAspectRatio;
    float defaultWidthRatio = 1f;
    if (VideoSupportUtil.isVideoPath(imagePath)) {
      imageAspectRatio = VideoSupportUtil.getVideoAspectRatio(imagePath);
      exifRotation = 0;
    } else {
      imageAspectRatio = ImageAspectRatioCache.getAspectRatio(imagePath);
      exifRotation = ImageAspectRatioCache.getExifRotation(imagePath);
    }
    // For 90 or 270 degree EXIF rotation the aspect is inverted, and the default becomes the
    // stored aspect. A stored 4:3 photo becomes 0.75 and then returns 1.333 in a 16:9 frame.
    if (exifRotation % 180 == 90) {
      imageAspectRatio = 1f / imageAspectRatio; // rotate 90 or 270 degrees => switch base (height, width) and recompute.
      defaultWidthRatio = 1f / imageAspectRatio;
    }

    float targetAspectRatio = aspectRatio.getRatio();
    float invImageAspectRatio = 1f / imageAspectRatio;
    float invTargetAspectRatio = 1f / targetAspectRatio;

    float widthRatio = defaultWidthRatio;
    if (invTargetAspectRatio > invImageAspectRatio) {
      widthRatio = imageAspectRatio / targetAspectRatio;
    }
    return widthRatio;
  }

  /**
   * Places the face center inside the frame. x is clamped using width over height of the image
   * against the target ratio, and y uses the inverted ratios. Without a face, the center is 0.5,
   * 0.5.
   */
  private static PointF computeFaceCenter(ImageAreaOfInterest prominentFace, String imagePath, AspectRatio aspectRatio) {
    float centerX = 0.5f;
    float centerY = 0.5f;

    if (prominentFace != null) {
      Point originalImageSize = ImageAspectRatioCache.getImageSize(imagePath);
      RectF faceRect = prominentFace.toRectF();
      float originalAspectRatio = ((float) originalImageSize.x) / originalImageSize.y;

      centerX = clampCenter(faceRect.centerX(), originalAspectRatio, aspectRatio.getRatio());
      centerY = clampCenter(faceRect.centerY(), ((float) originalImageSize.y) / originalImageSize.x, 1.0f / aspectRatio.getRatio());
    }
    return new PointF(centerX, centerY);
  }
}
