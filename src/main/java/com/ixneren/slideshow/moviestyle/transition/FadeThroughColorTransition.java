/*
 * Builds a fade-through-color transition in black or white. A small solid-color bitmap is added as
 * a script object at the entering object's first frame and faded from transparent to opaque over
 * the first half of the window. The entering object stays hidden until that midpoint and then
 * appears at once. The two public instances share all the logic and differ only in the Color
 * constant they hold.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class FadeThroughColorTransition extends CustomTransition {
  /**
   * Pairs each transition name and preview drawable with the ARGB value used to fill the bitmap.
   */
  private enum Color {
    WHITE("fadeWhite", R.drawable.transition_fade_white, 0xffffffff),
    BLACK("fadeBlack", R.drawable.transition_fade_black, 0xff000000);
    
    private String name;
    private int drawableRes;
    private int colorValue;
    
    private Color(String name, int drawableRes, int colorValue) {
      this.name = name;
      this.drawableRes = drawableRes;
      this.colorValue = colorValue;
    }
  }
  
  public static FadeThroughColorTransition blackTransition = new FadeThroughColorTransition(Color.BLACK);
  public static FadeThroughColorTransition whiteTransition = new FadeThroughColorTransition(Color.WHITE);

  private Color color;
  
  private FadeThroughColorTransition(Color color) {
    super(color.name, color.drawableRes);
    this.color = color;
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_IMMEDIATELY);
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript glScript,
      GlScriptObject exitingObject, GlScriptObject enteringObject,
      int transitionDuration, int bgColor, Random random) {
    
    // A 32-pixel-wide bitmap is enough for a flat fill. Its height follows the entering object's
    // aspect ratio, e.g. aspect 1.6 gives 32x20.
    Bitmap bitmap = Bitmap.createBitmap(32, (int)(32.0f / enteringObject.getAspectRatio(context)), Bitmap.Config.RGB_565);
    
    bitmap.eraseColor(color.colorValue);
    int duration = getDuration(transitionDuration);
    // Midpoint of the window; e.g. a suggested 2000 gives a duration of 1000 and a half of 500.
    int half = duration / 2;
    
    int frame = enteringObject.getStartFrame();
    
    GlScriptObject obj = glScript.addMemoryBitmap(bitmap, frame, duration);

    obj.setScaleX(1.1f);

    obj.setAlpha(0.0f);
    
    obj.addAlphaKeyframe(frame + half, 1.0f);

    
    // Transparent until the midpoint, then opaque one frame later, so the object cuts in once the
    // color covers the frame.
    enteringObject.addAlphaKeyframe(frame, 0.0f);
    enteringObject.addAlphaKeyframe(frame + half, 0.0f);
    enteringObject.addAlphaKeyframe(frame + half + 1, 1.0f);
  }

  @Override
  public int getTransitionDuration(int suggestedDuration) {
    // Reports half of getDuration; e.g. a suggested 2000 gives 1000 there and 500 here, the same
    // as the overlap.
    return getDuration(suggestedDuration) / 2;
  }

  private int getDuration(int transitionDuration) {
    // Half the suggested duration, capped at 1400; e.g. 2000 gives 1000 and 4000 gives 1400.
    return MathF.minInt(1400, (int)(transitionDuration * 0.5f));
  }
  
  @Override
  public int getOverlapDuration(int suggestedTransitionDuration) {
    return getDuration(suggestedTransitionDuration) / 2;
  }
}
