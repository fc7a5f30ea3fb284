/*
 * Builds a burning transition from a seeded fire simulation on a grid. The fire spreads from one
 * random point, and each of 30 frames yields an alpha mask and a colored flame overlay. With an
 * exiting object, a clone of it gets the mask, so holes burn through it. Without one, the entering
 * object itself gets the mask and shows only where the fire has passed. The mask and overlay tile
 * providers share one FireCreator, which simulates every frame once into two horizontal strips on
 * the first setup and clears them only after both consumers have released. A flame sound effect
 * starts on the entering object's first frame.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixneren.common.android.Files;
import android.graphics.Point;
import com.ixneren.common.android.video.DynamicMask;
import com.ixneren.common.android.video.DynamicTilesBitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.tiles.MaskTileBitmapCreator;
import com.ixneren.common.android.video.tiles.OverlayTileBitmapCreator;
import com.ixneren.common.android.video.tiles.TileBitmapUtil;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.PreInstalledSoundEffect;
import com.ixneren.slideshow.lib.R;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class FireTransition extends CustomTransition {

  public static FireTransition instance = new FireTransition();
  
  private FireTransition() {
    super("fire", R.drawable.transition_fire);
    setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }
  
  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript glScript,
      GlScriptObject exitingObject, GlScriptObject enteringObject,
      int transitionDuration, int bgColor, Random random) {

    int transitionFrames = getDuration(transitionDuration);

    // One simulator per call, with 30 frames to match the 30 tiles requested below. The Random
    // only supplies a seed, so the mask and the overlay replay the same fire.
    FireCreator fireCreator = new FireCreator(30, random, exitingObject == null? 
        FireCreator.MaskType.CLIP_ENTERING_OBJECT : FireCreator.MaskType.HOLE_IN_EXITING_OBJECT);
    
    PreInstalledSoundEffect soundEffect = PreInstalledSoundEffect.FLAME_ARROW;
    glScript.addAudioEffect(soundEffect.getShortName(), enteringObject.getStartFrame(), 
        soundEffect.getDurationMs(), 
        Files.getSoundFile(context, soundEffect.getFileName()), 
        soundEffect.getVolume());
    
    GlScriptObject clip;
    
    if (exitingObject == null) {
      clip = null;
      DynamicTilesBitmapProvider maskProvider = TileBitmapUtil.createTilesProvider(30, 
          new FireMaskTileCreator(fireCreator), 512, 512, enteringObject.getAspectRatio(context));
      enteringObject.addDynamicMask(new DynamicMask(transitionFrames, maskProvider), enteringObject.getStartFrame());
    } else {
      // The mask goes on this clone of the exiting object, which spans the transition window,
      // rather than on exitingObject itself.
      clip = exitingObject.cloneWithRange(enteringObject.getStartFrame(), transitionFrames);
      glScript.appendObject(clip);
      DynamicTilesBitmapProvider maskProvider = TileBitmapUtil.createTilesProvider(30, 
          new FireMaskTileCreator(fireCreator), 512, 512, enteringObject.getAspectRatio(context));

      clip.addDynamicMask(new DynamicMask(transitionFrames, maskProvider), enteringObject.getStartFrame());
    }
    
    // The flame overlay covers the same window and uses the same FireCreator, so the flames follow
    // the mask's burn edges.
    GlScriptObject overlay = glScript.addTilesBitmap(TileBitmapUtil.createTilesProvider(30, 
        new FireOverlayTileCreator(fireCreator), 512, 512, enteringObject.getAspectRatio(context)), 
                enteringObject.getStartFrame(), transitionFrames);
    if (exitingObject == null) {
      overlay.setScaleX(1.0f);
    } else {
      // Copies the clone's scale and position at its first frame, so the overlay lines up with the
      // burning image.
      overlay.setScaleX(clip.getScaleX(clip.getStartFrame()));
      Point2F p = clip.getPosition(clip.getStartFrame());
      overlay.setPosition(p.x, p.y);
    }
    
  }

  @Override
  public int getTransitionDuration(int suggestedDuration) {
    return getDuration(suggestedDuration);
  }

  public int getDuration(int transitionDuration) {
    // 40% of the suggested duration, capped at 2000; e.g. 3000 gives 1200 and 6000 gives 2000.
    return MathF.minInt(2000, (int)(transitionDuration * 0.4f));
  }
  
  @Override
  public int getOverlapDuration(int suggestedTransitionDuration) {
    // Returns 0, so this transition does not overlap the previous object's time.
    return 0;
  }
  
  /**
   * Adapts the shared FireCreator to the mask tile interface. setup builds the strips or reuses
   * them, drawTile copies one frame's slice, and release drops this consumer's claim.
   */
  private static class FireMaskTileCreator extends MaskTileBitmapCreator {
    private FireCreator creator;
    public FireMaskTileCreator(FireCreator creator) {
      this.creator = creator;
    }
  
    @Override
    public void drawTile(Context context, Canvas canvas, int tile, int allTiles) {
      creator.drawMask(canvas, tile);
    }

    @Override
    public String getName() {
      return String.valueOf(this.hashCode());
    }

    @Override
    public void setup(Context context, int allTiles,
                        int width, int height) {
      creator.acquireMask(width, height);
    }

    @Override
    public void release() {
      creator.releaseMask();
    }
  }
  
  /**
   * Overlay counterpart of FireMaskTileCreator; the two work on the same FireCreator and its
   * strips.
   */
  private static class FireOverlayTileCreator extends OverlayTileBitmapCreator {
    private FireCreator creator;
    
    public FireOverlayTileCreator(FireCreator creator) {
      this.creator = creator;
    }
    
    @Override
    public void drawTile(Context context, Canvas canvas, int tile, int allTiles) {
      creator.drawOverlay(canvas, tile);
    }

    @Override
    public void setup(Context context, int allTiles,
                        int width, int height) {
      creator.acquireOverlay(width, height);
    }

    @Override
    public void release() {
      creator.releaseOverlay();
    }
  }

  private static class FireCreator {
    /**
     * 15-entry palette used for cells whose heat is between 40 and 70.
     */
    private static final int[] FLAME_COLORS = new int[] {
      0xff220300,
      0xff350501,
      0xff450901,
      0xff5f1202,
      0xff781a00,
      0xff962b00,
      0xffb44702,
      0xffe36609,
      0xffff8f0e,
      0xfffaae34,
      0xfffec254,
      0xfffcd878,
      0xffffea8f,
      0xfffffcbb,
      0xffffffdd,
    };
    
    /**
     * Offsets for the four orthogonal neighbours the fire can spread to.
     */
    private static final int[] DX = new int[]{-1, 0, 1, 0};
    private static final int[] DY = new int[]{0, -1, 0, 1};
    /**
     * Drawn once in the constructor. initBitmaps reseeds random from it, so a rebuild after reset
     * repeats the same fire.
     */
    int seed;
    private Random random;
    /**
     * Heat per cell, indexed [x][y]: 0 is unlit, 1 to 99 burning, 100 burnt out.
     */
    private int[][] heat;
    private Set<Point> activePoints = new HashSet<Point>();
    private int frameCount;
    /**
     * -1 before any frame, so rendering frame 0 runs exactly one batch of steps.
     */
    private int lastFrame = -1;
    private Bitmap alphaMask;
    private Bitmap overlay;
    private int stepsPerFrame;
    private int width;
    private int height;
    /**
     * reset only runs once both of these flags are false.
     */
    private boolean maskInUse = false;
    private boolean overlayInUse = false;
    private MaskType maskType;
    
    
    enum MaskType {
      HOLE_IN_EXITING_OBJECT,
      CLIP_ENTERING_OBJECT
    }
    
    FireCreator(int frameCount, Random random, MaskType maskType) {
      this.frameCount = frameCount;
      seed = random.nextInt();
      this.maskType = maskType;
    }
    
    
    // Points heat up each step; at 40 they burn through the mask, at 100 they burn out.
    private void stepFire(Bitmap mask, Bitmap flame) {
     
      
      // Changes are collected here and applied after the loop, because activePoints cannot be
      // modified while it is being iterated.
      Set<Point> toAdd = new HashSet<Point>();
      Set<Point> toRemove = new HashSet<Point>();
      
      for (Point p : activePoints) {
        int x = p.x;
        int y = p.y;
        
        // Each step adds 5 to 11 heat; e.g. a cell at 35 gaining 8 reaches 43 and crosses the mask
        // threshold of 40.
        int add = 5 + (int) (random.nextFloat() * 7);
        int val = heat[x][y] + add;
        // At 100 the cell is clamped, its flame pixel is cleared and it leaves the active set, so
        // it no longer spreads.
        if (val >= 100) {
          heat[x][y] = 100;
          toRemove.add(p);
          flame.setPixel(x, y, 0x00000000);
          continue;
        } else {
          int v = heat[x][y];
          heat[x][y] = val;
          // Only the step that first crosses 40 writes the mask, so each cell is marked once.
          if (val >= 40 && v < 40) {
            // Hole mode clears the pixel in a mask that starts opaque green. Clip mode paints an
            // opaque pixel into a mask that starts transparent.
            if (maskType == MaskType.HOLE_IN_EXITING_OBJECT) {
              mask.setPixel(x, y, 0x00000000);  
            } else {
              mask.setPixel(x, y, 0xff00ff00);
            }
            
          }
        }
        
        for (int i=0; i<DX.length; i++) {
          
          int nx = x + DX[i];
          int ny = y + DY[i];
          
          if (nx >= 0 && ny >= 0 && nx < width && ny < height) {
            // An unlit neighbour catches with a 50% chance per step. Setting its heat to 1 at once
            // stops another cell in the same step from adding it again.
            if (heat[nx][ny] == 0 && random.nextFloat() < 0.5f) {
              heat[nx][ny] = 1;
              toAdd.add(new Point(nx, ny));
            }
          }
        }
      }
      
      activePoints.addAll(toAdd);
      activePoints.removeAll(toRemove);
    }
    
    private void renderFrame(int frame, Bitmap mask, Bitmap flame) {
      // Simulates forward only; a repeated or earlier frame number leaves the bitmaps as they are.
      if (frame <= lastFrame) {
        return;
      }
      
      // Runs stepsPerFrame steps for each frame advanced, so a skipped frame still gets its share
      // of steps.
      int n = frame - lastFrame;
      lastFrame = frame;
      
      for (int i=0; i<stepsPerFrame * n; i++) {
        stepFire(mask, flame);
      }
      
      
      
      for (Point p : activePoints) {
        int x = p.x;
        int y = p.y;
        int value = heat[x][y];
        int color;
        // Colours each active cell by heat band. Up to 15 it uses a fixed RGB whose alpha rises
        // from 60, up to 40 the same RGB fully opaque, up to 70 a palette entry, and above that
        // the fixed RGB with alpha falling toward 30.
        if (value <= 15) {
          float v = Range2F.remap(0, 15, value, 60, 255);
          color = Math.max(0, Math.min(255, (int)v)) << 24;
          color = color | 0x00290302;
          flame.setPixel(x, y, color);
          continue;
        } else if (value <= 40) {
          color = 0xff290302;
          flame.setPixel(x, y, color);
          continue;
        } else if (value <= 70) {
          // The palette index is f times the palette length, clamped to the last entry, so an f of
          // 1 still reads a valid colour.
          int r = FLAME_COLORS.length;
          float f;
          if (value <= 55) {
            f = Range2F.remap(40, 55, value, 0, 1);
          } else {
            f = Range2F.remap(55, 70, value, 1, 0);
          }
          int idx = Math.max(0, (int)(f * r));
          int argb = FLAME_COLORS[Math.min(FLAME_COLORS.length - 1, idx)];
          flame.setPixel(x, y, argb);
          continue;
        } else {
          int alpha = Math.max(0, Math.min(255, 
              (int)Range2F.remap(70, 100, value, 255, 30)));
          int argb = (alpha << 24);
          argb = argb | 0x290302;
          flame.setPixel(x, y, argb);
          continue;
        }
      }
    }

    // Renders all frames once, side by side, into a mask strip and an overlay strip.
    private void initBitmaps(int width, int height) {
      // Locked and guarded by alphaMask, so the first acquire builds both strips and a later
      // acquire returns at once, reusing them.
      synchronized (this) {
        if (alphaMask != null) {
          return;
        }
        this.width = width;
        this.height = height;

        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Hole mode starts fully opaque and clip mode starts fully transparent; stepFire then
        // writes the opposite value where the fire burns.
        if (maskType == MaskType.HOLE_IN_EXITING_OBJECT) {
          mask.eraseColor(Color.GREEN);
        }
        
        Bitmap flame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        // Each strip holds one width-wide slice per frame, e.g. 30 frames at 512 give 15360 pixels
        // across. ALPHA_8 keeps only the mask's alpha.
        alphaMask = Bitmap.createBitmap(frameCount * width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas1 = new Canvas(alphaMask);
        overlay = Bitmap.createBitmap(frameCount * width, height, Bitmap.Config.ARGB_8888);
        Canvas overlayCanvas = new Canvas(overlay);
        
        heat = new int[width][height];
        // Scales the total step count with the larger grid side and spreads it over frameCount
        // frames; e.g. a 512x512 grid with 30 frames gives about 27 steps per frame.
        stepsPerFrame = MathF.ceilAwayFromZero(MathF.ceilAwayFromZero(Math.max(width, height) + 11.764706f)*1.5f/frameCount);
        random = new Random(seed);
        // The fire starts from one random cell drawn from the seeded Random.
        ignite((int)(random.nextFloat() * width), (int)(random.nextFloat() * height));
        for (int i=0; i<frameCount; i++) {
          // Each frame's mask and flame state is copied into its slice before the next frame
          // advances them.
          renderFrame(i, mask, flame);
          canvas1.drawBitmap(mask, i*width, 0, null);
          overlayCanvas.drawBitmap(flame, i * width, 0, null);
        }    
      }
    }
    
    /**
     * Drops the mask claim. The strips and the simulation state are cleared only when the overlay
     * has also been released.
     */
    private void releaseMask() {
      synchronized (this) {
        if (!maskInUse) {
          return;
        }
        maskInUse = false;
        if (!overlayInUse) {
          reset();
        }
      }
    }

    /**
     * Clears the strips and the simulation, so a later acquire rebuilds them from the stored seed.
     */
    private void reset() {
      alphaMask = null;
      overlay = null;
      lastFrame = -1;
      heat = null;
      activePoints.clear();
    }

    private void releaseOverlay() {
      synchronized (this) {
        if (!overlayInUse) {
          return;
        }
        overlayInUse = false;
        if (!maskInUse) {
          reset();
        }
      }
    }   

    public void ignite(int x, int y) {
      heat[x][y] = 1;
      activePoints.add(new Point(x, y));      
    }
    
    void drawMask(Canvas canvas, int tile) {
      maskInUse = true;
      // Shifts the strip left by whole slices so this tile's frame lands at the canvas origin;
      // e.g. tile 2 at width 512 draws at -1024.
      canvas.drawBitmap(alphaMask, -tile * width, 0, null);
    }
    
    void drawOverlay(Canvas canvas, int tile) {
      overlayInUse  = true;
      canvas.drawBitmap(overlay, - tile * width, 0, null);
    }
    
    void acquireMask(int width, int height) {
      maskInUse = true;
      // Sets the claim before building, so a release by the overlay side during the build does not
      // reset the shared state.
      initBitmaps(width, height);
    }
    
    void acquireOverlay(int width, int height) {
      overlayInUse  = true;
      initBitmaps(width, height);
    }
  }
}
