/*
 * Holds the whole slideshow state: an ordered list of slides plus soundtrack, animation,
 * decorator, background, aspect ratio, theme and voice-over settings, with value equality, hashing
 * and a copying clone. Because the constructor is private, instances come from the two factories,
 * from Gson or from clone. The version field tells old data from current data. Version 0 objects
 * carry a legacy duration scheme (durationType and durationValue), which the serializer reads
 * through getLegacySlideDurationMs while upgrading; that is why those accessors insist on version
 * 0. getAutoPhotoSlideDurationMs derives a suggested duration for a slide type from the durations
 * already on the slides.
 */
package com.ixneren.slideshow.model;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * A model class to describe a slideshow
 */
public class Slideshow implements Proguard.Keep {
    /**
     * createSlideshow writes this version and the serializer's upgrade stamps it, so loaded data
     * with a lower version is raised to this value step by step.
     */
    public static final int CURRENT_SLIDESHOW_MODEL_VERSION = 2;
    /**
     * Slide.setDurationMs and the legacy duration split both apply this floor, so no slide is
     * stored shorter than this.
     */
    public static final int MIN_PHOTO_SLIDE_DURATION_MS = 250;
    /**
     * The three defaults keep a 1:2:3 ratio (photo 3000, titled photo 6000, video 9000), which
     * getAutoPhotoSlideDurationMs uses to convert a duration from one slide type to another.
     */
    public static final int DEFAULT_PHOTO_SLIDE_DURATION_MS = 3000;
    public static final int MAX_PHOTO_SLIDE_DURATION_MS = 20000;

    public static final int MIN_VIDEO_SLIDE_DURATION_MS = 750;
    public static final int DEFAULT_VIDEO_SLIDE_DURATION_MS = 9000;
    public static final int MAX_VIDEO_SLIDE_DURATION_MS = 60000;

    public static final int MIN_PHOTO_WITH_TITLE_SLIDE_DURATION_MS = 500;
    public static final int DEFAULT_PHOTO_WITH_TITLE_SLIDE_DURATION_MS = 6000;

    /**
     * It is negative, so it can never match a position in the slides list.
     */
    public static final int OVERLAY_SLIDE_INDEX = -1;

    /**
     * Legacy duration type: durationValue is the duration of each slide.
     */

    private static final int LEGACY_DURATION_PER_SLIDE = 0;

    /**
     * It stays 0 unless set; 0 marks legacy data, and the legacy duration accessors assert that
     * value.
     */
    private int version = 0;

    /**
     * getSlides returns this list itself, so callers, including the serializer's upgrade, edit it
     * in place.
     */
    private List<Slide> slides = new ArrayList<>();
    private String title;
    private String soundId;
    private String animationId;
    private String decoratorId;
    private Image customBackgroundImage;
    private int customBackgroundColor;
    /**
     * Legacy only: LEGACY_DURATION_PER_SLIDE means durationValue is each slide's length, and any
     * other value makes durationValue the total length shared across the slides.
     */
    private int durationType = LEGACY_DURATION_PER_SLIDE;
    private float durationValue = DEFAULT_PHOTO_SLIDE_DURATION_MS;
    private String aspectRatioId;
    private boolean allowPanAndZoomOnImages = true;
    /**
     * The field starts true, but createSlideshow switches it off, so new slideshows made that way
     * start with sound effects off.
     */
    private boolean playSoundEffects = true;
    private int themeColor = -1;
    private Slide overlaySlide;
    private String voiceOverFileName;
    private float voiceOverVolume = 0.8f;



    /**
     * Outside code gets instances from the factories, which set the version.
     */
    private Slideshow() {

    }

    /**
     * Used for legacy data: it keeps the field defaults and sets only the given version, so with 0
     * the legacy duration setters may be called afterwards.
     */
    public static Slideshow createCompatibilitySlideshow(int version) {
        Slideshow slideshow = new Slideshow();
        slideshow.version = version;
        return slideshow;
    }

    /**
     * New slideshows start at the current model version with sound effects off.
     */
    public static Slideshow createSlideshow() {
        Slideshow slideshow = new Slideshow();
        slideshow.setVersion(CURRENT_SLIDESHOW_MODEL_VERSION);
        slideshow.setPlaySoundEffects(false);
        return slideshow;
    }

