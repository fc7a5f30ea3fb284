/*
 * Holds an editable Slideshow (the object returned by clone() on the one passed in) and applies
 * every editing action to it: reordering, inserting, removing and replacing slides, changing
 * settings, and spreading a total running time over slide durations. Each mutating method ends in
 * markModified, which sets dirty and may also set needsRender. save(Context) later writes the JSON
 * data only when dirty, and redraws the thumbnail and rendered image only when needsRender.
 * Changes touching slide 0, the overlay slide, the aspect ratio or the custom background request a
 * render. The SlideListView is given this editor at construction and is invalidated after
 * structural changes.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.ImageUtil;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.video.VideoAttributesCache;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowSerializer;
import com.ixneren.slideshow.moviestyle.Director;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Editor {
  private SlideListView listView;
  /**
   * Object returned by clone() in the constructor; every edit goes to it, never to the Slideshow
   * the caller passed in.
   */
  private Slideshow slideshow;

  private String slideshowName;
  /**
   * Set by markModified and cleared only by save after writing data; starting it as isNew makes
   * the first save of a new slideshow write its file even with no edits.
   */
  private boolean dirty = false;
  /**
   * Sticky flag, cleared only when save manages to produce a non-null icon.
   */
  private boolean needsRender = false;

  /**
   * SET_BY_USER stores the duration as the user's preferred one; RESET_USER_TIME stores it and
   * then clears the preference, returning the slide to the automatic pool of distributeDurations.
   */
  enum SlideDurationUserAction {
    SET_BY_USER,
    RESET_USER_TIME,
  }

  public Editor(SlideListView listView, Slideshow slideshow, String slideshowName, boolean isNew) {
    this.listView = listView;
    this.slideshow = slideshow.clone();
    this.slideshowName = slideshowName;
    this.dirty = isNew;

    // Fields are assigned before registering, so the view can query this editor from inside
    // setEditor.
    listView.setEditor(this);
  }

  /**
   * True for a slide with no top images, or with exactly one text image whose text equals the
   * placeholder string. A null slide or a null image list gives false.
   */
  public static boolean isBlankSlide(Context context, Slide slide) {
    if (slide != null && slide.getTopImages() != null && slide.getTopImages().size() == 0) {
      return true;
    } else if (slide != null && slide.getTopImages() != null && slide.getTopImages().size() == 1) {
      Image image = slide.getTopImages().get(0);
      // A text image holds a text spec in its extra properties
      if (image.getType() == Image.TYPE_TEXT) {
        // The spec is parsed from the image's extra properties as JSON; a single image of any
        // other type falls through to false.
        TextSpec textSpec =
            new Gson().fromJson(image.getExtraProperties(), TextSpec.class);
        return textSpec.getText().equals(context.getString(com.ixneren.slideshow.lib.R.string.text_placeholder));
      }
    }
    return false;
  }

  // Videos weigh three times a plain photo slide, photos with title twice
  private int computeMsPerWeight(int numVideos, int numPhotosWithTitle, List<Slide> autoDurationSlides, float remainingTime) {
    // Each auto video counts DEFAULT_VIDEO/DEFAULT_PHOTO weights, each titled photo
    // DEFAULT_PHOTO_WITH_TITLE/DEFAULT_PHOTO, every other auto slide 1; both ratios use integer
    // division before the float cast. With ratios 3 and 2, five auto slides including one video
    // and one titled photo give 3+2+3 = 8 weights, so 16000 ms remaining yields 2000 ms per
    // weight.
    float totalWeight = (float) (numVideos * Slideshow.DEFAULT_VIDEO_SLIDE_DURATION_MS / Slideshow.DEFAULT_PHOTO_SLIDE_DURATION_MS) +
        numPhotosWithTitle * Slideshow.DEFAULT_PHOTO_WITH_TITLE_SLIDE_DURATION_MS / Slideshow.DEFAULT_PHOTO_SLIDE_DURATION_MS +
        (autoDurationSlides.size() - numVideos - numPhotosWithTitle);
    return (int) (remainingTime / totalWeight);
  }
  
  private static String getBackgroundKey(Slide slide) {
    // Sorting compares the string ImageUtil.getImageDate returns for the background path, not the
    // path itself.
    return ImageUtil.getImageDate(slide.getBackground().getPath());
  }
  
  void setDecorator(String decoratorId) {
    // decoratorId must be non-null; an unchanged id leaves dirty untouched.
    if (!decoratorId.equals(getDecoratorId())) {
      slideshow.setDecoratorId(decoratorId);
      markModified(false);
    }
  }

  /**
   * Spreads totalTimeMs in stages: automatic slides by type weight, then user-timed photos, titled
   * photos and videos, each group scaled by its preferred durations, then per-type minimums, then
   * any leftover onto the last slide. Every slide's duration is cleared first, so results never
   * depend on earlier runs.
   */
  void distributeDurations(int totalTimeMs) {
    List<Slide> autoDurationSlides = new ArrayList<>();

    List<Slide> userDefinedPhotoSlides = new ArrayList<>();
    List<Slide> userDefinedPhotoWithTitleSlides = new ArrayList<>();
    List<Slide> userDefinedVideoSlides = new ArrayList<>();

    int userDefinedPhotoSlidesTotalTime = 0;
    int userDefinedPhotoSlidesWithTitleTotalTime = 0;
    int userDefinedVideoSlidesTotalTime = 0;

    int numAutoVideoSlides = 0;
    int numAutoPhotoSlidesWithTitle = 0;

    // Sorts each slide into the automatic pool or one of three user-timed groups, totalling the
    // preferred time of each group.
    for (Slide slide : slideshow.getSlides()) {
      // Clear duration for any slide that is about to be redistributed
      slide.clearDuration();

      if (slide.getUserPreferredDurationMs() == Slide.USER_DURATION_NOT_SET) {
        autoDurationSlides.add(slide);
        if (slide.getType() == Slide.Type.VIDEO) {
          numAutoVideoSlides++;
        } else  if (slide.getType() == Slide.Type.PHOTO_WITH_TITLE) {
          numAutoPhotoSlidesWithTitle++;
        }
      } else if (slide.getType() == Slide.Type.VIDEO) {
        userDefinedVideoSlides.add(slide);
        userDefinedVideoSlidesTotalTime += slide.getUserPreferredDurationMs();
      } else if (slide.getType() == Slide.Type.PHOTO_WITH_TITLE) {
        userDefinedPhotoWithTitleSlides.add(slide);
        userDefinedPhotoSlidesWithTitleTotalTime += slide.getUserPreferredDurationMs();
      } else {
        userDefinedPhotoSlides.add(slide);
        userDefinedPhotoSlidesTotalTime += slide.getUserPreferredDurationMs();
      }
    }

    // User-timed slides are reserved their preferred time here; if they exceed the total, this
    // goes negative and the automatic loop below is skipped.
    int remainingTime = totalTimeMs
        - userDefinedPhotoSlidesTotalTime - userDefinedPhotoSlidesWithTitleTotalTime - userDefinedVideoSlidesTotalTime;

    int timeAdded = 1;
    // Runs repeatedly because slides clamped to a minimum or to their video length leave the pool,
    // and the time they did not absorb is spread again over the rest. Stops once 10 ms or less
    // remains, the pool is empty, or a round adds nothing.
    while ((autoDurationSlides.size() > 0) && (remainingTime>10) && timeAdded > 0) {
      int msPerWeight = computeMsPerWeight(numAutoVideoSlides, numAutoPhotoSlidesWithTitle, autoDurationSlides, remainingTime);

      Iterator<Slide> iterator = autoDurationSlides.iterator();
      timeAdded = 0;

      // A share of 10 ms or less per weight ends the round early, so tiny remainders are not
      // spread.
      while (iterator.hasNext() && (msPerWeight > 10)) {
        Slide slide = iterator.next();
        
        if (slide.getType() == Slide.Type.VIDEO) {
          int duration = msPerWeight * Slideshow.DEFAULT_VIDEO_SLIDE_DURATION_MS / Slideshow.DEFAULT_PHOTO_SLIDE_DURATION_MS;

          int videoDurationMs;
          try {
            // Playable length is the file duration minus the start offset, divided by the speed
            // factor: a 20000 ms file with offset 5000 at speed 2 gives 7500 ms. If the duration
            // can't be read, the slide has no upper cap.
            videoDurationMs = (int) VideoAttributesCache.getInstance().getDuration(slide.getBackground().getPath()) - slide.getBackground().getVideoOffsetMs();
            videoDurationMs = (int) (videoDurationMs / slide.getBackground().getVideoSpeedFactor());
          } catch (IOException e) {
            videoDurationMs = Integer.MAX_VALUE;
          }
          
          int oldDurationMs = slide.getDurationMs();
          int newDurationMs = oldDurationMs + duration;
          newDurationMs = Math.max(Slideshow.MIN_VIDEO_SLIDE_DURATION_MS, newDurationMs);
          newDurationMs = Math.min(videoDurationMs, newDurationMs);
          slide.setDurationMs(newDurationMs, false);
          timeAdded += (newDurationMs - oldDurationMs);

          // A video pinned at its playable length or at the minimum takes no more time and leaves
          // the pool, which also drops its weight from the next round.
          if (newDurationMs == videoDurationMs || newDurationMs == Slideshow.MIN_VIDEO_SLIDE_DURATION_MS) {
            iterator.remove();
            numAutoVideoSlides--;
          }

        } else if (slide.getType() == Slide.Type.PHOTO_WITH_TITLE) {
          int duration = msPerWeight * Slideshow.DEFAULT_PHOTO_WITH_TITLE_SLIDE_DURATION_MS / Slideshow.DEFAULT_PHOTO_SLIDE_DURATION_MS;

          int oldDurationMs = slide.getDurationMs();
          int newDurationMs = oldDurationMs + duration;
          newDurationMs = Math.max(Slideshow.MIN_PHOTO_WITH_TITLE_SLIDE_DURATION_MS, newDurationMs);
          slide.setDurationMs(newDurationMs, false);
          timeAdded += (newDurationMs - oldDurationMs);

          // Titled photos only leave the pool when held at their minimum; they have no upper cap.
          if (newDurationMs == Slideshow.MIN_PHOTO_WITH_TITLE_SLIDE_DURATION_MS) {
            iterator.remove();
            numAutoPhotoSlidesWithTitle--;
          }
        } else {
          int duration = msPerWeight;

          int oldDurationMs = slide.getDurationMs();
          int newDurationMs = oldDurationMs + duration;
          newDurationMs = Math.max(Slideshow.MIN_PHOTO_SLIDE_DURATION_MS, newDurationMs);
          slide.setDurationMs(newDurationMs, false);
          timeAdded += (newDurationMs - oldDurationMs);

          if (newDurationMs == Slideshow.MIN_PHOTO_SLIDE_DURATION_MS) {
            iterator.remove();
          }
        }

      }
      remainingTime -= timeAdded;
    }

    // The reserved photo time goes back into the pool and is shared in proportion to preferred
    // durations. With two photos preferring 3000 and 1000 ms and 2000 ms left over from the
    // automatic pass, 6000 ms is split into 4500 and 1500.
    remainingTime += userDefinedPhotoSlidesTotalTime;
    
    timeAdded = 1;
    while ((userDefinedPhotoSlides.size() > 0) && (userDefinedPhotoSlidesTotalTime>0) && (remainingTime>10) && timeAdded > 0) {
      Iterator<Slide> iterator = userDefinedPhotoSlides.iterator();
      timeAdded = 0;

      while (iterator.hasNext()) {
        Slide slide = iterator.next();
        int duration = (int)(remainingTime * ((float) slide.getUserPreferredDurationMs() /userDefinedPhotoSlidesTotalTime));
        // Each share is raised to at least the photo minimum; a slide raised to exactly that
        // minimum leaves the group.
        duration = Math.max(Slideshow.MIN_PHOTO_SLIDE_DURATION_MS, duration);
        slide.setDurationMs(slide.getDurationMs() + duration, false);
        timeAdded += duration;

        if (duration == Slideshow.MIN_PHOTO_SLIDE_DURATION_MS) {
          iterator.remove();
        }
      }

      remainingTime -= timeAdded;
    }
    
    // Same proportional sharing as for plain photos, using the titled-photo total and minimum.
    remainingTime += userDefinedPhotoSlidesWithTitleTotalTime;
    
    timeAdded = 1;
    while ((userDefinedPhotoWithTitleSlides.size() > 0) && (userDefinedPhotoSlidesWithTitleTotalTime>0) && (remainingTime>10) && timeAdded > 0) {
      Iterator<Slide> iterator = userDefinedPhotoWithTitleSlides.iterator();
      timeAdded = 0;

      while (iterator.hasNext()) {
        Slide slide = iterator.next();
        int duration = (int)(remainingTime * ((float) slide.getUserPreferredDurationMs() /userDefinedPhotoSlidesWithTitleTotalTime));
        duration = Math.max(Slideshow.MIN_PHOTO_WITH_TITLE_SLIDE_DURATION_MS, duration);
        slide.setDurationMs(slide.getDurationMs() + duration, false);
        timeAdded += duration;

        if (duration == Slideshow.MIN_PHOTO_WITH_TITLE_SLIDE_DURATION_MS) {
          iterator.remove();
        }
      }

      remainingTime -= timeAdded;
    }

    // Same proportional sharing for videos, except each share is also capped by the video's
    // playable length.
    remainingTime += userDefinedVideoSlidesTotalTime;
    
    timeAdded = 1;
    while ((userDefinedVideoSlides.size() > 0) && (userDefinedVideoSlidesTotalTime>0) && (remainingTime>10) && timeAdded > 0) {
      Iterator<Slide> iterator = userDefinedVideoSlides.iterator();
      timeAdded = 0;

      while (iterator.hasNext()) {
        Slide slide = iterator.next();
        float videoTimeRatio = (float)slide.getUserPreferredDurationMs() / userDefinedVideoSlidesTotalTime;

        int videoDurationMs;
        try {
          videoDurationMs = (int) VideoAttributesCache.getInstance().getDuration(slide.getBackground().getPath()) - slide.getBackground().getVideoOffsetMs();
          videoDurationMs = (int) (videoDurationMs / slide.getBackground().getVideoSpeedFactor());
        } catch (IOException e) {
          videoDurationMs = Integer.MAX_VALUE;
        }

        // To prevent slide from dominating we cap its duration to maximum of 10% beyond what user specified until
        // the slide reaches its actual duration
        videoDurationMs = (int) Math.min(videoDurationMs, slide.getUserPreferredDurationMs() * 1.1f);

        // Shares are raised to the video minimum, then capped by the limit above; hitting either
        // bound removes the slide from later rounds.
        int duration = Math.max(Slideshow.MIN_VIDEO_SLIDE_DURATION_MS, (int)(remainingTime * videoTimeRatio));
        duration = Math.min(videoDurationMs, duration);
        slide.setDurationMs(slide.getDurationMs() + duration, false);
        timeAdded += duration;

        if (duration == videoDurationMs || duration == Slideshow.MIN_VIDEO_SLIDE_DURATION_MS) {
          iterator.remove();
        }
      }

      remainingTime -= timeAdded;
    }
    
    // Final floor: any slide still below its minimum is raised to it, charging the difference to
    // remainingTime. Titled photos are checked against the plain photo minimum here.
    for (Slide slide : slideshow.getSlides()) {
      int minimumSlideDuration = (slide.getType() == Slide.Type.VIDEO) ? Slideshow.MIN_VIDEO_SLIDE_DURATION_MS : Slideshow.MIN_PHOTO_SLIDE_DURATION_MS;
      if (slide.getDurationMs() < minimumSlideDuration) {
        remainingTime -= (minimumSlideDuration - slide.getDurationMs());
        slide.setDurationMs(minimumSlideDuration, false);
      }
    }

    // Only a positive remainder is handed out; a negative one is left unpaid.
    if (remainingTime > 0) {
      // Ended up with excess time, add it to the last slide
      Slide lastSlide = slideshow.getSlide(slideshow.getSlides().size() - 1);
      lastSlide.setDurationMs(lastSlide.getDurationMs() + remainingTime, false);
    }
    markModified(false);
  }

  void markModified(boolean needsRender) {
    this.dirty  = true;
    // Ored in, so a later call with false cannot cancel a render that an earlier change requested.
    this.needsRender = this.needsRender || needsRender;
  }

  void setOverlaySlide(Slide overlaySlide) {
    slideshow.setOverlaySlide(overlaySlide);
    markModified(true /*needsRender*/);
  }

  void setPlaySoundEffects(boolean playSoundEffects) {
    if (playSoundEffects != slideshow.isPlaySoundEffects()) {
      slideshow.setPlaySoundEffects(playSoundEffects);
      markModified(false);
    }
  }
  
  void setSlideDuration(int slideNumber, int durationMs, SlideDurationUserAction slideDurationUserAction) {
    Slide slide = getSlide(slideNumber);

    boolean setByUser = slideDurationUserAction == SlideDurationUserAction.SET_BY_USER;
    slide.setDurationMs(durationMs, setByUser);
    // The duration is stored first and the preference cleared afterwards, so the slide keeps this
    // value until durations are distributed again.
    if (slideDurationUserAction == SlideDurationUserAction.RESET_USER_TIME) {
      slide.resetUserPreferredDurationMs();
    }

    markModified(false);
  }

  void setSlideTitle(int slideNumber, SlideTitle slideTitle) {
    Slide slide = getSlide(slideNumber);
    SlideTitle oldSlideTitle = slide.getTitle();

    // An unchanged title, both null or equal, returns without touching the view or marking the
    // editor modified.
    if (slideTitle == null && oldSlideTitle == null) {
      return;
    }

    if(slideTitle != null && oldSlideTitle != null && slideTitle.equals(oldSlideTitle)) {
      return;
    }

    if (slide.getUserPreferredDurationMs() == Slide.USER_DURATION_NOT_SET && slide.getType() != Slide.Type.VIDEO) {
      // Update slide duration if current slide duration is not user-set. Then when slide duration is cleared, it will get a slide
      // time reflecting the new title status rather than the old one
      if (oldSlideTitle == null && slideTitle != null) {
        slide.setDurationMs(getSlideshow().getAutoPhotoSlideDurationMs(Slide.Type.PHOTO_WITH_TITLE), false);
      } else if (oldSlideTitle != null && slideTitle == null) {
        slide.setDurationMs(getSlideshow().getAutoPhotoSlideDurationMs(Slide.Type.PHOTO), false);
      }
    }

    slide.setTitle(slideTitle);
    // The slide's cached thumbnail is redrawn before the list repaints, so the new title shows.
    listView.refreshThumbnail(slideNumber);
    listView.invalidate();

    markModified(false);
  }

  void setSoundId(String sound, boolean isAutoSelected) {
    // sound must be non-null; isAutoSelected does not affect the result.
    if (!sound.equals(getSoundId())) {
      slideshow.setSoundId(sound);
      markModified(false);
    }
  }

  void setThemeColor(int themeColor) {
    if ( themeColor != getThemeColor()) {
      slideshow.setThemeColor(themeColor);
      markModified(false);
      // slideshow thumbs were cached, clear them now
      listView.clearBitmapCache();
    }
  }


  // Getters and others

  public int getSlideCount() {
    return slideshow.size();
  }

  boolean sortSlidesByPath(final boolean ascending) {
    List<Slide> oldSlides = new ArrayList<>();
    // Snapshot of the order before sorting in place, compared element by element afterwards.
    oldSlides.addAll(slideshow.getSlides());

    Collections.sort(slideshow.getSlides(), new Comparator<Slide>() {
      @Override
      public int compare(Slide lhs, Slide rhs) {
        int compare = String.CASE_INSENSITIVE_ORDER.compare(getBackgroundKey(lhs), getBackgroundKey(rhs));
        // Keys are compared ignoring case, and descending order just negates the comparison;
        // Collections.sort is stable, so slides with equal keys keep their relative order.
        return ascending ? compare : -compare;
      }
    });

    // Render and dirty flags are set only if the order changed, and the result tells the caller
    // whether anything moved.
    boolean wasReordered = !oldSlides.equals(slideshow.getSlides());
    
    if (wasReordered) {
      markModified(true);
    }
    
    return wasReordered;
  }

  //Move slide number1 to place slide number2 and vice versa
  void swapSlides(int index1, int index2) {
    Slide slide1 = slideshow.getSlides().get(index1);
    Slide slide2 = slideshow.getSlides().get(index2);

    slideshow.getSlides().set(index1, slide2);
    slideshow.getSlides().set(index2, slide1);

    // A render is requested only when slide 0 takes part in the swap.
    markModified(index1 == 0 || index2 == 0 /*needsRender*/);
  }

  void replaceSlide(Context context, int slideNumber, Slide newSlide) {
    if (slideNumber == Slideshow.OVERLAY_SLIDE_INDEX) {
      // A blank overlay replacement clears the overlay slot to null instead of storing an empty
      // slide.
      setOverlaySlide(isBlankSlide(context, newSlide) ? null : newSlide);
    } else {
      slideshow.getSlides().set(slideNumber, newSlide);
    }
    listView.invalidate();
    // Render needed for the overlay slot or for a new slide 0; any other index only sets dirty.
    markModified(slideNumber == Slideshow.OVERLAY_SLIDE_INDEX || slideNumber == 0);
  }

  void insertSlide(Slide slide, int where) {
    slideshow.getSlides().add(where, slide);
    // Inserting at 0 gives a new first slide, so only that position requests a render.
    markModified(where == 0);
  }

  void appendSlides(List<Slide> slides) {
    // An empty list returns without marking the editor modified.
    if (slides.isEmpty()) {
      return;
    }

    Director.DirectorInfo directorInfo = Director.getDirectorInfo(getAnimationId());
    boolean wasEmpty = slideshow.isEmpty();

    for (Slide slide : slides) {
      slideshow.getSlides().add(slide);

      // Set the entry transition of the newly added slide
      directorInfo.setEntryTransition(slideshow, slideshow.getSlides().size() - 1);
    }

    listView.invalidate();
    // Render needed only when the slideshow had no slides, since the first appended slide then
    // becomes slide 0.
    markModified(wasEmpty);
  }

  void duplicateSlide(int slideNumber) {
    Slide oldSlide = slideshow.getSlides().get(slideNumber);
    Slide clonedSlide = oldSlide.clone();
    // The copy goes right after the original, so slide 0 never changes and no render is requested.
    slideshow.getSlides().add(slideNumber + 1, clonedSlide);
    listView.invalidate();
    markModified(false);
  }
  
  String getAnimationId() {
    return slideshow.getAnimationId();
  }

  String getAspectRatioId() {
    String aspectRatio = slideshow.getAspectRatioId();
    // A slideshow with no stored aspect ratio is treated as 1x1.
    if (aspectRatio == null) {
      aspectRatio = AspectRatio.RATIO_1x1.getId();
    }
    return aspectRatio;
  }
  
  String getDecoratorId() {
    return slideshow.getDecoratorId();
  }

  String getSlideshowName() {
    return slideshowName;
  }

  Slide getSlide(int slideNumber) {
    // OVERLAY_SLIDE_INDEX selects the overlay slot, and it may return null; any other value
    // indexes the slide list.
    if (slideNumber == Slideshow.OVERLAY_SLIDE_INDEX) {
      return slideshow.getOverlaySlide();
    }
    return slideshow.getSlides().get(slideNumber);
  }

  Slideshow getSlideshow() {
    return slideshow;
  }

  String getSoundId() {
    return slideshow.getSoundId();
  }

  int getThemeColor() {
    return slideshow.getThemeColor();
  }

  boolean isAllowPanAndZoomOnImages() {
    return slideshow.isAllowPanAndZoomOnImages();
  }

  boolean isDirty() {
    return dirty;
  }

  boolean isPlaySoundEffects() {
    return slideshow.isPlaySoundEffects();
  }

  void removeSlide(int slideNumber) {
    slideshow.getSlides().remove(slideNumber);
    listView.invalidate();
    markModified(slideNumber == 0);
  }

  boolean save(Context context) {
    boolean slideshowSaved = false;

    // save the underlying slideshow file if needed
    if (dirty) {
      // the rendered video configuration file no longer matches
      FileUtil.deleteFile(Files.getConfigPath(context, this.slideshowName));
      Files.saveSlideshowData(context, this.slideshowName, SlideshowSerializer.slideshowToJson(slideshow));
      dirty = false;
      slideshowSaved = true;
    }

    // render the slideshow thumbnail and rendered image if needed
    if (needsRender) {
      Bitmap iconBitmap =
          SlideshowRenderer.createSquareIcon(context, slideshow, this.slideshowName);
      // needsRender stays set when no icon is produced, so the next save tries again; the rendered
      // image is still saved asynchronously either way.
      if (iconBitmap != null) {
        Files.saveThumb(context, slideshowName, iconBitmap);
        needsRender = false;
      }
      SlideshowRenderer.saveRenderedImageAsync(context, slideshow, slideshowName);
    }

    // True only when slideshow data was written; a render-only save returns false.
    return slideshowSaved;
  }

  void setAllowPanAndZoomOnImages(boolean allowPanAndZoomOnImage) {
    if (allowPanAndZoomOnImage != slideshow.isAllowPanAndZoomOnImages()) {
      slideshow.setAllowPanAndZoomOnImages(allowPanAndZoomOnImage);
      markModified(false);
    }
  }

  void setSlideAllowPanAndZoom(int slideIndex, boolean allowPanAndZoom) {
    Slide slide = getSlide(slideIndex);
    if (allowPanAndZoom != slide.isAllowPanAndZoom()) {
      slide.setAllowPanAndZoom(allowPanAndZoom);
      markModified(false);
    }
  }

  void setAnimationId(String animationId) {
    Director.DirectorInfo directorInfo = Director.getDirectorInfo(animationId);

    // Transitions for the new animation are applied before its id is stored; there is no equality
    // check, so the editor is always marked modified.
    directorInfo.applyEntryTransitions(slideshow);

    slideshow.setAnimationId(animationId);

    markModified(false);
  }

  boolean setAspectRatioId(String aspectRatioId) {
    if (!aspectRatioId.equals(getAspectRatioId())) {
      slideshow.setAspectRatioId(aspectRatioId);

      // Lay out all slide backgrounds again for the new aspect ratio
      AspectRatio newAspectRatio = AspectRatio.fromId(aspectRatioId);
      for (Slide slide : slideshow.getSlides()) {
        // Each slide background is laid out again for the new ratio, which is why the change
        // requests a render.
        SlideshowRenderer.applyAutoLayout(slide.getBackground(), newAspectRatio);
      }

      markModified(true);
      return true;
    }
    return false;
  }

  void setCustomBackgroundColor(int color) {
    slideshow.setCustomBackgroundColor(color);
    markModified(true);
  }

  void setCustomBackgroundImage(Image image) {
    // A null image is always stored and marked; a non-null one only when it differs from the
    // current one.
    if (image == null || !image.equals(slideshow.getCustomBackgroundImage())) {
      slideshow.setCustomBackgroundImage(image);
      markModified(true);
    }
  }
}
