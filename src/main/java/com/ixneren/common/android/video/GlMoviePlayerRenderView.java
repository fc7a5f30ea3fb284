/*
 * Wraps a GlMoviePlayer in a GLSurfaceView that renders on demand. The player is the Renderer, and
 * it calls back through a FrameInvalidator to requestRender whenever a new frame is needed. A
 * custom EGL context factory creates an OpenGL ES 2 context and hands the context, display, config
 * and EGL object to the player. Player events (frame drawn, play end, GL error) reach this view's
 * own listeners through Runnables posted to the UI thread. The other public methods hand playback,
 * seeking, state queries and release straight to the player.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ixneren.common.Clocks;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A GLSurfaceView based View for playing a GlAnimatedMovieScript.
 */
class GlMoviePlayerRenderView extends GLSurfaceView {

  /**
   * Created in initialize() before setRenderer, so it is already set when the GL thread calls the
   * context factory.
   */
  private GlMoviePlayer moviePlayer;

  public interface OnDrawFrameListener {
    void onDrawFrame();
  }

  public interface OnPlayEndListener {
    void onPlayEnd();
  }

  public interface OnPlayErrorListener {
    void onPlayError();
  }

  private OnDrawFrameListener drawFrameListener;
  private OnPlayEndListener playEndListener;
  private OnPlayErrorListener playErrorListener;

  /**
   * Built once, so each event posts the same object; the listener field is read when the Runnable
   * runs on the UI thread, not when it is posted.
   */
  private Runnable drawFrameCallback = new Runnable() {
    @Override
    public void run() {
      drawFrameListener.onDrawFrame();

    }
  };

  private Runnable playEndCallback = new Runnable() {
    @Override
    public void run() {
      playEndListener.onPlayEnd();
    }
  };

  private Runnable playErrorCallback = new Runnable() {
    @Override
    public void run() {
      playErrorListener.onPlayError();
    }
  };




  public GlMoviePlayerRenderView(Context context) {
    super(context);
    initialize();
  }

  private void initialize() {

    // Context settings and the factory must be in place before setRenderer, which starts the GL
    // thread.
    setEGLContextClientVersion(2);

    // Asks GLSurfaceView to keep the context across onPause where the device allows it, so GL
    // resources need not be recreated.
    setPreserveEGLContextOnPause(true);

    setEGLContextFactory(new EGLContextFactory() {

      @Override
      public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext eglContext) {
        egl.eglDestroyContext(display, eglContext);

      }

      @Override
      public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        int EGL_CONTEXT_CLIENT_VERSION = 0x3098;   // missing in EGL10
        // Attributes are key/value pairs ended by EGL_NONE, here asking for an ES 2 context.
        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL10.EGL_NONE} ;
        EGLContext eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);

        // The player receives the EGL objects before the context is returned to GLSurfaceView.
        moviePlayer.setGlContextFields(new GlContextFields(eglContext, display, eglConfig, egl));
        return eglContext;
      }
    });


    Clocks.SystemClock clock = Clocks.getSystemClock();
    moviePlayer = new GlMoviePlayer(getContext(), clock, true);


    moviePlayer.setFrameInvalidator(new GlMoviePlayer.FrameInvalidator() {
      @Override
      public void invalidateFrame() {
        requestRender();
      }
    });
    setRenderer(moviePlayer);
    moviePlayer.setOnDrawFrameListener(new GlMoviePlayer.OnDrawFrameListener() {
      @Override
      public void onDrawFrame() {
        // Frames drawn while the player isn't ready are not reported, so listeners only hear about
        // frames once buffering ends.
        if (!isBuffering()) {
          if (drawFrameListener != null) {
            // Renderer callbacks run on the GL thread; post moves the listener call onto the UI
            // thread.
            post(drawFrameCallback);
          }
        }
      }
    });

    moviePlayer.setOnPlayEndListener(new GlMoviePlayer.OnPlayEndListener() {
      @Override
      public void onPlayEnd() {
        if (playEndListener != null) {
          post(playEndCallback);
        }
      }
    });

    moviePlayer.setOnGlErrorListener(new GlMoviePlayer.OnGlErrorListener() {
      @Override
      public void onGlError(Exception error) {
        if (playErrorListener != null) {
          post(playErrorCallback);
        }
      }
    });


    // Must come after setRenderer; from here frames are drawn only when requestRender is called
    // through the frame invalidator.
    setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  public int getCurrentTime() {
    return moviePlayer.getCurrentFrameTime();
  }

  public float getCurrentTimeFactor() {
    return moviePlayer.getProgress();
  }

  public boolean isMovieReady() {
    return moviePlayer.hasScript();
  }

  public boolean isReady() {
    return moviePlayer.isReady();
  }

  /**
   * Always the inverse of isReady().
   */
  public boolean isBuffering() {
    return !moviePlayer.isReady();
  }

  // GlMoviePlayer.isPaused() is true while its time is frozen.
  public boolean isPaused() {
    return moviePlayer.isPaused();
  }

  public void play() {
    moviePlayer.resume();
  }

  public void pause() {
    moviePlayer.pause();
  }

  @Override
  public void onPause() {
    // Freezes player time before the GL thread pauses, so playback doesn't run on while the view
    // is hidden.
    pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  public void seekTo(float progress) {
    moviePlayer.seekTo(progress);
  }

  public void setOnDrawFrameListener(OnDrawFrameListener listener) {
    this.drawFrameListener = listener;
  }


  public void setOnPlayEndListener(OnPlayEndListener listener) {
    this.playEndListener = listener;
  }

  public void setOnPlayErrorListener(OnPlayErrorListener listener) {
    this.playErrorListener = listener;
  }

  public void setScript(GlAnimatedMovieScript movieScript) {
    moviePlayer.setScript(movieScript);
  }

  public void setVisibleHeight(int height) {
    moviePlayer.setVisibleHeight(height);
  }

  public void release() {
    moviePlayer.release();
  }

}