    public void addSlide(Slide slide) {
        slides.add(slide);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares every field, including version, durations and slides (through List.equals and
        // Slide.equals). Floats are compared by bit pattern, so NaN equals NaN but 0.0f and -0.0f
        // differ.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Slideshow)) {
            return false;
        }
        Slideshow other = (Slideshow) obj;

        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;

        if (animationId == null) {
            if (other.animationId != null)
                return false;
        } else if (!animationId.equals(other.animationId))
            return false;

        if (decoratorId == null) {
            if (other.decoratorId != null)
                return false;
        } else if (!decoratorId.equals(other.decoratorId))
            return false;

        if (customBackgroundImage == null) {
            if (other.customBackgroundImage != null)
                return false;
        } else if (!customBackgroundImage.equals(other.customBackgroundImage))
            return false;

        if (durationType != other.durationType)
            return false;

        if (customBackgroundColor != other.customBackgroundColor)
            return false;


        if (Float.floatToIntBits(durationValue) != Float.floatToIntBits(other.durationValue))
            return false;

        if (slides == null) {
            if (other.slides != null)
                return false;
        } else if (!slides.equals(other.slides))
            return false;

        if (soundId == null) {
            if (other.soundId != null)
                return false;
        } else if (!soundId.equals(other.soundId))
            return false;

        if (aspectRatioId == null) {
            if (other.aspectRatioId != null)
                return false;
        } else if (!aspectRatioId.equals(other.aspectRatioId)) {
            return false;
        }

        if (overlaySlide == null) {
            if (other.overlaySlide != null)
                return false;
        } else if (!overlaySlide.equals(other.overlaySlide)) {
            return false;
        }


        if (allowPanAndZoomOnImages != other.allowPanAndZoomOnImages)
            return false;
        if (playSoundEffects != other.playSoundEffects)
            return false;

        if (themeColor != other.themeColor) {
            return false;
        }

        if (voiceOverFileName == null) {
            if (other.voiceOverFileName != null) {
                return false;
            }
        } else if (!voiceOverFileName.equals(other.voiceOverFileName)) {
            return false;
        }

        if (Float.floatToIntBits(voiceOverVolume) != Float.floatToIntBits(other.voiceOverVolume)) {
          return false;
        }

        return version == other.version;
    }

    /**
     * @return the animationId
     */
    public String getAnimationId() {
        return animationId;
    }

    public String getAspectRatioId() {
        return aspectRatioId;
    }

    /**
     * Suggests a duration for a slide of the given type, based on the existing slides. It takes
     * the first slide that has no user-preferred duration and a non-video background, and halves a
     * titled photo's duration to put it on the photo scale (6000 becomes 3000). A slide whose
     * duration is 0 yields 0, and the search continues. With no match the base is 3000. The base
     * is then scaled by the default ratio: a base of 2000 gives 2000 for PHOTO, 4000 for
     * PHOTO_WITH_TITLE and 6000 for VIDEO.
     */
    public int getAutoPhotoSlideDurationMs(Slide.Type slideTypeToCalculate) {
        float photoSlideDuration = 0;

        //find a good duration. We check the first slide that doesn't have user preferred duration set, and normalize based on it.
        for (int i = 0; i < slides.size() && photoSlideDuration == 0; i++) {
            final Slide slide = slides.get(i);
            if (slide.getUserPreferredDurationMs() == Slide.USER_DURATION_NOT_SET
                    && slide.getBackground().getType() != Image.TYPE_VIDEO) {
                //if this is a photo with title, normalize its duration to the photo slide duration
                if (slide.getType() == Slide.Type.PHOTO_WITH_TITLE) {
                    photoSlideDuration = slide.getDurationMs() / (float) DEFAULT_PHOTO_WITH_TITLE_SLIDE_DURATION_MS * DEFAULT_PHOTO_SLIDE_DURATION_MS;
                } else {
                    photoSlideDuration = slide.getDurationMs();
                }
            }
        }

        // This also covers an empty slideshow.
        if (photoSlideDuration == 0) {
            photoSlideDuration = DEFAULT_PHOTO_SLIDE_DURATION_MS;
        }

        // PHOTO needs no scaling, so only the other two types change the base.
        if (slideTypeToCalculate == Slide.Type.PHOTO_WITH_TITLE) {
            photoSlideDuration = photoSlideDuration * DEFAULT_PHOTO_WITH_TITLE_SLIDE_DURATION_MS / DEFAULT_PHOTO_SLIDE_DURATION_MS;
        } else if (slideTypeToCalculate == Slide.Type.VIDEO) {
            photoSlideDuration = photoSlideDuration * DEFAULT_VIDEO_SLIDE_DURATION_MS / DEFAULT_PHOTO_SLIDE_DURATION_MS;
        }

        return (int) photoSlideDuration;
    }

