package com.ixneren.slideshow.model;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.math.MathF;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * A model class to hold a slide data, such as a background image, a top image, a title, etc
 */
public class Slide implements Proguard.Keep {

  /**
   * Marks a slide whose duration the user has not chosen. Only such slides can serve as the
   * reference for auto duration.
   */
  public static final int USER_DURATION_NOT_SET = -1;

  public enum Type {
    PHOTO,
    PHOTO_WITH_TITLE,
    VIDEO
  }

  private Image background;
  private List<Image> topImages = new ArrayList<>();

  private float durationOverride = Slideshow.DEFAULT_PHOTO_SLIDE_DURATION_MS;
  private int userPreferredDurationMs = USER_DURATION_NOT_SET;

  private List<SlideTitle> titles = new ArrayList<>();

  private String entryTransitionId;

  private boolean allowPanAndZoom = true;
  private float panAndZoomCenterX = -1;
  private float panAndZoomCenterY = -1;

  public Slide() {

  }

  public Slide(Image img) {
    background = img;
  }

  public void addTopImage(Image top) {
    topImages.add(top);
  }

  public void clearDuration() {
    // This sets zero, not USER_DURATION_NOT_SET. Auto duration cannot use such a slide as its
    // reference, because zero is its "not found" value and the search continues.
    durationOverride = 0;
  }

  public void clearTopImages() {
    topImages.clear();
  }

  /**
   * @return the background
   */
  public Image getBackground() {
    return background;
  }

  /**
   * @return the duration
   */
  public int getDurationMs() {
    // The stored value is a float, and the cast drops any fraction.
    return (int)durationOverride;
  }

  /**
   * What transition to use to go into the slide from previous slide.
   *
   * @return the id of the animation
   */
  public String getEntryTransitionId() {
    return entryTransitionId;
  }

  public float getPanAndZoomCenterX() {
    return panAndZoomCenterX;
  }

  public float getPanAndZoomCenterY() {
    return panAndZoomCenterY;
  }

  public SlideTitle getTitle() {
    return titles.isEmpty() ? null : titles.get(0);
  }

  public List<Image> getTopImages() {
    return topImages;
  }

  /**
   * A video background takes priority over a title, so a video slide that also has a title still
   * reports VIDEO.
   */
  public Type getType() {
    if (background != null && background.getType() == Image.TYPE_VIDEO) {
      return Type.VIDEO;
    }

    if (getTitle() != null) {
      return Type.PHOTO_WITH_TITLE;
    }

    return Type.PHOTO;
  }

  public int getUserPreferredDurationMs() {
    return userPreferredDurationMs;
  }

  public boolean isAllowPanAndZoom() {
    return allowPanAndZoom;
  }

  public void removeTopImage(Image top) {
    topImages.remove(top);
  }

  /**
   * Clears the user preferred duration so it can be recalculated again
   */
  public void resetUserPreferredDurationMs() {
    userPreferredDurationMs = USER_DURATION_NOT_SET;
  }

  public void setAllowPanAndZoom(boolean allowPanAndZoom) {
    this.allowPanAndZoom = allowPanAndZoom;
  }

  /**
   * @param background the background to set
   */
  public void setBackground(Image background) {
    this.background = background;
  }

  /**
   * Sets the duration of this slide
   * @param durationMs - the desired duration
   * @param setUserPreferred - whether or not to save this value as user preference.
   */
  public void setDurationMs(int durationMs, boolean setUserPreferred) {
    // The message is built before the check runs, so it must tolerate a slide with no
    // background yet. Values below the minimum are logged and then raised to it, so
    // 100 becomes 250.
    Log.mustBeTrueWithMessage(durationMs >= Slideshow.MIN_PHOTO_SLIDE_DURATION_MS,
        "Try to set " + durationMs + " which is smaller than minimal duration: " + Slideshow.MIN_PHOTO_SLIDE_DURATION_MS + " Background image file path: " + (background == null ? null : background.getEffectivePath()));


    int duration = MathF.maxInt(durationMs, Slideshow.MIN_PHOTO_SLIDE_DURATION_MS);
    durationOverride = duration;
    if (setUserPreferred) {
      userPreferredDurationMs = duration;
    }
  }

  /**
   * @param entryTransitionId the entryTransitionId to set
   */
  public void setEntryTransitionId(String entryTransitionId) {
    this.entryTransitionId = entryTransitionId;
  }

  public void setPanAndZoomCenter(float panAndZoomCenterX, float panAndZoomCenterY) {
    this.panAndZoomCenterX = panAndZoomCenterX;
    this.panAndZoomCenterY = panAndZoomCenterY;
  }

  /**
   * Keeps at most one title. Passing null leaves the slide with none.
   */
  public void setTitle(SlideTitle title) {
    titles.clear();
    if (title != null) {
      titles.add(title);
    }
  }

  @Override
  public Slide clone() {
    final Slide slide;
    if (background == null) {
      slide = new Slide();
    } else {
      slide = new Slide(background.clone());
    }


    for (final Image i : topImages) {
      slide.topImages.add(i.clone());
    }

    for (final SlideTitle t : titles) {
      slide.titles.add(t.clone());
    }

    slide.durationOverride = durationOverride;
    slide.userPreferredDurationMs = userPreferredDurationMs;
    slide.entryTransitionId = entryTransitionId;

    slide.allowPanAndZoom = allowPanAndZoom;
    slide.panAndZoomCenterX = panAndZoomCenterX;
    slide.panAndZoomCenterY = panAndZoomCenterY;

    return slide;
  }
}
