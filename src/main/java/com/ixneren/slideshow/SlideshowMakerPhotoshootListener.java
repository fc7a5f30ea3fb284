/*
 * Turns detected photoshoots into saved slideshows and a notification request. onPhotoshoots
 * filters each photoshoot through BestMediaSelector and passes every non-null result to
 * createPhotoshootSlideshow. That method builds one slide per image or video, inserts a generated
 * title slide after the first media slide when the photoshoot has a title, and picks a random
 * sound and movie style. It then writes the serialized slideshow and two thumbnails under a
 * freshly generated slideshow id. onPhotoshoots then updates analytics and the stored photoshoot
 * counter, broadcasts NEW_SLIDESHOW_ACTION, and returns a notification that opens the last
 * slideshow created.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.palette.graphics.Palette;

import com.google.gson.Gson;
import com.ixneren.common.IoUtil;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.Colors;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.notifications.NotificationRequest;
import com.ixneren.common.android.photoshoot.BestMediaSelector;
import com.ixneren.common.android.photoshoot.Photoshoot;
import com.ixneren.common.android.photoshoot.PhotoshootListener;
import com.ixneren.common.android.photoshoot.PhotoshootMediaInfo;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.TextBitmapRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.video.VideoAttributesCache;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowSerializer;
import com.ixneren.slideshow.moviestyle.Director;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class SlideshowMakerPhotoshootListener implements PhotoshootListener {

  private static final String LOG_TAG = SlideshowMakerPhotoshootListener.class.getSimpleName();

  /**
   * Broadcast with no extras at most once per onPhotoshoots call, and only when that call created
   * at least one slideshow.
   */
  public static final String NEW_SLIDESHOW_ACTION = SlideshowMakerPhotoshootListener.class.getName() + ".NEW";
  
  /**
   * Builds and persists one slideshow from an already filtered photoshoot and returns its id,
   * which keys the slideshow data, the thumbnails and the generated title-slide images. The aspect
   * ratio is fixed at 4:3 for every media image, while the sound and style are random, so two
   * calls with the same input can produce different slideshows.
   */
  private String createPhotoshootSlideshow(Photoshoot aPhotoshoot) {
    Context context = SlideshowLib.getAppContext();
    String did = Files.generateSlideshowName(context, Files.SlideshowType.PHOTOHOOT);
    
    Slideshow slideshow = Slideshow.createSlideshow();
    // The start date is formatted in the default locale's long style; it becomes the whole title
    // when the photoshoot title is null or empty, otherwise it follows the title after " - ".
    String startDate = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(aPhotoshoot.getStartTime());
    
    String title = aPhotoshoot.getTitle();
    String slideshowTitle;
    if (title != null && title.length() > 0) {
      slideshowTitle = title + " - " + startDate;
    } else {
      slideshowTitle = startDate;
    }
    slideshow.setTitle(slideshowTitle);
    AspectRatio aspectRatio = AspectRatio.RATIO_4x3;
    slideshow.setAspectRatioId(aspectRatio.getId());

    // Passed to loadImage below when the first media item is sampled for the title slide's
    // background colour.
    String tempFilePath = Files.getDefaultFilePath(context, did);

    for (PhotoshootMediaInfo mediaInfo : aPhotoshoot.getImageInfoList()) {
      String fullMediaUri = mediaInfo.getFullMediaUri();
      Image image = SlideshowRenderer.createImageFromPath(fullMediaUri, aspectRatio);
      image.setNaturalRotate(VideoSupportUtil.getImageOrientation(fullMediaUri));

      Slide slide = new Slide(image);
      slideshow.addSlide(slide);
      // A video slide lasts as long as the video, between 750 and 9000 ms
      if (image.getType() == Image.TYPE_VIDEO) {
        try {
          // Clamping to 9000 before the cast keeps a long duration from overflowing int; for
          // example 12000 ms becomes 9000 and 400 ms becomes 750. If the duration lookup throws,
          // the slide keeps whatever duration it was created with.
          int durationMs = (int) Math.min(VideoAttributesCache.getInstance().getDuration(image.getPath()), 9000L);
          durationMs = Math.max(durationMs, 750);
          slide.setDurationMs(durationMs, false);
        } catch (IOException e) {
          Log.logTrace(LOG_TAG, "could not get video duration: " + image.getPath());
        }
      }

      // Add a title slide right after the first media slide
      if (slideshow.size() == 1 && title != null && title.length() > 0) {
        // A 64x64 bitmap filled with one colour becomes the title slide's background layer once
        // saved as PNG.
        Bitmap backgroundBitmap = Bitmap.createBitmap(64, 64,
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundBitmap);
        Paint paint = new Paint();
        // default background color, used when no swatch is found in the first image
        int colorSeed = -14043917;

        Image baseImage = new Image(Image.TYPE_PHOTO, fullMediaUri, "", 0);

        // The first media item is decoded with argument 200 just for colour sampling; if no bitmap
        // comes back, the default colour stays.
        Bitmap bitmap = VideoSupportUtil.loadImage(context, baseImage, 200, tempFilePath).getBitmap();

        if (bitmap != null) {
          // Swatch preference is vibrant, then muted, then dominant; the first non-null one
          // replaces the default background colour.
          Palette palette = Palette.from(bitmap).generate();
          if (palette != null) {
            Palette.Swatch colorSwatch = palette.getVibrantSwatch();
            if (colorSwatch == null) {
              colorSwatch = palette.getMutedSwatch();
            }
            if (colorSwatch == null) {
              colorSwatch = palette.getDominantSwatch();
            }
            if (colorSwatch != null) {
              colorSeed = colorSwatch.getRgb();
            }

          }
        }

        paint.setColor(colorSeed);
        canvas.drawRect(0, 0, backgroundBitmap.getWidth(),
            backgroundBitmap.getHeight(), paint);

        String imageDocumentId = Files.generateDocumentId(context, did);
        String imagePath = Files.getFilePath(context, did, imageDocumentId);

        TextSpec textSpec = new TextSpec();
        textSpec.setFontName(FontCatalog.getInstance().getDefaultFontName());
        textSpec.setText(title);
        // Text colour contrasts with the background: luminance above 192 gives black text and
        // anything else white, so a pale swatch gets dark text.
        int color = Colors.getColorLuminance(colorSeed) > 192 ? Color.BLACK : Color.WHITE;
        textSpec.setTextColor(color);
        textSpec.setTextAlign(1);
        TextBitmapRenderer renderer = new TextBitmapRenderer(textSpec);
        // The title is rendered at width 800 and the date line at 400; both bitmaps exist before
        // any file is written.
        Bitmap b = renderer.renderBitmapWithWidth(context, 800);

        String textDocumentId = Files.generateDocumentId(context, did);
        String textPath = Files.getFilePath(context, did, textDocumentId);

        TextSpec dateTextSpec = new TextSpec();
        dateTextSpec.setFontName(FontCatalog.getInstance().getDefaultFontName());
        // The date line uses the first media item's date taken in the device's long date format,
        // not the photoshoot start time used in the slideshow title.
        dateTextSpec.setText(android.text.format.DateFormat.getLongDateFormat(context).format(new Date(mediaInfo.getDateTaken())));
        dateTextSpec.setTextColor(color);
        dateTextSpec.setTextAlign(1);
        TextBitmapRenderer dateRenderer = new TextBitmapRenderer(dateTextSpec);
        Bitmap dateTextbitmap = dateRenderer.renderBitmapWithWidth(context, 400);

        String dateTextDocumentId = Files.generateDocumentId(context, did);
        String dateTextImageFullPath = Files.getFilePath(context, did, dateTextDocumentId);

        // fos is reused for the three PNG writes; each stream is closed right after its write, and
        // the finally block closes whichever stream was still open if a write failed midway.
        String source = null;
        OutputStream fos = null;

        try {
          fos = new FileOutputStream(imagePath);
          backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
          fos.close();
          // Layers refer to the saved files by "file:" plus the document id rather than by the
          // full path.
          source = "file:" + imageDocumentId;
          Image imageL2 = new Image(Image.TYPE_PHOTO, source, null, 0.5f, 0.5f,
              2.0f, false, 0f, 0);

          fos = new FileOutputStream(textPath);
          b.compress(Bitmap.CompressFormat.PNG, 100, fos);
          fos.close();
          source = "file:" + textDocumentId;
          Image textL2 = new Image(Image.TYPE_TEXT, source, null, 0.5f, 0.5f,
              0.9f, false, 0f, 7);
          // The TextSpec is kept as JSON on the layer alongside its rendered bitmap.
          textL2.setExtraProperties(new Gson().toJson(textSpec));

          fos = new FileOutputStream(dateTextImageFullPath);
          dateTextbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
          fos.close();
          source = "file:" + dateTextDocumentId;
          // Same settings as the title layer except 0.85 instead of 0.5 in the second position
          // argument and 0.33 instead of 0.9 in the third.
          Image dateL2 = new Image(Image.TYPE_TEXT, source, null, 0.5f, 0.85f,
              0.33f, false, 0f, 7);
          dateL2.setExtraProperties(new Gson().toJson(dateTextSpec));


          // The title slide is added only after all three files are written; any exception skips
          // it, and files written before the failure are left in place.
          Slide slide2 = new Slide(imageL2);

          slide2.addTopImage(textL2);
          slide2.addTopImage(dateL2);
          slideshow.addSlide(slide2);

        } catch (Exception e) {
          Log.logError(LOG_TAG, "could not save: ", e);
        } finally {
          IoUtil.closeQuietly(fos);
        }
      }
    }

    List<Sound> sounds = InstalledContentItems.getInstance(context).getSounds();

    // random sound, skipping the first one
    int soundIndex = (int) (Math.random() * (sounds.size() - 1)) + 1;
    if (soundIndex < 1 || soundIndex >= sounds.size()) {
      soundIndex = sounds.size() - 1;
    }
    if (soundIndex >= 0 && soundIndex < sounds.size()) {
      slideshow.setSoundId(sounds.get(soundIndex).getId());
    }

    String styleName = Director.getStyleName(STYLES[(int)(Math.random() * STYLES.length)]);
    // Entry transitions from the chosen style's director info are applied before the style name is
    // stored as the animation id.
    Director.getDirectorInfo(styleName).applyEntryTransitions(slideshow);
    slideshow.setAnimationId(styleName);

    // Every generated slideshow gets the first decorator option.
    MovieDecoratorList.Option decoratorOption = (MovieDecoratorList.Option) MovieDecoratorList.getOptions().get(0);
    slideshow.setDecoratorId(decoratorOption.getId());
    
    // The data is saved first, then a square icon and a larger thumbnail are rendered from the
    // finished slideshow.
    String slideshowDataJson = SlideshowSerializer.slideshowToJson(slideshow);
    Files.saveSlideshowData(context, did, slideshowDataJson);
    Files.saveThumb(context, did, SlideshowRenderer.createSquareIcon(context, slideshow, did));
    Files.saveLargeThumb(context, did, SlideshowRenderer
        .createThumbnail(context, slideshow, did));
    
    return did;
  }
  
  /**
   * Runs the filter-and-build step for every photoshoot in the list; count covers all created
   * slideshows, while only the last one drives the returned notification.
   */
  @Override
  public NotificationRequest onPhotoshoots(List<Photoshoot> aPhotoshootList, boolean isFirstScan, boolean wasBackgroundProcess) {
    Log.noOp();
    int count = 0;
    String lastDid = null;
    Photoshoot lastPhotoshoot = null;
    for (Photoshoot photoshoot : aPhotoshootList) {
      Photoshoot bestPhotoshoot = BestMediaSelector.selectMedia(photoshoot, 10, EnumSet.of(MediaInfo.MediaType.IMAGE, MediaInfo.MediaType.VIDEO));
      if (bestPhotoshoot != null) {
        lastDid = createPhotoshootSlideshow(bestPhotoshoot);
        lastPhotoshoot = bestPhotoshoot;
        // Outside the first scan each slideshow is tracked as its own event; the first scan
        // instead sends one event carrying the total count.
        if (!isFirstScan) {
          AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.NON_USER_EVENT, "photoshoot_slideshow_created");
        }
        count++;        
      }
    }
    new StringBuilder().append("Created ").append(count).append(" slideshows.");
      
    if (isFirstScan) {
      AnalyticsFactory.getAnalytics().trackEventWithParams(AnalyticsBase.EventType.NON_USER_EVENT, "photoshoot_first_scan_slideshow_created", String.valueOf(count));
    }
    
    Context appContext = SlideshowLib.getAppContext();
    if (count > 0) {
      // Adds this call's count to a persisted running total of auto-created slideshows.
      Prefs prefs = Prefs.getInstance(appContext);
      prefs.setPhotoshootCount(prefs.getPhotoshootCount() + count);
      prefs.save();
    }
    
    if (lastDid != null) {
      Intent gotoSlideshowIntent = new Intent(appContext, AutoGeneratedGalleryActivity.class);
      gotoSlideshowIntent.putExtra("did", lastDid);
      gotoSlideshowIntent.putExtra("kfpnotif", "notification");
      // A photoshoot that started more than 90 days ago switches both the notification text and
      // title to the "old" strings; otherwise the title is the photoshoot's own title.
      boolean isOld = lastPhotoshoot.getStartTime() < TimeUtil.daysAgo(90).getTime();
      
      String sourceString = appContext.getString(com.ixneren.slideshow.lib.R.string.photoshoot_notification_text);
      
      if (isOld) {
        Resources res = appContext.getResources();
        sourceString = res.getString(com.ixneren.slideshow.lib.R.string.photoshoot_notification_old_text);
      }
      
      Intent newSlideshowIntent = new Intent(NEW_SLIDESHOW_ACTION);
      appContext.sendBroadcast(newSlideshowIntent);
      
      String text = isOld ? appContext.getResources().getString(com.ixneren.slideshow.lib.R.string.photoshoot_notification_old_title) : lastPhotoshoot.getTitle();
      return new NotificationRequest(text, sourceString, Files.getThumbPath(appContext, lastDid), 
          gotoSlideshowIntent, AutoGeneratedGalleryActivity.class);
    } else {
      // No notification when nothing was created, which includes an empty list or every photoshoot
      // being filtered out.
      return null;
    }
    
    
  }
  
  /**
   * SHUFFLE appears four times among the 21 entries, so a uniform pick chooses it with probability
   * 4/21 and each other style with 1/21.
   */
  private static Director.Style[] STYLES = new Director.Style[]{
    Director.Style.SHUFFLE,
    Director.Style.SHUFFLE,
    Director.Style.SHUFFLE,
    Director.Style.SHUFFLE,
    Director.Style.MASK_HEART,
    Director.Style.MASK_STAR,
    Director.Style.FIRE,
    Director.Style.BREAKING_GLASS,
    Director.Style.SUNBEAM,
    Director.Style.MASK_CIRCLES,
    Director.Style.DISSLOVE,
    Director.Style.CAROUSEL,
    Director.Style.FLIPPER,
    Director.Style.TILEROTATE3D,
    Director.Style.SLIDER,
    Director.Style.ROTATE3D,
    Director.Style.HINGE,
    Director.Style.CURTAINS,
    Director.Style.ROLLING,
    Director.Style.CLIP,
    Director.Style.SLIDING_TILES,
  };
}