    public int getCustomBackgroundColor() {
        return customBackgroundColor;
    }

    public Image getCustomBackgroundImage() {
        return customBackgroundImage;
    }

    /**
     * @return the decoratorId
     */
    public String getDecoratorId() {
        return decoratorId;
    }

    /**
     * Legacy only, as the version check asserts. A slide's own duration wins unless it is
     * USER_DURATION_NOT_SET. In per-slide mode the method returns durationValue. Otherwise
     * durationValue is a total: what remains after the slides with fixed durations is split evenly
     * among the unset ones, floored at the minimum. Example: a total of 10000, one slide fixed at
     * 1000 and three unset gives (10000 - 1000) / 3 = 3000.
     */
    int getLegacySlideDurationMs(int index) {
        Log.mustBeTrue(version == 0);

        int durationMs = slides.get(index).getDurationMs();
        if (durationMs != Slide.USER_DURATION_NOT_SET) {
            return durationMs;
        }

        if (durationType == LEGACY_DURATION_PER_SLIDE) {
            return (int) durationValue;
        }

        //we need to figure out a nice slide duration so that the entire slideshow ends up being durationValue long.

        int totalDurationMs = (int) durationValue;

        int remainingSlideCount = 0;
        float remainingSlideDuration = 0;
        for (Slide slide : slides) {
            if (slide.getDurationMs() == Slide.USER_DURATION_NOT_SET) {
                remainingSlideCount++;
            } else {
                remainingSlideDuration = remainingSlideDuration + slide.getDurationMs();
            }
        }
        remainingSlideDuration = totalDurationMs - remainingSlideDuration;

        // With no unset slides there is nothing to divide by, so the division below is skipped.
        if (remainingSlideCount == 0) {
            return Integer.MAX_VALUE;
        }

        // The cast binds to remainingSlideDuration before the integer division, so fractions are
        // dropped. A total already used up by fixed slides gives zero or less, which is raised to
        // MIN_PHOTO_SLIDE_DURATION_MS.
        return Math.max((int) remainingSlideDuration / remainingSlideCount, MIN_PHOTO_SLIDE_DURATION_MS);
    }

    public Slide getOverlaySlide() {
        return overlaySlide;
    }

    public Slide getSlide(int i) {
        return slides.get(i);
    }

    public int getSlideDurationMs(int i) {
        return slides.get(i).getDurationMs();
    }

    /**
     * @return the slides
     */
    public List<Slide> getSlides() {
        return slides;
    }

    /**
     * @return the soundId
     */
    public String getSoundId() {
        return soundId;
    }

