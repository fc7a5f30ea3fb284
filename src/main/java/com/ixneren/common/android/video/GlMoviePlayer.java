/*
 * Plays an animated movie script on the GLSurfaceView render thread, drawing bitmap, video and
 * clip-rect objects at a movie time taken from a clock. setScript builds a ScriptData that puts
 * objects into per-second buckets and holds rendering state for each provider. Each onDrawFrame
 * works out the time, seeks or syncs videos, and starts background loads for the next seconds. It
 * then draws either the active objects or a loading spinner, and releases media outside its time
 * window. Play state is a locked start/sync pair: sync 0 means running and nonzero means frozen,
 * and pause, resume, seekTo and release edit it; replaced scripts are queued and freed at the
 * start of the next frame.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ixneren.android.opengl.OpenGLUtil;
import com.ixneren.common.Clocks;
import com.ixneren.common.SystemUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.concurrent.CancelRequestor;
import com.ixneren.common.math.Range2F;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Needs onSurfaceCreated before the first frame with a script, since the spinner objects drawn
 * while media is pending are built there.
 */
public class GlMoviePlayer implements GLSurfaceView.Renderer {

  /**
   * Called whenever the player needs another frame drawn, for example while running, while the
   * spinner shows, or after a seek.
   */
  public static interface FrameInvalidator {
    void invalidateFrame();
  }

  public static interface OnDrawFrameListener {
    void onDrawFrame();
  }

  /**
   * Receives the exception that stopped rendering, on the frame where it was caught.
   */
  public static interface OnGlErrorListener {
    void onGlError(Exception e);
  }

  /**
   * Called on the render thread once a clock-driven frame reaches the last millisecond of the
   * script, after time has been frozen there.
   */
  public static interface OnPlayEndListener {
    void onPlayEnd();
  }
  
  /**
   * Which kind of object supplied the load failure reason of the last drawn frame.
   */
  public static enum FileType {
    PHOTO,
    VIDEO
  }

  /**
   * Start and sync time under their own lock so readers always get a matching pair. Frame time is
   * sync minus start when sync is nonzero, and clock minus start when sync is 0.
   */
  private static class PlayTimes {
    private long playStartTime;
    private long playSyncTime;

    public void get(long[] outPlayTimes) {
      synchronized (this) {
        outPlayTimes[0] = playStartTime;
        outPlayTimes[1] = playSyncTime;
      }
    }

    public long getPlaySyncTime() {
      synchronized (this) {
        return playSyncTime;
      }
    }

    public void set(long playTime, long currentTimeMillis) {
      synchronized (this) {
        playStartTime = playTime;
        playSyncTime = currentTimeMillis;
      }
    }

    public void setPlaySyncTime(long currentTimeMillis) {
      synchronized (this) {
        playSyncTime = currentTimeMillis;
      }
    }

    /**
     * Keeps the sync time and moves the start so the frozen frame time becomes seekTimeMillis;
     * with sync 20000 and seek 5000 the start becomes 15000.
     */
    public void seek(int seekTimeMillis) {
      synchronized (this) {
        playStartTime = playSyncTime - seekTimeMillis;
      }
    }
  }

  /**
   * Texture state per provider. A texture id of 0 means nothing is loaded, which is what
   * hasTexture tests and what eviction resets it to.
   */
  static class BitmapProviderRenderingInfo extends ProviderRenderingInfo {
    private int textureId = 0;
    private FloatBuffer vertexBuffer = null;

    public int getTextureId() {
      return textureId;
    }

    FloatBuffer getVertexBuffer() {
      return vertexBuffer;
    }

    boolean hasTexture() {
      return textureId != 0;
    }

    public void setTextureId(int textureId) {
      this.textureId = textureId;
    }

    void setVertexBuffer(FloatBuffer mVertexBuffer) {
      vertexBuffer = mVertexBuffer;
    }
  }

  /**
   * Buffers per object handed to the renderers; maskTextureId is rewritten on every draw by
   * applyDynamicMask, 0 meaning no mask.
   */
  static class ObjectRenderingInfo {
    private FloatBuffer colorBuffer = null;
    private FloatBuffer mvpMatrixBuffer = null;
    private int maskTextureId = 0;

    FloatBuffer getMvpMatrixBuffer() {
      return mvpMatrixBuffer;
    }

    FloatBuffer getColorBuffer() {
      return colorBuffer;
    }

    public int getMaskTextureId() {
      return maskTextureId;
    }

    void setMvpMatrixBuffer(FloatBuffer mMvpMatrix) {
      mvpMatrixBuffer = mMvpMatrix;
    }

    void setColorBuffer(FloatBuffer mColor) {
      colorBuffer = mColor;
    }

    public void setMaskTextureId(int textureId) {
      maskTextureId = textureId;
    }
  }

  /**
   * Time window of a provider, the hull of the spans of all objects using it; both values stay
   * null until ScriptData.updateTimeRange sets them.
   */
  static abstract class ProviderRenderingInfo {
    private Integer startMillis = null;
    private Integer endMillis = null;

    public Integer getStartMillis() {
      return startMillis;
    }

    public Integer getEndMillis() {
      return endMillis;
    }

    public void setStartMillis(int timeMillis) {
      startMillis = timeMillis;
    }

    public void setEndMillis(int timeMillis) {
      endMillis = timeMillis;
    }
  }

  /**
   * State per video provider. The renderer may be set by a prefetch thread after
   * prepareVideoRenderer returns.
   */
  static class VideoProviderRenderingInfo extends ProviderRenderingInfo {
    private GlMoviePlayerVideoRenderer renderer;
    private AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Clears both so prepareVideoRenderer can build a fresh renderer after the old one was
     * released for being out of range.
     */
    void reset() {
      renderer = null;
      loading.set(false);
    }

    GlMoviePlayerVideoRenderer getRenderer() {
      return renderer;
    }

    // Returns true only for the first caller, until reset() is called
    boolean startLoading() {
      return loading.compareAndSet(false, true);
    }

    void setRenderer(GlMoviePlayerVideoRenderer glMoviePlayerVideoRenderer) {
      renderer = glMoviePlayerVideoRenderer;
    }
  }

  /**
   * Touched from caller threads and the render thread; every read and write of the pair goes
   * through its lock.
   */
  private PlayTimes playTimes;

  private int surfaceWidth;
  private int surfaceHeight;
  /**
   * Rewritten by each frame that has a script: true while a prefetcher is running or an active
   * video has no ready frame. isReady reports it while paused.
   */
  private boolean waitingForMedia = true;
  private GlMoviePlayerBitmapRenderer bitmapRenderer;

  /**
   * Once set, every later onDrawFrame returns at once, so rendering stops for the rest of the
   * player's life.
   */
  private Exception glError = null;

  private OnDrawFrameListener onDrawFrameListener;

  private OnPlayEndListener onPlayEndListener;

  private Context appContext;

  private GlScriptBitmapObject spinnerObjectFirst;

  private GlScriptBitmapObject spinnerObjectSecond;

  private FrameInvalidator frameInvalidator;

  private MediaLoadFailureReason loadFailureReason;

  private FileType fileType;

  private OnGlErrorListener onGlErrorListener;

  private String logTag = "GlMoviePlayer";

  private GlContextFields glContextFields;

  /**
   * Cache of getBitmapScale results by provider key.
   */
  private Map<String, Float> bitmapScales = new HashMap<String, Float>();
  
  /**
   * Separate buffers for onDrawFrame and getCurrentFrameTime, so the two readers never write into
   * the same array.
   */
  private long[] currentPlayTimes = new long[2];
  private long[] scratchPlayTimes = new long[2];

  /**
   * Clamped time of the last drawn frame: the running time reported by getCurrentFrameTime and the
   * previous-frame value in the end-of-play check.
   */
  private int lastFrameMillis;

  private ScriptData scriptData = null;

  /**
   * Scripts replaced or released, waiting for a frame to free their media; synchronized since
   * entries are added outside onDrawFrame and removed inside it.
   */
  private List<ScriptData> pendingScriptData = Collections.synchronizedList(new ArrayList<ScriptData>());
  /**
   * Bitmap prefetchers in flight, by provider key. The map is handed to each prefetcher, and
   * onDrawFrame treats media as not ready while it is not empty.
   */
  private Map<String, GlBitmapPrefetcher> prefetchers = Collections.synchronizedMap(new HashMap<String, GlBitmapPrefetcher>());

