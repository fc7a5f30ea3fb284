/*
 * Shatters the exiting picture into falling shards, with a glass-breaking sound. A random set of
 * polygons tiling the unit square is built once and kept in a static list, so later uses repeat
 * the first layout. Each shard is a clone of the exiting object masked by one polygon, optionally
 * outlined with a white stroke bitmap, that holds still and then falls off the bottom while
 * rotating. Shards fall within half the slide duration, capped at 1600 frames. Zero transition and
 * overlap time are reported.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.tiles.TileBitmapUtil;
import com.ixneren.common.math.Point2F;
import com.ixneren.slideshow.PreInstalledSoundEffect;
import com.ixneren.slideshow.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BreakingGlassTransition extends CustomTransition {
  public static BreakingGlassTransition instance = new BreakingGlassTransition();
  
  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator(1.5f);
  
  /**
   * Built lazily by initPaths and then shared by every use.
   */
  private static List<Path> paths;
  
  /**
   * Per-instance drawing state reused by createPathBitmapObject; on the singleton all calls share
   * it.
   */
  private Matrix matrix = new Matrix();
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private BreakingGlassTransition() {
    super("bg", R.drawable.transition_breaking_glass);
    setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_IMMEDIATELY);
    
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);
    paint.setAlpha(230);
    paint.setStrokeWidth(4f);
    
  }
  
  /**
   * Needs an even number of values and at least two points; the values become a closed polygon.
   */
  private void addPath(float ... points) {
    Log.mustBeTrue(points.length%2==0 && points.length>2);
    Path path = new Path();
    path.moveTo(points[0], points[1]);
    // The bound length-1 keeps i+1 in range.
    for (int i=2; i<points.length-1; i+=2) {
      path.lineTo(points[i], points[i+1]);
    }
    path.close();
    paths.add(path);
  }
  
  /**
   * The path is copied so the shared unit-square path is not transformed. Example: aspect 16/9
   * gives a 384 x 216 bitmap with the outline scaled to fill it.
   */
  private GlScriptBitmapObject createPathBitmapObject(GlAnimatedMovieScript script, Path path, float aspectRatio, int startFrame, int duration) {
    Path p = new Path(path);

    int w = 384;
    float h = w/aspectRatio;
    Bitmap bitmap = Bitmap.createBitmap(w, (int)h, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmap);

    int bitmapWidth = canvas.getWidth();
    int bitmapHeight = canvas.getHeight();
    
    matrix.reset();
    matrix.postScale(bitmapWidth, bitmapHeight);
    p.transform(matrix);
    canvas.drawPath(p, paint);
    GlScriptBitmapObject pathObject = script.addMemoryBitmap(bitmap, startFrame, duration);
    return pathObject;
  }
  
  private int clampedDuration(int duration) {
    final int MAX_DURATION = 1600;
    // Example: 2000 gives 1000, and 4000 gives 2000, which is capped to 1600.
    return Math.min(MAX_DURATION, (int)(0.5f*duration));
  }

  private void initPaths(Random random) {
    synchronized (this) {
      if (paths==null) {
        paths = new ArrayList<Path>();
        
        // The shared center point lies in [0.35, 0.65) on each axis.
        float midx = random.nextFloat()*0.3f + 0.35f;
        float midy = random.nextFloat()*0.3f + 0.35f;
        
        float px = 0f;
        float py = 0f;
        
        float cx;
        float cy;
        // Walk around the border of the unit square; each shard runs from the previous
        // border point through the middle point to the current one, and the extra point
        // keeps a passed corner inside the shard.
        for(float f=0f; f<4f;) {
          // Each unit of f is one side: 0–1 top, 1–2 right, 2–3 bottom, 3–4 left. Steps of 0.2 to
          // 0.7 give 6 to 20 shards, and the clamp at 4 ends the walk at the starting corner.
          f = Math.min(4f, f + random.nextFloat()*0.5f + 0.2f);
          
          float cornerX;
          float cornerY;
          if (f<1f) {
            cx = f;
            cy = 0;
            cornerX = cx;
            cornerY = cy;
          } else if (f<2f) {
            cx = 1;
            cy = f-1;
            // px below 1 means the previous point was still on the top side, so corner (1,0) was
            // passed.
            if (px<1) {
              cornerX = 1f;
              cornerY = 0f;
            } else {
              cornerX = cx;
              cornerY = cy;
            }
          } else if (f<3f) {
            cx = 1.0f - (f-2f);
            cy = 1;
            if (py<1) {
              cornerX = 1f;
              cornerY = 1f;
            } else {
              cornerX = cx;
              cornerY = cy;
            }
          } else {
            cx = 0;
            cy = 1f - (f-3f);
            if (px>0) {
              cornerX = 0f;
              cornerY = 1f;
            } else {
              cornerX = cx;
              cornerY = cy;
            }
          }
          // When no corner was passed, cornerX/cornerY equal the current point, and the shard is a
          // triangle.
          addPath(px, py, midx, midy, cx, cy, cornerX, cornerY);
          
          px=cx;
          py=cy;
        }
      }
    }
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject, GlScriptObject enteringObject, int duration, int bgColor, Random random) {
    
    float aspectRatio = enteringObject.getAspectRatio(context);
    
    // Runs before the null check, so the shard layout is fixed even when there is nothing to
    // shatter.
    initPaths(random);
    
    if (exitingObject==null) {
      return;
    }
    
    int transitionStartFrame = enteringObject.getStartFrame();
    
    int transitionDuration = clampedDuration(duration);
    
    // Each shard starts falling within the first half and falls for half the time, so all finish
    // by the end.
    int maxObjectVisibleFrames = transitionDuration/2;    
    
    
    PreInstalledSoundEffect se = PreInstalledSoundEffect.BREAKING_GLASS;
    
    script.addAudioEffect(se.getShortName(), transitionStartFrame, se.getDurationMs(), Files.getSoundFile(context, se.getFileName()), se.getVolume());
    
    RectF boundingRect = new RectF();
    
    // Outline bitmaps are only drawn when there is enough memory for them
    boolean useBitmaps = AndroidUtil.getAvailableMemory() >= paths.size()*384*384*4*10;
    
    for (Path p : paths) {
      
      int objectStartFrame = transitionStartFrame + random.nextInt(maxObjectVisibleFrames);

      // Each shard is a full clone of the exiting picture; the mask below cuts it to its polygon.
      GlScriptObject clipRectObject = exitingObject.cloneWithRange(transitionStartFrame, transitionDuration);

      script.appendObject(clipRectObject);
      
      if (useBitmaps) {
        GlScriptBitmapObject pathObject = createPathBitmapObject(script,p, aspectRatio, transitionStartFrame, transitionDuration);
        clipRectObject.addChild(pathObject);
      }

      script.setMask(clipRectObject, TileBitmapUtil.createPathMask(p, duration), enteringObject.getStartFrame());

      Point2F pos = clipRectObject.getPosition(transitionStartFrame);
      // Moves the shard down by 2.5 in the aspect-scaled vertical coordinate.
      float finalY = -2.5f/aspectRatio;
      clipRectObject.setPositionRange(pos.x, pos.y, pos.x, finalY);
      // This keyframe holds the shard at its place until its own start frame; it then accelerates
      // down over maxObjectVisibleFrames.
      clipRectObject.addPositionKeyframe(objectStartFrame, pos.x, pos.y);
      clipRectObject.addPositionKeyframeWithInterpolator(objectStartFrame + maxObjectVisibleFrames, pos.x, finalY, accelerateInterpolator);
      
      p.computeBounds(boundingRect, false);

      // The unit-square center of the shard's bounds is moved to be relative to the picture
      // center, so each shard turns about itself.
      float pivotX = boundingRect.centerX() -0.5f;
      float pivotY = boundingRect.centerY() -0.5f;
      
      int fullTurnRandom = random.nextInt(6);
      int leanRandom = random.nextInt(90);
      // fullTurn is in [-3, 2] and lean is in [-45, 44].
      int fullTurn = fullTurnRandom - 3;
      int lean = leanRandom - 45;
      
      clipRectObject.setRotationZWithPivot(fullTurn, lean, pivotX, pivotY, null);
      clipRectObject.addRotationZKeyframe(objectStartFrame, fullTurn);
      
      // The tilt ends between 0 and -89 degrees, and the keyframe keeps the shard flat until it
      // starts to fall.
      float rotXRandom = -random.nextInt(90);
      clipRectObject.setRotationXRange(0, rotXRandom);
      clipRectObject.addRotationXKeyframe(objectStartFrame, 0f);

    }
  }
  
  /**
   * Zero for any input, unlike the clamped duration the shards use.
   */
  @Override
  public int getTransitionDuration(int duration) {
    return 0;
  }
  
  @Override
  public int getOverlapDuration(int duration) {
    return 0;
  }
}