    public int getThemeColor() {
        return themeColor;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public String getVoiceOverFileName() {
        return voiceOverFileName;
    }

    public float getVoiceOverVolume() {
      return voiceOverVolume;
    }

    /**
     * Mixes the same fields as equals, except that the custom background image contributes only
     * the hash of its path, and the two flags multiply the running value by 11 or 7 instead of
     * being added to it.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((animationId == null) ? 0 : animationId.hashCode());
        result = prime * result + ((decoratorId == null) ? 0 : decoratorId.hashCode());
        result = prime
                * result
                + (customBackgroundImage == null ? 0 : customBackgroundImage
                .getPath().hashCode());
        result = prime * result + (customBackgroundColor);
        result = prime * result + (durationType);
        result = prime * result + Float.floatToIntBits(durationValue);
        result = prime * result + ((slides == null) ? 0 : slides.hashCode());
        result = prime * result + ((soundId == null) ? 0 : soundId.hashCode());
        result = prime * result + ((aspectRatioId == null) ? 0 : aspectRatioId.hashCode());
        result = prime * result + ((overlaySlide == null) ? 0 : overlaySlide.hashCode());
        result = result * (allowPanAndZoomOnImages ? 11 : 1);
        result = result * (playSoundEffects ? 7 : 1);
        result = prime * result + version;
        result = prime * result + themeColor;
        result = prime * result + (voiceOverFileName == null ? 0 :  voiceOverFileName.hashCode());
        result = prime * result + Float.floatToIntBits(voiceOverVolume);
        return result;
    }

    public boolean isAllowPanAndZoomOnImages() {
        return allowPanAndZoomOnImages;
    }

    public boolean isEmpty() {
        return slides.size() == 0;
    }

    public boolean isPlaySoundEffects() {
        return playSoundEffects;
    }

    public void setAllowPanAndZoomOnImages(boolean allowPanAndZoomOnImages) {
        this.allowPanAndZoomOnImages = allowPanAndZoomOnImages;
    }

    public void setAnimationId(String animation) {
        this.animationId = animation;
    }

    public void setAspectRatioId(String aspectRatioId) {
        this.aspectRatioId = aspectRatioId;
    }

    public void setCustomBackgroundColor(int customBackgroundColor) {
        this.customBackgroundColor = customBackgroundColor;
    }

    public void setCustomBackgroundImage(Image customBackgroundImage) {
        this.customBackgroundImage = customBackgroundImage;
    }

    public void setDecoratorId(String decoratorId) {
        this.decoratorId = decoratorId;
    }

    /**
     * Valid only while version is 0; the compatibility deserializer calls these setters before the
     * serializer's upgrade changes the version.
     */
    void setLegacyDurationType(int durationType) {
        Log.mustBeTrue(version == 0);
        this.durationType = durationType;
    }

    void setLegacyDurationValue(float durationValue) {
        Log.mustBeTrue(version == 0);
        this.durationValue = durationValue;
    }

    public void setOverlaySlide(Slide overlaySlide) {
        this.overlaySlide = overlaySlide;
    }

    public void setPlaySoundEffects(boolean playSoundEffects) {
        this.playSoundEffects = playSoundEffects;
    }

    public void setSoundId(String soundId) {
        this.soundId = soundId;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Package-private, so only model code such as the serializer's upgrade changes the version.
     */
    void setVersion(int version) {
        this.version = version;
    }

    public void setVoiceOverFileName(String voiceOverFileName) {
        this.voiceOverFileName = voiceOverFileName;
    }

    public void setVoiceOverVolume(float voiceOverVolume) {
      this.voiceOverVolume = voiceOverVolume;
    }

    public int size() {
        return slides.size();
    }

    /**
     * Slides are deep-copied through Slide.clone, but customBackgroundImage and overlaySlide are
     * shared by reference with the original, so changes to those objects show in both. Strings and
     * primitives are copied as they are.
     */
    @Override
    public Slideshow clone() {
        // new Slideshow() runs the field initializers, and every field is then overwritten below.
        final Slideshow slideshow = new Slideshow();

        for (final Slide s : slides) {
            slideshow.slides.add(s.clone());
        }

        slideshow.title = title;
        slideshow.soundId = soundId;
        slideshow.animationId = animationId;
        slideshow.decoratorId = decoratorId;
        slideshow.customBackgroundImage = customBackgroundImage;
        slideshow.customBackgroundColor = customBackgroundColor;
        slideshow.durationType = durationType;
        slideshow.durationValue = durationValue;
        slideshow.aspectRatioId = aspectRatioId;
        slideshow.overlaySlide = overlaySlide;
        slideshow.allowPanAndZoomOnImages = allowPanAndZoomOnImages;
        slideshow.playSoundEffects = playSoundEffects;
        slideshow.themeColor = themeColor;
        slideshow.voiceOverFileName = voiceOverFileName;
        slideshow.voiceOverVolume = voiceOverVolume;
        slideshow.version = version;

        return slideshow;
    }
}