  private boolean prefetchEnabled;

  /**
   * Rendering state reused for both spinner draws.
   */
  private BitmapProviderRenderingInfo placeholderBitmapInfo = new BitmapProviderRenderingInfo();

  /**
   * Base time of the spinner animation, reset by setScript and seekTo.
   */
  private long startTimeMillis;

  /**
   * Visible part of the surface in pixels, or -1 to center the spinner on the full surface height.
   */
  private int visibleHeight = -1;

  private ObjectRenderingInfo placeholderObjectInfo = new ObjectRenderingInfo();
  /**
   * Shader programs by texture target, shared with every video renderer and video prefetcher.
   */
  private Map<Integer, Integer> programsByTextureTarget = new HashMap<Integer, Integer>();

  /**
   * Set by seekTo so the next frame seeks the video renderers on the render thread.
   */
  private boolean seekPending = false;

  /**
   * Second of the last drawn frame; a change starts prefetching of the next two seconds.
   */
  private int currentSecond;

  private Clocks.Clock clock;

  /**
   * Starts paused at movie time 0, with start and sync both set to now. Also logs whether the
   * device reports the android.hardware.opengles.aep system feature.
   */
  public GlMoviePlayer(Context context, Clocks.Clock clock, boolean prefetchEnabled) {
    appContext = context.getApplicationContext();
    this.clock = clock;
    this.prefetchEnabled = prefetchEnabled;
    playTimes = new PlayTimes();
    long ms = clock.getCurrentTimeMillis();
    playTimes.set(ms, ms);

    bitmapRenderer = new GlMoviePlayerBitmapRenderer(context);

    PackageManager pckManager = context.getPackageManager();
    boolean aepSupported = pckManager.hasSystemFeature("android.hardware.opengles.aep");
    HandledExceptionLoggerFactory.getLogger().logKeyValue("OpenGLSupportsAEP", String.valueOf(aepSupported));
  }

  /**
   * A provider is kept from 3100 ms before its window starts until 100 ms after it ends. With a
   * window of 5000 to 8000 it counts as outside below 1900 or above 8100.
   */
  private boolean isOutsideRange(ProviderRenderingInfo providerRenderingInfo, long travelTime) {
    long playOffset = 3000;
    long visibleOffset = 100;
    return (travelTime < providerRenderingInfo.getStartMillis() - playOffset - visibleOffset || travelTime > providerRenderingInfo.getEndMillis() + visibleOffset);
  }

  /**
   * Starts a background texture load for a provider unless it already has a texture or a
   * prefetcher with the same key exists. The prefetcher gets the shared GL context fields, the
   * scale, the surface size and the prefetchers map. An OutOfMemoryError from thread creation is
   * only logged.
   */
  private void prefetchBitmap(ScriptData scriptData, BitmapProvider bitmapProvider) {
    BitmapProviderRenderingInfo providerRenderingInfo = scriptData.bitmapInfo.get(bitmapProvider);
    if (!providerRenderingInfo.hasTexture()) {
      String name = bitmapProvider.getKey();
      if (!prefetchers.containsKey(name)) {
        // Requires setGlContextFields to have been called first.
        Log.mustBeTrueWithMessage(glContextFields != null, "Can't prefetch bitmaps without ready glContext to share with");
        GlBitmapPrefetcher prefetcher = new GlBitmapPrefetcher(glContextFields, appContext, bitmapProvider, 
            getBitmapScale(scriptData, bitmapProvider), surfaceWidth, surfaceHeight, 
            providerRenderingInfo, prefetchers);
        try {
          new Thread(prefetcher).start();
        } catch (OutOfMemoryError e) {
          Log.logWarning(logTag, "OOM when trying to create a prefetcher thread.");
        }
      }
    }
  }

  /**
   * Starts loads for every bitmap, mask tile and video used in seconds secondFrom through secondTo
   * inclusive, stopping at the last bucket. initialPrefetchPending is cleared only after the
   * enable and surface-size checks pass, so the first-frame prefetch of seconds 0 and 1 is retried
   * until it can run.
   */
  private void prefetchRange(int secondFrom, int secondTo) {
    if (!prefetchEnabled || surfaceWidth == 0 || surfaceHeight == 0) {
      return;
    }

    ScriptData scriptData = this.scriptData;
    if (scriptData == null) {
      return;
    }
    scriptData.initialPrefetchPending = false;
    
    for (int second = secondFrom; second <= secondTo; second++) {
      if (second >= scriptData.objectsPerSecond.length) break;
      List<GlScriptObject> objectsPerSecond = scriptData.objectsPerSecond[second];

      for (GlScriptObject scriptObject : objectsPerSecond) {
        if (scriptObject instanceof GlScriptBitmapObject) {
          GlScriptBitmapObject glScriptBitmapObject = (GlScriptBitmapObject) scriptObject;
          BitmapProvider bitmapProvider = glScriptBitmapObject.getProvider();
          prefetchBitmap(scriptData, bitmapProvider);

          List<GlScriptObject.DynamicMaskInfo> dynamicMaskInfo = glScriptBitmapObject.getDynamicMasks();
          for (GlScriptObject.DynamicMaskInfo dynamicMaskInfo1: dynamicMaskInfo) {
            BitmapProvider maskBitmapProvider = dynamicMaskInfo1.getMask().getTiles();
            prefetchBitmap(scriptData, maskBitmapProvider);
          }
        } else if (scriptObject instanceof GlScriptVideoObject) {
          GlScriptVideoObject glScriptVideoObject = (GlScriptVideoObject)scriptObject;
          GlVideoProvider videoProvider = glScriptVideoObject.getProvider();
          VideoProviderRenderingInfo videoProviderInfo = scriptData.videoInfo.get(videoProvider);
          // Only videos with no renderer yet; prepareVideoRenderer also skips providers already
          // being loaded.
          if (videoProviderInfo.getRenderer() == null) {
            prepareVideoRenderer(scriptData, glScriptVideoObject, true);
          }
          List<GlScriptObject.DynamicMaskInfo> dynamicMaskInfo = glScriptVideoObject.getDynamicMasks();
          for (GlScriptObject.DynamicMaskInfo dynamicMaskInfo1: dynamicMaskInfo) {
            BitmapProvider maskBitmapProvider = dynamicMaskInfo1.getMask().getTiles();
            prefetchBitmap(scriptData, maskBitmapProvider);
          }
        }
      }
    }
  }

  /**
   * Shifts both spinners so they center in the visible part of the surface, converting the pixel
   * offset to GL units by dividing by the surface width and doubling. For a 1080x1920 surface with
   * visibleHeight 1200: 960 - 600 = 360 px, and 360 / 1080 * 2 is about 0.667.
   */
  private void updateSpinnerPosition() {
    if (surfaceHeight == 0) {
      return; // not initialized yet
    }

    int height = (visibleHeight == -1) ? surfaceHeight : visibleHeight;
    float yTransform = (float) (surfaceHeight / 2 - height / 2);
    yTransform = yTransform / surfaceWidth * 2;

    if (spinnerObjectFirst != null) {
      spinnerObjectFirst.setPosition(0, yTransform);
    }
    if (spinnerObjectSecond != null) {
      spinnerObjectSecond.setPosition(0, yTransform);
    }
  }

