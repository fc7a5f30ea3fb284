/*
 * Builds a transition where a decoration bitmap from an installed content item sweeps across the
 * frame from right to left, and the next slide appears at the halfway point. The image path is
 * resolved from the content id through InstalledContentItems, decoded from file, and added to the
 * script as an in-memory bitmap object that lasts for the sweep. The entering slide stays fully
 * transparent for the first half of the sweep and turns opaque one frame later, so the bitmap
 * covers the cut. getOverlapDuration returns half the sweep, matching that cut point.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixneren.common.android.Files;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class SlideThroughBitmapTransition extends CustomTransition {

  public static SlideThroughBitmapTransition usaFourthJuly = new SlideThroughBitmapTransition(
      "slideImageFlagUse", R.drawable.g2, "usa_content_fourth_july");

  /**
   * Looked up at apply time; the content item it names must resolve to an external asset file.
   */
  private String contentId;

  private SlideThroughBitmapTransition(String mName, int mIconResId, String contentId) {
    super(mName, mIconResId);
    this.contentId = contentId;
    setExitingMovement(CustomTransition.ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(CustomTransition.EnteringObjectMovement.START_MOVING_IMMEDIATELY);
  }

  /**
   * For example, halflerpDuration 6000 gives min(3000, 1980) = 1980; the 3000 cap applies only
   * above about 9090.
   */
  private int getSlideDuration(final int halflerpDuration) {
    return MathF.minInt(3000, (int) (halflerpDuration * 0.33f));
  }

  @Override
  public void applyTransition(final Context context, GlAnimatedMovieScript script,
      GlScriptObject exitingObject, GlScriptObject enteringObject, 
      final int halflerpDuration, int bgColor, Random rand) {
    
    final AssetUri bitmapFile = InstalledContentItems.getInstance(context)
        .getItemById(contentId).getAssetUri();

    // Only file paths are decoded below, so the asset is asserted to be external.
    Log.mustBeTrueWithMessage(bitmapFile.isExternal(),
        "If it's from resource, use ResourceTilesBitmapProvider");

    final String bitmapFilename = Files.getPhotoPath(context, bitmapFile);
    Bitmap bitmap = BitmapFactory.decodeFile(bitmapFilename);

    Log.mustBeTrueWithMessage(bitmap != null, "Couldn't decode [" + bitmapFilename + "]");

    final int slideDuration = getSlideDuration(halflerpDuration);
    final int halfSlideDuration = slideDuration / 2;

    int enteringObjectStartFrame = enteringObject.getStartFrame();
    
    // If decoding fails, no sweep object is added, but the entering slide's alpha cut below is
    // still scripted.
    if (bitmap != null) {
      GlScriptObject scriptObject = script.addMemoryBitmap(bitmap,
          enteringObjectStartFrame, slideDuration);
      scriptObject.setScaleX(1.0f);
      // The bitmap's width-over-height divided by the frame aspect ratio sets the vertical scale;
      // for example, a 2:1 image on a 16:9 frame gives 2/1.778 ≈ 1.125.
      float bitmapDimension = (float) bitmap.getWidth() / (float) bitmap.getHeight();
      scriptObject.setScaleY(bitmapDimension / script.getAspectRatio());

      // Moves from x 2.0 to -2.0, so it enters fully off the right edge and leaves fully off the
      // left edge by the end of the sweep.
      scriptObject.setPosition(2.0f, 0.0f);
      scriptObject.addPositionKeyframe(enteringObjectStartFrame + slideDuration, -2.0f, 0.0f);
    }

    // Two zero keyframes keep the slide hidden until mid-sweep; the third, one frame later, makes
    // the switch to opaque abrupt rather than a fade.
    enteringObject.addAlphaKeyframe(enteringObjectStartFrame, 0.0f);
    enteringObject.addAlphaKeyframe(enteringObjectStartFrame + halfSlideDuration, 0.0f);
    enteringObject.addAlphaKeyframe(enteringObjectStartFrame + halfSlideDuration + 1, 1.0f);
  }

  @Override
  public int getTransitionDuration(int halflerpDuration) {
    return getSlideDuration(halflerpDuration);
  }

  /**
   * Half the sweep, for example 1980 gives 990, which is the frame offset where the entering slide
   * becomes visible.
   */
  @Override
  public int getOverlapDuration(int halflerpDuration) {
    return getSlideDuration(halflerpDuration) / 2;
  }

}
