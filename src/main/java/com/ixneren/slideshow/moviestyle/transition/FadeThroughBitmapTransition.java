/*
 * Builds a fade-through-image transition. An image from an installed content item is decoded from
 * storage and added as an extra script object at the entering object's first frame. The image
 * fades in over the first half of the window, while the entering object stays hidden until the
 * midpoint and then cuts in. When an effect is set, the image gets a ripple, and the entering
 * object gets a ripple whose strength falls from 1 to 0 over the second half. The window, the
 * reported length and the overlap all come from the same private getDuration, so the overlap
 * always equals the midpoint.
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

public class FadeThroughBitmapTransition extends CustomTransition {
  
  /**
   * Single shared instance; the constructor is private, so every use goes through this field.
   */
  public static FadeThroughBitmapTransition flagTransition = new FadeThroughBitmapTransition("fadeImageFlagUse", R.drawable.transition_fade_image_flag, "usa_content_flag", GlScriptObject.Effect.RIPPLE);
  private String contentItemId;
  private GlScriptObject.Effect effect;
  
  private FadeThroughBitmapTransition(String name, int drawableRes, String contentItemId, GlScriptObject.Effect effect) {
    super(name, drawableRes);
    this.contentItemId = contentItemId;
    this.effect = effect;
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_IMMEDIATELY);
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript glScript,
      GlScriptObject exitingObject, GlScriptObject enteringObject,
      int transitionDuration, int bgColor, Random random) {
    
    // Looks up the content item by id and takes its asset. The asset has to be external, as the
    // next check asserts, because it is decoded from a file path.
    AssetUri assetUri = InstalledContentItems.getInstance(context).getItemById(this.contentItemId).getAssetUri();
    
    Log.mustBeTrueWithMessage(assetUri.isExternal(), "If it's from resource, use ResourceTilesBitmapProvider");
    Bitmap bitmap = BitmapFactory.decodeFile(Files.getPhotoPath(context, assetUri));
    int duration = getDuration(transitionDuration);
    // Midpoint of the window; e.g. a suggested 6000 gives a duration of 1980 and a half of 990.
    int half = duration / 2;

    int frame = enteringObject.getStartFrame();
    // The image object starts on the entering object's first frame and lasts the whole window.
    GlScriptObject obj = glScript.addMemoryBitmap(bitmap, frame, duration);
    
    obj.setScaleX(1.0f);
    // Keeps the image's proportions: the height scale is its width/height ratio divided by the
    // script aspect ratio, e.g. a 1600x900 image in a 16:9 script gives 1.0.
    obj.setScaleY((float)bitmap.getWidth()/bitmap.getHeight()/ glScript.getAspectRatio());
    obj.setAlpha(0.0f);
    if (effect != null) {
      obj.addEffect(GlScriptObject.Effect.RIPPLE, frame, frame + duration);
      obj.setStrength(1.0f);
    }
    
    // The image fades in over the first half, then the entering object appears at once
    obj.addAlphaKeyframe(frame + half, 1.0f);
    
    // Holds the entering object transparent up to the midpoint, then sets it fully opaque one
    // frame later: a hard cut rather than a fade.
    enteringObject.addAlphaKeyframe(frame, 0.0f);
    enteringObject.addAlphaKeyframe(frame + half, 0.0f);
    enteringObject.addAlphaKeyframe(frame + half + 1, 1.0f);
    if (effect != null) {
      // The ripple on the entering object only runs in the second half. Its strength goes from 1
      // at the midpoint to 0 at the end.
      enteringObject.addEffect(GlScriptObject.Effect.RIPPLE, frame + half, frame + duration);
      enteringObject.setStrengthRange(1.0f, 0.0f);
      enteringObject.addStrengthKeyframe(frame + half, 1.0f);
      enteringObject.addStrengthKeyframe(frame + duration, 0.0f);

    }
  }

  @Override
  public int getTransitionDuration(int suggestedDuration) {
    return getDuration(suggestedDuration);
  }

  private int getDuration(int transitionDuration) {
    // A third of the suggested duration, capped at 3000; e.g. 6000 gives 1980 and 12000 gives
    // 3000.
    return MathF.minInt(3000, (int)(transitionDuration * 0.33f));
  }
  
  @Override
  public int getOverlapDuration(int suggestedTransitionDuration) {
    // Half the window, the same midpoint applyTransition uses for the cut.
    return getDuration(suggestedTransitionDuration) / 2;
  }
}