  /**
   * Draws one active object at travelTime. Bitmaps and videos first get their current mask through
   * applyDynamicMask, and videos are skipped while their renderer is not built. Clip-rect objects
   * draw nothing and only set the scissor box for the objects drawn after them.
   */
  private void drawObject(int travelTime, ScriptData scriptData, boolean paused, GlScriptObject scriptObject) {
    if (scriptObject instanceof GlScriptBitmapObject) {
      GlScriptBitmapObject glScriptBitmapObject = (GlScriptBitmapObject) scriptObject;
      BitmapProviderRenderingInfo bitmapProviderRenderingInfo = scriptData.bitmapInfo
          .get(glScriptBitmapObject.getProvider());
      ObjectRenderingInfo objectRenderingInfo = scriptData.objectInfo.get(glScriptBitmapObject);
      float bitmapScale = getBitmapScale(scriptData, glScriptBitmapObject.getProvider());

      BitmapProviderRenderingInfo maskRenderingInfo = applyDynamicMask(travelTime,
          scriptData, glScriptBitmapObject, objectRenderingInfo);

      bitmapRenderer.draw(glScriptBitmapObject,
          bitmapProviderRenderingInfo, maskRenderingInfo,
          objectRenderingInfo, travelTime, bitmapScale);
      // Keeps the first non-null failure reason of the frame. While the reason is still null, each
      // drawn object overwrites fileType, so with no failure fileType names the last bitmap or
      // video drawn.
      if (loadFailureReason == null) {
        loadFailureReason = glScriptBitmapObject.getProvider().getLoadFailureReason();
        fileType = FileType.PHOTO;
      }
      // Records the provider as drawn, so ActiveBitmaps.evictUnused can release it once a second
      // no longer lists it.
      scriptData.activeBitmaps.addBitmap(appContext, glScriptBitmapObject);
    } else if (scriptObject instanceof GlScriptVideoObject) {
      GlScriptVideoObject glScriptVideoObject = (GlScriptVideoObject) scriptObject;
      ObjectRenderingInfo objectRenderingInfo = scriptData.objectInfo.get(glScriptVideoObject);
      VideoProviderRenderingInfo videoProviderInfo = scriptData.videoInfo.get(glScriptVideoObject
          .getProvider());

      GlMoviePlayerVideoRenderer renderer = videoProviderInfo.getRenderer();
      if (renderer != null) {
        applyDynamicMask(travelTime, scriptData, glScriptVideoObject,
            objectRenderingInfo);
        renderer.setSurfaceSize(surfaceWidth, surfaceHeight);
        // paused holds isPaused(), which is true while the movie time is frozen; a video also
        // holds still inside its trim ranges.
        renderer.setPlaying(!(paused || glScriptVideoObject.isTrimmedAt(travelTime)));
        renderer.draw(glScriptVideoObject, objectRenderingInfo, travelTime);
        if (loadFailureReason == null) {
          loadFailureReason = renderer.getLoadFailureReason();
          fileType = FileType.VIDEO;
        }
      }
    } else if (scriptObject instanceof GlScriptClipRectObject) {
      GlScriptClipRectObject glScriptBitmapObject = (GlScriptClipRectObject) scriptObject;
      glScriptBitmapObject.applyScissor(surfaceWidth, surfaceHeight, travelTime);
    }
  }

  /**
   * Ensures a renderer exists or is being built for the object's provider. With prefetch true, a
   * GlVideoPrefetcher thread builds it on the shared GL context; otherwise it is built here on the
   * calling thread. A file that fails to open gives a placeholder renderer reporting
   * FILE_NOT_FOUND, and memory exhaustion gives one reporting OUT_OF_MEMORY.
   */
  private void prepareVideoRenderer(ScriptData scriptData, GlScriptVideoObject glScriptVideoObject, boolean prefetch) {
    GlVideoProvider videoProvider = glScriptVideoObject.getProvider();
    if (videoProvider == null) {
      return;
    }
    VideoProviderRenderingInfo providerRenderingInfo = scriptData.videoInfo.get(videoProvider);

    if (providerRenderingInfo.getRenderer() != null) {
      return; //already got it
    }

    // The compare-and-set lets one caller through until reset(), so a prefetch thread and the
    // render thread never both build a renderer for one provider.
    if (!providerRenderingInfo.startLoading()) {
      return; //it's being done now
    }

    if (prefetch) {
      GlVideoPrefetcher prefetcher = 
          new GlVideoPrefetcher(glContextFields, videoProvider, surfaceWidth, surfaceHeight, clock, programsByTextureTarget, providerRenderingInfo);
      new Thread(prefetcher).start();
    } else {
      try {
        providerRenderingInfo.setRenderer(new GlMoviePlayerVideoRenderer(clock, videoProvider, programsByTextureTarget, surfaceWidth, surfaceHeight));
        new StringBuilder().append("Had to initialize video renderer in runtime as it wasn't prefetched for: ")
            .append(videoProvider.getPath()).append(":").append(videoProvider.getStartOffsetMs());
      } catch (IOException e) {
        HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Couldn't load user video. Assuming the user deleted it. " + e.getMessage() + " " + videoProvider.getPath()));
        providerRenderingInfo.setRenderer(new GlMoviePlayerVideoRendererMissingVideo(MediaLoadFailureReason.FILE_NOT_FOUND));
      } catch (OutOfMemoryError e) {
        HandledExceptionLoggerFactory.getLogger().logException(e);
        providerRenderingInfo.setRenderer(new GlMoviePlayerVideoRendererMissingVideo(MediaLoadFailureReason.OUT_OF_MEMORY));
      }
    }
  }

  /**
   * Finds the largest scale a provider is drawn at, passes it on to the prefetcher and bitmap
   * renderer, and caches it by key. A direct use gives maxScaleX divided by the clip-rect width,
   * so maxScaleX 0.5 with a clip width of 0.25 gives 2.0. Use only as a mask tile gives 1, and a
   * provider found nowhere caches 0.
   */
  private float getBitmapScale(ScriptData scriptData, BitmapProvider bitmapProvider) {
    float scale = 0;
    String key = bitmapProvider.getKey();
    // Any cached value, 0 included, is returned without scanning again.
    if (bitmapScales.get(key) != null) {
      return bitmapScales.get(key);
    }

    List<GlScriptBitmapObject> bitmapObjects = scriptData.bitmapObjects;
    for (GlScriptBitmapObject glScriptBitmapObject : bitmapObjects) {
      if (glScriptBitmapObject.getProvider() == bitmapProvider) {
        RectF r = glScriptBitmapObject.getClipRect();
        float c = r == null ? 1 : 1.0f / r.width();
        scale = Math.max(scale, glScriptBitmapObject.getMaxScaleX() * c);
      } else {
        List<GlScriptObject.DynamicMaskInfo> dynamicMaskInfo =  glScriptBitmapObject.getDynamicMasks();
        for (GlScriptObject.DynamicMaskInfo dynamicMaskInfo1 : dynamicMaskInfo) {
          if (dynamicMaskInfo1.getMask().getTiles() == bitmapProvider) {
            scale = Math.max(scale, 1);
          }
        }
      }
    }
    // Video masks are searched only when no bitmap object gave a scale, and both loops stop at the
    // first match.
    if (scale == 0) {
      List<GlScriptVideoObject> videoObjects = scriptData.videoObjects;
      for (int i=0; i< videoObjects.size() && scale == 0; i++) {
        List<GlScriptObject.DynamicMaskInfo> dynamicMaskInfo =  videoObjects.get(i).getDynamicMasks();
        for (int j=0; j< dynamicMaskInfo.size() && scale == 0; j++) {
          if (dynamicMaskInfo.get(j).getMask().getTiles() == bitmapProvider) {
            scale = 1;
          }
        }
      }
    }
    bitmapScales.put(key, scale);

    return scale;
  }

  /**
   * Reads the field once so a concurrent setFrameInvalidator(null) cannot clear it between the
   * check and the call.
   */
  private void invalidateFrame() {
    FrameInvalidator frameInvalidator = this.frameInvalidator;
    if (frameInvalidator != null) {
      frameInvalidator.invalidateFrame();
    }
  }

  /**
   * Pauses the renderer of each video provider with no object active at travelTime. The renderer
   * is kept; releaseUnusedProviders frees it only once the time leaves the provider's wider
   * window.
   */
  private void releaseUnusedVideos(int travelTime, ScriptData scriptData) {
    for (GlVideoProvider videoProvider: scriptData.videoProviders) {
      boolean inUse = false;
      for (GlScriptObject g : scriptData.videoObjectsByProvider.get(videoProvider)) {
        if (g.isActiveAt(travelTime)) {
          inUse = true;
          break;
        }
      }

      if (!inUse) {
        VideoProviderRenderingInfo videoProviderInfo = scriptData.videoInfo.get(videoProvider);
        GlMoviePlayerVideoRenderer renderer = videoProviderInfo.getRenderer();
        if (renderer != null && renderer.isPlaying()) {
          renderer.pause();
        }
      }
    }
  }

