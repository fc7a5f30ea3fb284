/*
 * Builds the GL movie-script objects for one slideshow slide. createSlideObjectWithOptions picks
 * between a video object and a bitmap object for the background. It then hangs animated-sticker
 * images under that object as children through addTopImageObject and createAnimatedStickerObject.
 * Video providers are cached per slide position in the DirectorContext, so later builds of the
 * same slide share one provider. createRectangleObject separately adds a stroked outline as a
 * child of a given object.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;

import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.DownloadedTilesBitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptAnimatedBitmapObject;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.GlScriptVideoObject;
import com.ixneren.common.android.video.GlVideoProvider;
import com.ixneren.common.android.video.PathBitmapProvider;
import com.ixneren.common.android.video.ResourceTilesBitmapProvider;
import com.ixneren.common.android.video.TilesBitmapProvider;
import com.ixneren.common.android.video.VideoAttributesCache;
import com.ixneren.common.android.video.VideoFilterFactory;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.moviestyle.DirectorContext;
import com.ixneren.slideshow.moviestyle.SlideBitmapProvider;

import java.io.IOException;

public class ScriptUtil {
  private static final String TAG = ScriptUtil.class.getSimpleName();

  /**
   * Returns null when the content item is unknown or its asset URI is neither a resource nor
   * external. Otherwise the tile object spans startFrame..endFrame and its playback follows the
   * sticker's animation mode.
   */
  public static GlScriptAnimatedBitmapObject createAnimatedStickerObject(GlAnimatedMovieScript script, Context context, int startFrame, int endFrame, String contentItemId) {
    ContentItem item = InstalledContentItems.getInstance(context).getItemById(contentItemId);
    Log.mustBeTrueWithMessage(item != null, "Can't find animated sticker for id [" + contentItemId + "]");
    if (item == null) {
      return null;
    }

    AnimatedSticker animatedSticker = (AnimatedSticker) InstalledContentItems.getInstance(context).getStickerById(item.getId());

    GlScriptAnimatedBitmapObject animatedBitmapObject = null;
    TilesBitmapProvider provider = null;
    // Resource stickers and downloaded stickers read their tile sheets through different
    // providers. Both get the same cell size and frame count.
    if (item.getAssetUri().isFromResources()) {
      provider = new ResourceTilesBitmapProvider(item.getAssetUri().getResourceId(context), item.getId(), animatedSticker.getCellWidth(), animatedSticker.getCellHeight(), animatedSticker.getFrameCount());
    } else if (item.getAssetUri().isExternal()) {
      provider = new DownloadedTilesBitmapProvider(item.getAssetUri(), item.getId(), animatedSticker.getCellWidth(), animatedSticker.getCellHeight(), animatedSticker.getFrameCount());
    } else {
      String err = "Animated sticker with strange type. Id = " + animatedSticker.getId() + ", and type is: "  + item.getAssetUri().toString();
    }

    if (provider != null) {
      animatedBitmapObject = script.addTilesBitmap(provider, startFrame, endFrame);
      // Each animation mode maps to one playback setup on the object. The random-access modes also
      // take the sticker's frame index list, and VARYING_DURATION_LOOP takes per-frame durations.
      if (animatedSticker.getAnimationMode() == AnimatedSticker.AnimationMode.ROUND_TRIP) {
        animatedBitmapObject.setRoundTripLoop(animatedSticker.getDuration());
      } else if (animatedSticker.getAnimationMode() == AnimatedSticker.AnimationMode.ROUND_TRIP_ONCE) {
        animatedBitmapObject.setRoundTripOnce(animatedSticker.getDuration());
      } else if (animatedSticker.getAnimationMode() == AnimatedSticker.AnimationMode.LOOP) {
        animatedBitmapObject.setLoopPlayback(animatedSticker.getDuration());
      } else if (animatedSticker.getAnimationMode() == AnimatedSticker.AnimationMode.VARYING_DURATION_LOOP) {
        animatedBitmapObject.setVaryingDurationLoop(animatedSticker.getDuration(), animatedSticker.getFrameDurations());
      } else if (animatedSticker.getAnimationMode() == AnimatedSticker.AnimationMode.ONCE) {
        animatedBitmapObject.setPlayOnce(animatedSticker.getDuration());
      } else if (animatedSticker.getAnimationMode() == AnimatedSticker.AnimationMode.RANDOM_ACCESS) {
        animatedBitmapObject.setRandomAccess(animatedSticker.getFrameIndices(), animatedSticker.getDuration());
      } else if (animatedSticker.getAnimationMode() == AnimatedSticker.AnimationMode.RANDOM_ACCESS_LOOP) {
        animatedBitmapObject.setRandomAccessLoop(animatedSticker.getFrameIndices(), animatedSticker.getDuration());
      } else {
        // An unrecognised mode is reported, and playback falls back to a round-trip loop so the
        // sticker still animates.
        Log.assertFailed("We probably don't have any support for this animation yet... mode = " + animatedSticker.getAnimationMode());
        animatedBitmapObject.setRoundTripLoop(animatedSticker.getDuration());
      }
    }

    return animatedBitmapObject;
  }

  public static void addTopImageObject(GlAnimatedMovieScript script, DirectorContext directorContext, int startFrame, int endFrame, GlScriptObject parent, Image image) {
    // Skips the image entirely when no sticker object could be built for its content item.
    GlScriptObject imageObject = createAnimatedStickerObject(script, directorContext.getContext(), startFrame, endFrame, image.getContentItemId());
    if (imageObject == null) {
      return;
    }

    imageObject.setParent(parent);

    // Only X is scaled from the width ratio.
    imageObject.setScaleX(image.getWidthRatio());

    // X maps straight to clip space, while Y is scaled by the script's aspect ratio so positions
    // stay proportional on non-square output.
    imageObject.setPosition(GlAnimatedMovieScriptUtil.toClipCoordinateX(image.getCenterXRatio()), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(image.getCenterYRatio(), script.getAspectRatio()));
    imageObject.setRotationZ(image.getRotate());

    imageObject.setFlipped(image.isMirrored());
  }

  public static GlScriptObject createSlideObject(GlAnimatedMovieScript script, DirectorContext context, int slidePosition, int startFrame, int endFrame) {
    // Same as createSlideObjectWithOptions with the floating layer shown.
    return createSlideObjectWithOptions(script, context, slidePosition, startFrame, endFrame, true);
  }

  /**
   * Video backgrounds become a video object plus a bitmap overlay child for top images; other
   * backgrounds become a single bitmap object. Animated sticker images are then added as separate
   * children either way.
   */
  public static GlScriptObject createSlideObjectWithOptions(GlAnimatedMovieScript script, DirectorContext context, int slidePosition, int startFrame, int endFrame, boolean floatingVisible) {
    GlScriptObject mainObject;
    Slideshow slideshow = context.getSlideshow();
    String seedPrefix = context.getSeedPrefix();
    Slide slide = slideshow.getSlide(slidePosition);
    // The background path decides the branch. Video paths get a video object with a bitmap
    // overlay; anything else is drawn as one bitmap.
    if (VideoSupportUtil.isVideoPath(slide.getBackground().getPath())) {
      mainObject = createVideoObject(script, context, slidePosition, slide.getBackground(), startFrame,
              endFrame);

      String convertedFilterId = slide.getBackground().getFilterId();
      if (convertedFilterId != null) {
        // A filter is applied only when the background has a filter id.
        VideoFilterFactory.applyFilter((GlScriptVideoObject) mainObject, convertedFilterId);
      }

      SlideBitmapProvider slideBitmapProvider = new SlideBitmapProvider(slideshow,
          seedPrefix,
          slidePosition);

      slideBitmapProvider.setFloatingVisible(floatingVisible);

      if (slideBitmapProvider.hasTopImages() && slideBitmapProvider.isFloatingVisible()) {
        // The overlay is added only when the slide has top images and the floating layer is
        // visible. It gets a copy of the provider and is parented to the video so they share
        // timing and transforms.
        GlScriptBitmapObject overlayObject = script.addBitmap(slideBitmapProvider.copy(), startFrame,
                endFrame);
        mainObject.addChild(overlayObject);
      }

    } else {
      SlideBitmapProvider slideBitmapProvider = new SlideBitmapProvider(slideshow,
          seedPrefix,
          slidePosition);
      slideBitmapProvider.setFloatingVisible(floatingVisible);
      mainObject = script.addBitmap(slideBitmapProvider, startFrame, endFrame);
    }

    // Animated stickers attach to mainObject in both branches, so they follow the background's
    // transform.
    for (Image image : slide.getTopImages()) {
      // animated stickers are rendered as separate objects
      if (image.getType() == Image.TYPE_ANIMATED_STICKER) {
        addTopImageObject(script, context, startFrame, endFrame, mainObject, image);
      }
    }

    return mainObject;
  }

  /**
   * Outline is 1 unit wide and 1/zOffset tall, centred on the origin. For zOffset 2, halfHeight is
   * 0.25 and the rect spans -0.5..0.5 by -0.25..0.25. zOffset must be nonzero.
   */
  public static GlScriptBitmapObject createRectangleObject(GlAnimatedMovieScript script, GlScriptObject parentObject, float zOffset, int strokeColor, float strokeWidth) {
    float halfHeight = 0.5f / zOffset;

    Path path = new Path();

    path.moveTo(-0.5f, -halfHeight);
    path.lineTo(0.5f, -halfHeight);
    path.lineTo(0.5f, halfHeight);
    path.lineTo(-0.5f, halfHeight);
    path.close();

    // The rect is added for frame 1 only. It is then made a child of parentObject and appended to
    // the script as well.
    GlScriptBitmapObject rectObject = script.addBitmap(new PathBitmapProvider(path, zOffset, Color.TRANSPARENT, strokeColor, strokeWidth), 1, 1);
    parentObject.addChild(rectObject);
    script.appendObject(rectObject);

    return rectObject;
  }

  private static GlScriptObject createVideoObject(GlAnimatedMovieScript script,
      DirectorContext context,
      int slidePosition,
      Image image,
      int startFrame,
      int endFrame) {

    String filePath = image.getPath();
    GlVideoProvider videoProvider;

    float scale = context.getScale();

    int videoRotation = 0;
    float videoAspectRatio = 1f;
    // If the attributes can't be read, a warning is logged and the video is treated as square and
    // unrotated.
    try {
      videoAspectRatio = VideoAttributesCache.getInstance().getAspectRatio(filePath);
      videoRotation = VideoAttributesCache.getInstance().getRotation(filePath);
    } catch (IOException e) {
      Log.logWarningWithThrowable(TAG, "Failed to read video attributes of: " + filePath, e);
    }

    GeneralPath clip = GlAnimatedMovieScriptUtil.createFramePath(scale);
    // The crop takes the inverse of the image's transform. Rotation is negated, and a width ratio
    // of 0.5 gives a scale factor of 2.
    float rotateDegrees = -image.getRotate();
    float scaleFactor = 1f / image.getWidthRatio();
    float transX = image.getCenterXRatio();
    float transY = image.getCenterYRatio();

    Crop crop = new Crop(clip.toCommandString(), transX, transY, scaleFactor, rotateDegrees);

    // The first provider made for a slide position is reused. Later calls for that position ignore
    // this image's crop, offset, speed and volume.
    videoProvider = context.getVideoProvider(slidePosition);
    if (videoProvider == null) {
      videoProvider = new GlVideoProvider(filePath, videoAspectRatio, videoRotation,
              image.getVideoOffsetMs(), crop,
              image.getVideoSpeedFactor(),
              image.getVideoVolume());
      context.putVideoProvider(slidePosition, videoProvider);
    }

    return script.addVideo(videoProvider, startFrame,
            endFrame);
  }
}