  /**
   * Positions each video renderer for movie time targetMillis. For a provider in use at that time,
   * the trimmed time of its objects up to the target is summed in list order, scaled by the speed
   * factor and offset by the provider's start. A provider whose first object starts later is
   * rewound to its start offset, and one whose objects have all ended is left alone.
   */
  private void seekVideos(int targetMillis) {
    ScriptData scriptData = this.scriptData;
    if (scriptData == null) {
      return;
    }

    for (GlVideoProvider videoProvider: scriptData.videoProviders) {
      List<GlScriptVideoObject> videoObjectsUsingProvider = scriptData.videoObjectsByProvider.get(videoProvider);

      // Every provider in videoProviders has at least one object, since registerVideoObject adds
      // both together.
      int firstMillis = videoObjectsUsingProvider.get(0).getStartFrame();
      int lastMillis = 0;

      for (GlScriptObject glScriptObject : videoObjectsUsingProvider) {
        lastMillis = Math.max(lastMillis, glScriptObject.getEndFrame());
        firstMillis = Math.min(firstMillis, glScriptObject.getStartFrame());
      }

      // Example: objects at 0-4000 and 6000-10000, target 7000. The first ends before the target
      // and adds its trimmed time over 0-4000, moving firstMillis to 4000. The second contains the
      // target and adds its trimmed time over 6000-7000; with those as 4000 and 1000, speed factor
      // 1 and start offset 2000, the renderer seeks to 7000.
      if (firstMillis <= targetMillis && lastMillis > targetMillis) {
        int durationMs = 0;
        for (GlScriptVideoObject glScriptObject : videoObjectsUsingProvider) {
          if (glScriptObject.getEndFrame() < targetMillis) {
            if (glScriptObject.getEndFrame() > firstMillis) {
              durationMs += glScriptObject.getTrimmedDuration(
                  Math.max(firstMillis, glScriptObject.getStartFrame()), glScriptObject.getEndFrame());
              // Moving firstMillis to this end keeps an overlapping next object from counting the
              // same span twice.
              firstMillis = glScriptObject.getEndFrame();
            }
          } else {
            if (glScriptObject.getStartFrame() <= targetMillis) {
              durationMs += glScriptObject.getTrimmedDuration(
                  Math.max(firstMillis, glScriptObject.getStartFrame()), targetMillis);
            }
            break;
          }
        }

        int globalTimeUs = (int) (durationMs * videoProvider.getSpeedFactor() + videoProvider.getStartOffsetMs());
        // Built synchronously unless a prefetch already holds the loading flag; then the renderer
        // may still be null and the seek for this provider is skipped.
        prepareVideoRenderer(scriptData, videoObjectsUsingProvider.get(0), false);
        GlMoviePlayerVideoRenderer renderer = scriptData.videoInfo.get(videoProvider).getRenderer();
        if (renderer!= null) {
          renderer.seekTo(globalTimeUs);
        }
      } else if (firstMillis > targetMillis) {
        GlMoviePlayerVideoRenderer renderer = scriptData.videoInfo.get(videoProvider).getRenderer();
        if (renderer != null) {
          renderer.seekTo(videoProvider.getStartOffsetMs());
        }
      }
    }
  }

  /**
   * Returns the texture state of the mask active on target at travelTime, or null if there is
   * none. The mask id is cleared first so an object whose mask has ended stops using it. A mask
   * tile not yet loaded is loaded synchronously here, and the mask is advanced to the time since
   * it started; the id is set only if a texture now exists.
   */
  private BitmapProviderRenderingInfo applyDynamicMask(int travelTime,
      ScriptData scriptData, GlScriptObject target,
      ObjectRenderingInfo objectRenderingInfo) {
    BitmapProviderRenderingInfo maskProviderInfo = null;
    objectRenderingInfo.setMaskTextureId(0);
    GlScriptObject.DynamicMaskInfo maskInfo = target.getDynamicMaskAt(travelTime);
    if (maskInfo != null) {
      DynamicMask.DynamicMaskRenderingInfo maskRenderingInfo = 
          maskInfo.getMask().createRenderingInfo();
      BitmapProvider maskProvider = maskRenderingInfo.getProvider();
      BitmapProviderRenderingInfo bitmapProviderRenderingInfo = 
          scriptData.bitmapInfo.get(maskProvider);

      if (!bitmapProviderRenderingInfo.hasTexture()) {
        GlMoviePlayerBitmapRenderer.loadTexture(appContext, bitmapProviderRenderingInfo,
            target.getDynamicMaskAt(travelTime).getMask().getTiles(), surfaceWidth, surfaceHeight);
      }

      maskInfo
      .getMask()
      .updateRenderingInfo(maskRenderingInfo, travelTime - maskInfo.getStartFrame());

      if (bitmapProviderRenderingInfo.hasTexture()) {
        objectRenderingInfo.setMaskTextureId(bitmapProviderRenderingInfo.getTextureId());
      }
      maskProviderInfo = bitmapProviderRenderingInfo;
    }
    return maskProviderInfo;
  }

  /**
   * Frees media whose window, as widened by isOutsideRange, no longer covers travelTime. Video
   * renderers are released and their info reset so they can be prepared again, and bitmap
   * providers are released along with their textures.
   */
  private void releaseUnusedProviders(ScriptData scriptData, long travelTime) {

    Set<Map.Entry<GlVideoProvider, VideoProviderRenderingInfo>> videoEntrySet = scriptData.videoInfo
        .entrySet();
    for (Map.Entry<GlVideoProvider, VideoProviderRenderingInfo> entry : videoEntrySet) {
      VideoProviderRenderingInfo providerRenderingInfo = entry.getValue();
      GlMoviePlayerVideoRenderer renderer = providerRenderingInfo.getRenderer();
      if (renderer == null) {
        continue; //not yet initialized
      }

      if (isOutsideRange(providerRenderingInfo, travelTime)) {
        renderer.release(true, false);
        providerRenderingInfo.reset();
        new StringBuilder().append(travelTime).append(": released ").append(entry.getKey().getPath())
            .append(" (times: ").append(providerRenderingInfo.getStartMillis()).append(" - ")
            .append(providerRenderingInfo.getEndMillis()).append("/").append(travelTime).append(")");
      }
    }

    Set<Map.Entry<BitmapProvider, BitmapProviderRenderingInfo>> bitmapEntrySet = scriptData.bitmapInfo
        .entrySet();
    for (Map.Entry<BitmapProvider, BitmapProviderRenderingInfo> entry : bitmapEntrySet) {
      BitmapProviderRenderingInfo providerRenderingInfo = entry.getValue();
      if (!providerRenderingInfo.hasTexture()) {
        continue; //not yet initialized
      }

      if (isOutsideRange(providerRenderingInfo, travelTime)) {
        BitmapProvider bitmapProvider = entry.getKey();
        bitmapProvider.release(appContext);
        bitmapRenderer.releaseTexture(providerRenderingInfo);
        new StringBuilder().append(travelTime).append(": released ").append(bitmapProvider.getKey())
            .append(" (times: ").append(providerRenderingInfo.getStartMillis()).append(" - ")
            .append(providerRenderingInfo.getEndMillis()).append("/").append(travelTime).append(")");
      }
    }
  }

  /**
   * Drains the queue of replaced scripts. Bitmap providers are always released, but textures only
   * when releaseRenderer is true, which onDrawFrame passes since it runs with the GL context
   * current. Both flags go to each video renderer's release, and the maps are cleared so the
   * queued script holds no media afterwards.
   */
  private void releasePendingScripts(boolean releaseRenderer, boolean releaseDecoder) {

    while (pendingScriptData.size() > 0) {
      ScriptData pendingScript = pendingScriptData.remove(0);
      Set<BitmapProvider> bitmapProviders = pendingScript.bitmapInfo.keySet();
      for (BitmapProvider bitmapProvider : bitmapProviders) {
        bitmapProvider.release(appContext);
        if (releaseRenderer) {
          BitmapProviderRenderingInfo info = pendingScript.bitmapInfo.get(bitmapProvider);
          if (info != null) {
            bitmapRenderer.releaseTexture(info);
          }
        }
      }
      pendingScript.bitmapInfo.clear();

      for (GlVideoProvider videoProvider : pendingScript.videoProviders) {
        GlMoviePlayerVideoRenderer renderer = 
            pendingScript.videoInfo.get(videoProvider).getRenderer();
        if (renderer != null) {
          renderer.release(releaseRenderer, releaseDecoder);
        }
      }
      pendingScript.videoProviders.clear();
      pendingScript.videoInfo.clear();
    }
  }

  /**
   * Pass -1 to center the spinner on the whole surface again.
   */
  public void setVisibleHeight(int height) {
    this.visibleHeight = height;
    updateSpinnerPosition();
  }

  /**
   * Restarts the clock from the frozen time by moving the start so that now minus start equals it,
   * then clears sync. Example: start 1000 and sync 6000 freeze time at 5000; resuming at clock
   * 20000 sets the start to 15000, so the next frame is again at 5000. Does nothing when already
   * running or without a script.
   */
  public void resume() {
    if (scriptData == null) {
      return;
    }
    long[] times = new long[2];
    playTimes.get(times);
    long prevPlayTime = times[0];
    long prevSystemTime = times[1];
    if (prevSystemTime == 0) {
      return;
    }

    long playTime = prevSystemTime - prevPlayTime;
    playTimes.set(clock.getCurrentTimeMillis() - playTime, 0);
    
    invalidateFrame();
  }

  /**
   * Blocks the calling thread until every video object active at frameMs has a renderer with a
   * ready frame, polling every 10 ms and calling updateFrame on renderers not ready yet. Missing
   * renderers are built synchronously first. Returns early when cancellation is requested; frameMs
   * must fall inside the script's seconds because it indexes the buckets.
   */
  public void waitForVideoFrames(int frameMs, CancelRequestor cancelRequestor) {
    ScriptData scriptData = this.scriptData;
    if (scriptData == null) {
      return;
    }

    int second = frameMs / 1000;
    List<GlScriptObject> objectsPerSecond = scriptData.objectsPerSecond[second];

    List<VideoProviderRenderingInfo> providerInfos = new ArrayList<VideoProviderRenderingInfo>();
    for (GlScriptObject scriptObject : objectsPerSecond) {
      if (scriptObject.isActiveAt(frameMs)) {
        if (scriptObject instanceof GlScriptVideoObject) {
          GlScriptVideoObject glVideoObject = (GlScriptVideoObject)scriptObject;
          prepareVideoRenderer(scriptData, glVideoObject, false);
          providerInfos.add(scriptData.videoInfo.get(glVideoObject.getProvider()));
        }
      }
    }

    boolean ready = false;
    while (!ready && !cancelRequestor.isCancelRequested()){
      ready = true;
      for (VideoProviderRenderingInfo providerInfo : providerInfos) {
        GlMoviePlayerVideoRenderer renderer = providerInfo.getRenderer();
        // A null renderer is being built by whoever won startLoading, so the loop keeps waiting.
        if (renderer == null) {
          ready = false;
        } else {
          if (!renderer.isFrameReady()) {
            renderer.updateFrame();
            ready = false;
          }
        }
      }
      if (!ready){
        SystemUtil.sleep(10);
      }
    }
  }

  /**
   * Freezes time at 0 and queues the current script for release without touching GL state.
   */
  public void release() {
    if (scriptData == null) {
      return;
    }
    
    long currentTimeMillis = clock.getCurrentTimeMillis();
    playTimes.set(currentTimeMillis, currentTimeMillis);

    if (scriptData != null) {
      ScriptData scriptData2 = scriptData;
      scriptData = null;
      pendingScriptData.add(scriptData2);
    }
    releasePendingScripts(false, false);
  }
  
  /**
   * While paused this is the frozen time, which shows a seekTo at once. While running it is the
   * last drawn frame's clamped time, so it lags the clock by up to one frame.
   */
  int getCurrentFrameTime() {
    if (scriptData == null) {
      return 0;
    }

    playTimes.get(scratchPlayTimes);
    long prevPlayTime = scratchPlayTimes[0];
    long prevSystemTime = scratchPlayTimes[1];
    
    if (isPaused()) {
      return (int)(prevSystemTime - prevPlayTime);
    } else {
      return lastFrameMillis;
    }
  }
  
  /**
   * Example: frame time 2500 in a 10000 ms script gives 0.25; the cast makes the division floating
   * point.
   */
  float getProgress() {
    ScriptData scriptData = this.scriptData;
    if (scriptData == null) {
      return 0;
    }
    
    return (float)getCurrentFrameTime() / scriptData.durationMillis;
  }

  public FileType getFileType() {
    return fileType;
  }

  public MediaLoadFailureReason getLoadFailureReason() {
    return loadFailureReason;
  }

  boolean hasScript() {
    return scriptData != null;
  }

  /**
   * True while the sync time is nonzero. In that state the frame time is frozen at sync minus
   * start. False (sync 0) means onDrawFrame takes the frame time from the clock and keeps
   * invalidating. seekTo() only acts when this is true, and pause() only acts when it is false.
   */
  public boolean isPaused() {
    return playTimes.getPlaySyncTime() != 0;
  }

  /**
   * Running counts as ready. While paused, the player is ready unless the last frame found media
   * still loading, which is when the spinner is drawn.
   */
  public boolean isReady() {
    if (!isPaused()) {
      return true;
    }

    ScriptData scriptData = this.scriptData;
    if (scriptData == null) {
      return true; //no current script to complain about
    }
    return !waitingForMedia;
  }

  /**
   * Stops all video renderers and freezes time at the current clock value; the forced frame then
   * draws at that time. Calling it while already paused does nothing, so the first freeze time is
   * kept.
   */
  void pause() {
    if (!isPaused()) {
      ScriptData scriptData = this.scriptData;
      if (scriptData != null) {
        for (VideoProviderRenderingInfo videoProviderRenderingInfo : scriptData.videoInfo.values()) {
          GlMoviePlayerVideoRenderer renderer = videoProviderRenderingInfo.getRenderer();
          if (renderer != null) {
            renderer.pause();
          }
        }
      }
      playTimes.setPlaySyncTime(clock.getCurrentTimeMillis());
      invalidateFrame();
    }
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // After an error has been caught, every later frame returns here, so the error is reported
    // only on the frame it occurred.
    if (glError != null) {
      return;
    }

    // Frees replaced scripts here, with the GL context current, before the current script draws.
    releasePendingScripts(true, true);

    // Cleared each frame and refilled by drawObject, so they describe only the latest frame.
    loadFailureReason = null;
    this.fileType = null;

    OpenGLUtil.clearGlError();

    playTimes.get(currentPlayTimes);
    long playStartTimeMs = currentPlayTimes[0];
    long playSyncTimeMs = currentPlayTimes[1];
    // -1, 0 or 1 by the sign of the sync time; 0 means the time runs with the clock
    int playState = playSyncTimeMs < 0 ? -1 
        : (playSyncTimeMs == 0 ? 0 : 1); 

    // Movie time from the clock while running, from the frozen sync time otherwise, before
    // clamping and time-master correction.
    int nominalMs = (int) ((playState == 0 ? 
        clock.getCurrentTimeMillis() : playSyncTimeMs) - playStartTimeMs);

    int travelTime = nominalMs;
    
    ScriptData scriptData = this.scriptData;
    if (scriptData != null) {
      if (seekPending) {
        seekPending = false;
        // Seeks against the unclamped nominal time, before renderers are prepared or updated for
        // this frame.
        seekVideos(travelTime);
      }

      // Builds renderers synchronously for every video active now that does not have one yet.
      for (GlScriptVideoObject g : scriptData.videoObjects) {
        if (g.isActiveAt(travelTime)) {
          prepareVideoRenderer(scriptData, g, false);
        }
      }

      boolean hasNewFrames = false;
      
      // updateFrame is called on every built renderer, active or not; any true result requests
      // another frame.
      for (VideoProviderRenderingInfo videoProviderRenderingInfo: scriptData.videoInfo.values()) {
        GlMoviePlayerVideoRenderer renderer = videoProviderRenderingInfo.getRenderer();
        if (renderer != null) {
          hasNewFrames |= renderer.updateFrame();
        }
      }

      if (hasNewFrames) {
        invalidateFrame();
      }

      // A time-master video overrides the movie time with its own playback position: position
      // minus the provider's start offset plus the object's start frame. Example: position 7300,
      // offset 2000 and start frame 1000 give 6300. Only the first active master that differs is
      // applied.
      boolean rePlay = false;
      for (GlScriptVideoObject g : scriptData.videoObjects) {
        if (g.isActiveAt(travelTime) && g.getProvider().isTimeMaster()) {
          GlMoviePlayerVideoRenderer renderer = scriptData.videoInfo.get(g.getProvider()).getRenderer();
          if (renderer != null) {
            int tTime = (int) (renderer.getCurrentPositionMillis() - g.getProvider().getStartOffsetMs() + g.getStartFrame());
            if (tTime != travelTime) {
              travelTime = tTime;
              rePlay = true;
              break;
            }
          }
        }
      }

      // The corrected time may activate other videos, so their renderers are prepared for it too.
      if (rePlay) {
        for (GlScriptVideoObject g : scriptData.videoObjects) {
          if (g.isActiveAt(travelTime)) {
            prepareVideoRenderer(scriptData, g, false);
          }
        }
      }
    }

    // With clip rects the scissor test stays on but is reset to the whole surface, so glClear
    // clears everything; clip-rect objects narrow it later in the frame.
    if (scriptData != null && scriptData.hasClipRect) {
      GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
      GLES20.glScissor(0, 0, surfaceWidth, surfaceHeight);
    } else {
      GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }
    
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
        | GLES20.GL_DEPTH_BUFFER_BIT);
    OpenGLUtil.checkGlError("glClear");
    
    // Last valid millisecond: 9999 for a 10000 ms script, 0 with no script.
    int maxMs = scriptData == null ? 0 : scriptData.durationMillis - 1;
    try {
      if (scriptData != null) {

        if (scriptData.initialPrefetchPending) {
          prefetchRange(0, 1);
        }

        // Clamping keeps second inside the buckets: 10400 in a 10000 ms script becomes 9999,
        // second 9.
        travelTime = Range2F.clampInt(travelTime, 0, maxMs);
        int second = travelTime / 1000;
        
        // Releases bitmaps drawn earlier that this second's set no longer lists; does nothing
        // unless the second changed.
        scriptData.activeBitmaps.evictUnused(scriptData, appContext, second);

        // On entering a new second the next two are prefetched; at second 4 that is seconds 5 and
        // 6.
        if (currentSecond != second) {
          prefetchRange(second + 1, second + 2);
          currentSecond = second;
        }

        boolean paused = isPaused();

        // Iterates over a copy of the keys, since the map is shared with prefetcher threads, and
        // re-reads each entry, which may already be gone.
        boolean prefetcherFinished = prefetchers.isEmpty();
        if (!prefetcherFinished) {
          List<String> prefetchers2 = new ArrayList<String>(prefetchers.keySet());
          for (String name : prefetchers2) {
            GlBitmapPrefetcher prefetcher = prefetchers.get(name);
            if (prefetcher != null) {
              Long s = prefetcher.getStartTime();
              // A prefetcher running for over 10 seconds of wall-clock time is thrown; the catch
              // below stores it as glError, which stops rendering.
              if (s != null && System.currentTimeMillis() - s > 10000) {
                throw new RuntimeException("Waiting over 10 seconds for [" + prefetcher + "], user is probably seeing an infinite progress bar");
              }
            }
          }
          prefetcherFinished = prefetchers.isEmpty();
        }
        boolean allReady = prefetcherFinished;

        // Being ready also needs every active video object to have a renderer with a frame ready;
        // once that fails, the loops skip the rest.
        for (GlVideoProvider videoProvider : scriptData.videoProviders) {
          List<GlScriptVideoObject> videoObjectsUsingProvider = scriptData.videoObjectsByProvider.get(videoProvider);
          for (GlScriptVideoObject glVideoObject: videoObjectsUsingProvider) {
            if (!allReady) {
              break;
            }
            if (glVideoObject.isActiveAt(travelTime)) {
              GlMoviePlayerVideoRenderer renderer = scriptData.videoInfo.get(videoProvider).getRenderer();
              if (renderer == null || !renderer.isFrameReady()) {
                allReady = false;
                break;
              }
            }
          }
        }

        waitingForMedia = !allReady;

        List<GlScriptObject> objectsPerSecond;
        // With no buckets, forcing allReady false and paused true makes the spinner branch run.
        // This means the null list is never iterated.
        if (scriptData.objectsPerSecond != null && scriptData.objectsPerSecond.length > 0) {
          objectsPerSecond = scriptData.objectsPerSecond[second];
        } else {
          HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("No objects to play, probably empty movie"));
          objectsPerSecond = null;
          allReady = false;
          paused = true;
        }
        // The spinner replaces the movie only while paused; a running movie draws whatever is
        // loaded. Within 1000 ms of startTimeMillis the first spinner is drawn and after that the
        // second, each looping its 1000 ms animation: at 2350 ms the second spinner draws at 350.
        if (!allReady && paused) {
          int ms = (int)(clock.getCurrentTimeMillis() - startTimeMillis);
          int spinnerTime = ms % 1000;
          if (ms < 1000) {
            bitmapRenderer.draw(spinnerObjectFirst, placeholderBitmapInfo, null, placeholderObjectInfo, spinnerTime, 1.0f);
          } else {
            bitmapRenderer.draw(spinnerObjectSecond, placeholderBitmapInfo, null, placeholderObjectInfo, spinnerTime, 1.0f);
          }
          invalidateFrame();
        } else {
          // Only the current second's bucket is scanned; isActiveAt drops objects that share the
          // second but are not showing at this millisecond.
          for (GlScriptObject glScriptObject: objectsPerSecond) {
            if (glScriptObject.isActiveAt(travelTime)) {
              drawObject(travelTime, scriptData, paused, glScriptObject);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception while drawing, including the prefetch timeout, is kept and reported below.
      glError = e;
    }

    if (scriptData != null) {
      // Runs even after an error, so videos no longer in use are paused.
      releaseUnusedVideos(travelTime, scriptData);
    }

    // Blocks until all GL commands of the frame have completed.
    GLES20.glFinish();

    if (glError == null) {
      if (scriptData != null) {
        // This must be evaluated before lastFrameMillis is overwritten. It fires only on a
        // clock-driven frame that reaches maxMs when the previous frame had not passed it. After
        // pause() the time is frozen, so it cannot fire again. For example, with maxMs 9999 and a
        // previous frame of 9980, a frame clamped to 9999 completes playback.
        boolean playComplete = playState == 0 && travelTime >= maxMs && lastFrameMillis <= maxMs;
        lastFrameMillis = travelTime;

        GlMoviePlayer.OnDrawFrameListener listener = onDrawFrameListener;
        if (listener != null) {
          listener.onDrawFrame();
        }

        if (playComplete) {
          // Stops the renderers and freezes time, and set then pins the frozen time at exactly
          // maxMs: at clock 50000 with maxMs 9999 the start becomes 40001.
          pause();

          long ms = clock.getCurrentTimeMillis();
          playTimes.set(ms - maxMs, ms);

          GlMoviePlayer.OnPlayEndListener playEndListener = onPlayEndListener;
          if (playEndListener != null) {
            playEndListener.onPlayEnd();
          }
        }
      }

      // While running, each frame requests the next; when paused, frames come only from calls such
      // as seekTo, pause, resume or a new video frame.
      if (!isPaused()) {
        invalidateFrame();
      }

      if (scriptData != null) {
        // Out-of-window media is released only after a frame drawn without error.
        releaseUnusedProviders(scriptData, travelTime);
      }
    } else {
      // Reached only on the frame where glError was first set, because later frames return at the
      // top.
      HandledExceptionLoggerFactory.getLogger().logException(glError);
      GlMoviePlayer.OnGlErrorListener errorListener = onGlErrorListener;
      if (errorListener != null) {
        errorListener.onGlError(glError);
      }
    }
  }

  /**
   * Sizes the viewport and the bitmap renderer; prefetching stays off until this has supplied a
   * nonzero size.
   */
  @Override
  public void onSurfaceChanged(GL10 gl10, int width, int height) {
    this.surfaceWidth = width;
    this.surfaceHeight = height;
    updateSpinnerPosition();

    GLES20.glViewport(0, 0, width, height);
    bitmapRenderer.setSurfaceSize(width, height);
  }

  /**
   * Turns on blending with no depth test and sets a black clear color, then builds the spinner: a
   * 400x400 ring with stroke 28 and radius 180 whose sweep gradient runs from white to black. Both
   * spinner objects share that provider, are scaled to 0.25 and turn a full circle over their 1000
   * ms span. The first also animates its alpha.
   */
  @Override
  public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glDisable(GLES20.GL_DITHER);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    OpenGLUtil.checkGlError("glClearColor");

    bitmapRenderer.init();

    Bitmap spinnerBitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(spinnerBitmap);
    Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    circlePaint.setStrokeWidth(spinnerBitmap.getWidth() * 0.07f);
    circlePaint.setStyle(Paint.Style.STROKE);

    SweepGradient shader = new SweepGradient(spinnerBitmap.getWidth() / 2,
        spinnerBitmap.getHeight() / 2, new int[] { 0xFFFFFFFF, 0xFF000000 },
        null);
    circlePaint.setShader(shader);
    float rad = 0.45f * spinnerBitmap.getWidth();
    canvas.drawCircle(spinnerBitmap.getWidth() / 2, spinnerBitmap.getHeight() / 2,
        rad, circlePaint);

    MemoryBitmapProvider provider = new MemoryBitmapProvider(spinnerBitmap);

    spinnerObjectSecond = GlScriptBitmapObject.create(provider, 0, 1000);
    spinnerObjectSecond.setScaleX(0.25f);

    spinnerObjectSecond.setRotationZRange(360, 0);

    spinnerObjectFirst = GlScriptBitmapObject.create(provider, 0, 1000);
    spinnerObjectFirst.setScaleX(0.25f);

    spinnerObjectFirst.setRotationZRange(360, 0);
    spinnerObjectFirst.setAlphaRange(0, 1.0f);
    spinnerObjectFirst.addAlphaKeyframe(600, 0);

  }

  /**
   * Moves the frozen time to percent of the duration, and is ignored while running or without a
   * script. Example: 0.5 of 10000 ms seeks to 5000, and 1.0 is clamped to 9999. The video seek
   * waits for the next frame, and the spinner animation restarts.
   */
  public void seekTo(float percent) {
    ScriptData scriptData = this.scriptData;
    if (scriptData == null) {
      return;
    }
    if (!isPaused()) {
      return;
    }

    int totalDurationMs = scriptData.durationMillis;
    int seekTimeMs = (int)(percent * totalDurationMs);

    seekTimeMs = Range2F.clampInt(seekTimeMs, 0, totalDurationMs - 1);

    playTimes.seek(seekTimeMs);
    
    lastFrameMillis = 0;
    startTimeMillis = clock.getCurrentTimeMillis();
    seekPending = true;

    invalidateFrame();
  }

  public void setFrameInvalidator(FrameInvalidator frameInvalidator) {
    this.frameInvalidator = frameInvalidator;
  }

  /**
   * Must be set before any prefetch starts: prefetchBitmap asserts it, and video prefetchers
   * receive it as given.
   */
  public void setGlContextFields(GlContextFields glContextFields) {
    this.glContextFields = glContextFields;
  }

  public void setOnDrawFrameListener(
      OnDrawFrameListener onDrawFrameListener) {
    this.onDrawFrameListener = onDrawFrameListener;
  }

  public void setOnGlErrorListener(OnGlErrorListener onGlErrorListener) {
    this.onGlErrorListener = onGlErrorListener;
  }

  public void setOnPlayEndListener(OnPlayEndListener onPlayEndListener) {
    this.onPlayEndListener = onPlayEndListener;
  }

  /**
   * Queues the old script for release by the next frame and builds the new one on the calling
   * thread; null leaves no script. Time is reset, paused at 0. The spinner restarts, media is
   * marked as waiting, and any pending seek is dropped.
   */
  public void setScript(GlAnimatedMovieScript glAnimatedMovieScript) {
    ScriptData oldScriptData = scriptData;
    if (oldScriptData != null) {
      scriptData = null;
      pendingScriptData.add(oldScriptData);
    }
    
    long ms = clock.getCurrentTimeMillis();
    scriptData = glAnimatedMovieScript != null ? new ScriptData(glAnimatedMovieScript) : null;
    playTimes.set(ms, ms);
    currentSecond = 0;
    startTimeMillis = ms;
    waitingForMedia = true;
    seekPending = false;

    invalidateFrame();
  }


  /**
   * Tracks which bitmap providers have been drawn and, for each second, which provider keys must
   * stay loaded, so textures not needed in the current second can be deleted.
   */
  class ActiveBitmaps {
    public Map<String, BitmapProvider> providersByName = new HashMap<String, BitmapProvider>();
    public int lastSecond = -1;

    /**
     * Scratch buffer for one batched glDeleteTextures call, holding up to 256 ids.
     */
    private int[] textureIds = new int[256];

    public Set<String>[] bitmapNamesPerSecond;

    /**
     * Each bitmap object's provider key is listed from 5 seconds before its first second through
     * its last, wider than the two seconds prefetchRange loads ahead. Example: an object at
     * 7000-9000 covers seconds 7 and 8 and is listed in seconds 2 to 8. Seconds past the duration
     * are skipped, and mask tiles and videos are not listed.
     */
    public ActiveBitmaps(int duration, List<GlScriptObject> objects) {
      bitmapNamesPerSecond = new Set[duration];
      for (int i=0; i<duration; i++) {
        bitmapNamesPerSecond[i] = new HashSet<String>();
      }
      for (GlScriptObject glScriptObject : objects) {
        if (!(glScriptObject instanceof GlScriptBitmapObject)) {
          continue;
        }
        BitmapProvider bitmapProvider = ((GlScriptBitmapObject) glScriptObject).getProvider();
        int first = glScriptObject.getStartFrame() / 1000;
        int last = (int) ((glScriptObject.getEndFrame() - 1) / 1000);
        int temp = Math.max(0, first - 5);
        while (temp <= last) {
          if (temp < bitmapNamesPerSecond.length) {
            String bitmapName = bitmapProvider.getKey();
            if (bitmapName != null) {
              bitmapNamesPerSecond[temp].add(bitmapName);
            }
          }
          temp++;
        }
      }
    }

    /**
     * Keeps the first provider object seen for a key; later ones with the same key are not stored.
     */
    private void addProvider(Context context, BitmapProvider bitmapProvider) {
      String providerName = bitmapProvider.getKey();
      BitmapProvider existingProvider = providersByName.get(providerName);
      if (existingProvider == null) {
        providersByName.put(providerName, bitmapProvider);
      }
    }
   
    /**
     * Runs once per change of second and must run on the render thread. Each drawn provider whose
     * key is not listed for this second is released and dropped from the drawn set. Its texture id
     * is zeroed so hasTexture turns false and it can load again, and the collected ids are deleted
     * in one GL call.
     */
    void evictUnused(ScriptData scriptData, Context context, int second) {
      if (bitmapNamesPerSecond == null || bitmapNamesPerSecond.length == 0) {
        HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Nothing to evict, probably empty movie"));
        return;
      }
      if (lastSecond == second) {
        return;
      }

      Set<String> bitmapNames = bitmapNamesPerSecond[second];
      int toDelete = 0;

      Iterator<String> i = providersByName.keySet().iterator();

      while (i.hasNext()) {
        String provider = i.next();
        if (!bitmapNames.contains(provider)) {
          BitmapProvider bitmapProvider = providersByName.get(provider);
          bitmapProvider.release(context);
          int textureId = scriptData.bitmapInfo.get(bitmapProvider).textureId;
          if (textureId != 0) {
            scriptData.bitmapInfo.get(bitmapProvider).textureId = 0;
            textureIds[toDelete++] = textureId;
          }

          i.remove();
        }
      }

      if (toDelete > 0) {
        GLES20.glDeleteTextures(toDelete, textureIds, 0);
        OpenGLUtil.checkGlError("glDeleteTextures evict");
      }

      lastSecond = second;
    }

    public void addBitmap(Context context, GlScriptBitmapObject glScriptObject) {
      BitmapProvider bitmapProvider = glScriptObject.getProvider();
      if (bitmapProvider != null) {
        addProvider(context, bitmapProvider);
      }
    }
  }

  /**
   * Lookup state for one script, built once by the constructor: per-second object buckets,
   * rendering info by provider and by object, and video objects grouped by provider.
   */
  private class ScriptData {
    private int durationMillis;
    private List<GlScriptBitmapObject> bitmapObjects;
    private List<GlScriptVideoObject> videoObjects;
    private boolean hasClipRect = false;
    private List<GlScriptObject>[] objectsPerSecond;
    private boolean initialPrefetchPending = true;
    private Map<GlVideoProvider, VideoProviderRenderingInfo> videoInfo = new HashMap<GlVideoProvider, VideoProviderRenderingInfo>();
    private Map<BitmapProvider, BitmapProviderRenderingInfo> bitmapInfo = new HashMap<BitmapProvider, BitmapProviderRenderingInfo>();
    private Map<GlScriptObject, ObjectRenderingInfo> objectInfo = new HashMap<GlScriptObject, ObjectRenderingInfo>();
    private Map<GlVideoProvider, List<GlScriptVideoObject>> videoObjectsByProvider = new HashMap<GlVideoProvider, List<GlScriptVideoObject>>();
    private ActiveBitmaps activeBitmaps;
    private VideoProviderSet videoProviders;

    /**
     * Two passes over the objects. The first creates rendering info for every provider and mask
     * tile, which the second needs when it widens time ranges and fills the buckets. Buckets cover
     * the duration rounded up to whole seconds, so 10001 ms gives 11.
     */
    public ScriptData(GlAnimatedMovieScript glAnimatedMovieScript) {
      durationMillis = glAnimatedMovieScript.getDuration();

      List<GlScriptObject> glObjects = glAnimatedMovieScript.getObjects();

      int duration = (durationMillis + 999) / 1000;
      activeBitmaps = new ActiveBitmaps(duration, glObjects);

      videoObjects = new ArrayList<GlScriptVideoObject>();
      videoProviders = new VideoProviderSet();
      bitmapObjects = new ArrayList<GlScriptBitmapObject>();
      for (GlScriptObject scriptObject: glObjects) {
        if (scriptObject instanceof GlScriptBitmapObject) {
          GlScriptBitmapObject glScriptBitmapObject = (GlScriptBitmapObject) scriptObject;
          if (objectInfo.get(glScriptBitmapObject) == null) {
            objectInfo.put(glScriptBitmapObject, new ObjectRenderingInfo());
          }

          registerBitmapProvider(glScriptBitmapObject.getProvider());

          List<GlScriptObject.DynamicMaskInfo> dynamicMaskInfo =  scriptObject.getDynamicMasks();
          for (GlScriptObject.DynamicMaskInfo dynamicMaskInfo1: dynamicMaskInfo) {
            BitmapProvider maskProvider = dynamicMaskInfo1.getMask().getTiles();
            registerBitmapProvider(maskProvider);
          }
        } else if (scriptObject instanceof GlScriptVideoObject) {
          GlScriptVideoObject glScriptVideoObject = (GlScriptVideoObject) scriptObject;
          GlVideoProvider videoProvider = glScriptVideoObject.getProvider();
          if (videoInfo.get(videoProvider) == null) {
            videoInfo.put(videoProvider, new VideoProviderRenderingInfo());
          }

          List<GlScriptObject.DynamicMaskInfo> dynamicMaskInfo =  scriptObject.getDynamicMasks();
          for (GlScriptObject.DynamicMaskInfo dynamicMaskInfo1: dynamicMaskInfo) {
            BitmapProvider maskProvider = dynamicMaskInfo1.getMask().getTiles();
            registerBitmapProvider(maskProvider);
          }
        }
      }
      
      objectsPerSecond = new List[duration];
      for (int i=0; i<duration; i++) {
        objectsPerSecond[i] = new ArrayList<GlScriptObject>();
      }
      
      for (GlScriptObject glScriptObject: glObjects) {
        int startMs = glScriptObject.getStartFrame();
        int first = startMs / 1000;
        // End is exclusive: an object at 2500-4000 lands in buckets 2 and 3, and seconds past the
        // last bucket are dropped.
        int last = (glScriptObject.getEndFrame() - 1) / 1000;

        if (glScriptObject instanceof GlScriptVideoObject) {
          videoObjects.add((GlScriptVideoObject)glScriptObject);
          if (objectInfo.get(glScriptObject) == null) {
            objectInfo.put(glScriptObject, new ObjectRenderingInfo());
          }

          GlScriptVideoObject glScriptVideoObject = (GlScriptVideoObject) glScriptObject;
          GlVideoProvider videoProvider = glScriptVideoObject.getProvider();
          registerVideoObject(videoProvider, glScriptVideoObject);
          VideoProviderRenderingInfo videoProviderInfo = videoInfo.get(videoProvider);
          updateTimeRange(glScriptObject.getStartFrame(), glScriptObject.getEndFrame(), videoProviderInfo);

          List<GlScriptObject.DynamicMaskInfo> dynamicMaskInfo =  glScriptVideoObject.getDynamicMasks();
          for (GlScriptObject.DynamicMaskInfo dynamicMaskInfo1: dynamicMaskInfo) {
            BitmapProvider maskProvider = dynamicMaskInfo1.getMask().getTiles();
            BitmapProviderRenderingInfo maskInfo = bitmapInfo.get(maskProvider);
            updateTimeRange(glScriptObject.getStartFrame(), glScriptObject.getEndFrame(), maskInfo);
          }
        } else if (glScriptObject instanceof GlScriptBitmapObject) {
          GlScriptBitmapObject glScriptBitmapObject = (GlScriptBitmapObject) glScriptObject;
          bitmapObjects.add(glScriptBitmapObject);

          BitmapProviderRenderingInfo providerInfo = bitmapInfo.get(glScriptBitmapObject.getProvider());
          updateTimeRange(glScriptObject.getStartFrame(), glScriptObject.getEndFrame(), providerInfo);
          List<GlScriptObject.DynamicMaskInfo> dynamicMaskInfo =  glScriptBitmapObject.getDynamicMasks();
          for (GlScriptObject.DynamicMaskInfo dynamicMaskInfo1: dynamicMaskInfo) {
            BitmapProviderRenderingInfo maskInfo =  bitmapInfo.get(dynamicMaskInfo1.getMask().getTiles());
            updateTimeRange(glScriptObject.getStartFrame(), glScriptObject.getEndFrame(), maskInfo);
          }
        } else if (glScriptObject instanceof GlScriptClipRectObject) {
          hasClipRect = true;
        }
        
        for(int i=first; i<=last; i++){
          if (i < objectsPerSecond.length) {
            objectsPerSecond[i].add(glScriptObject);
          }
        }
      }
    }

    /**
     * Creates one info per provider and ignores null. A CutBitmapProvider throws, which stops the
     * script from being built.
     */
    private void registerBitmapProvider(BitmapProvider bitmapProvider) {
      if (bitmapProvider == null) {
        return;
      }

      if (bitmapProvider instanceof CutBitmapProvider) {
        throw new UnsupportedOperationException("CutBitmap not supported by gl player");
      }

      BitmapProviderRenderingInfo providerInfo = bitmapInfo.get(bitmapProvider);
      if (providerInfo == null) {
        providerInfo = new BitmapProviderRenderingInfo();
        bitmapInfo.put(bitmapProvider, providerInfo);
      }
    }

    /**
     * Adds the provider to videoProviders and appends the object to its provider's list, in script
     * order.
     */
    private void registerVideoObject(GlVideoProvider videoProvider, GlScriptVideoObject glScriptObject) {
      videoProviders.add(videoProvider);
      List<GlScriptVideoObject> videoObjectsUsingTextureList = videoObjectsByProvider
          .get(videoProvider);
      if (videoObjectsUsingTextureList == null) {
        videoObjectsUsingTextureList = new ArrayList<GlScriptVideoObject>();
        videoObjectsByProvider.put(videoProvider, videoObjectsUsingTextureList);
      }
      videoObjectsUsingTextureList.add(glScriptObject);
    }

    /**
     * Widens the window to cover the new span: [1000,3000) and then [5000,6000) leave [1000,6000),
     * gap included.
     */
    private void updateTimeRange(int startMs, int endMs, ProviderRenderingInfo providerRenderingInfo) {
      Integer start = providerRenderingInfo.getStartMillis();
      if (start == null || start > startMs) {
        providerRenderingInfo.setStartMillis(startMs);
      }
      Integer end = providerRenderingInfo.getEndMillis();
      if (end == null || end < endMs) {
        providerRenderingInfo.setEndMillis(endMs);
      }
    }
  }

}
