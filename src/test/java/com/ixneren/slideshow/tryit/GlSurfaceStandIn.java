package com.ixneren.slideshow.tryit;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The display's GL surface, which a GLSurfaceView never gets under Robolectric (and whose GLThread's
 * EGL has no native side here). Once the view is attached and laid out at a size, its Renderer runs
 * on a thread of its own, as the device's GL thread runs it: the view's EGLContextFactory makes the
 * context, then onSurfaceCreated, onSurfaceChanged (again when the size changes), and onDrawFrame on
 * each requestRender (RENDERMODE_WHEN_DIRTY) or continuously (RENDERMODE_CONTINUOUSLY), at most 60
 * frames a second as the display's refresh paces them; onPause holds the frames until onResume, and
 * detaching ends the thread (the factory destroys the context). Egl and Gl: the device's EGL10, which
 * gives a display and hands out contexts and pbuffer surfaces that are made current (the player's
 * prefetching threads share its context); Runner loads EGL10 where they shadow it. GL itself is
 * Robolectric's: GLES20 calls return defaults, frames are black, as in the offscreen render.
 * TrySession installs these for the start; a test runs with Runner and names them in its Config.
 */
@Implements(GLSurfaceView.class)
public class GlSurfaceStandIn extends ShadowGLSurfaceView {
  @RealObject private GLSurfaceView view;
  private GLSurfaceView.Renderer renderer;
  /** The thread drawing the view's surface; null once the view is detached. */
  private Thread thread;
  private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
  private int width;
  private int height;
  private boolean requested = true;
  private boolean paused;

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    this.renderer = renderer;
    view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> surface());
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        surface();
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        end();
      }
    });
  }

  @Implementation
  protected synchronized void setRenderMode(int renderMode) {
    this.renderMode = renderMode;
    notifyAll();
  }

  @Implementation
  protected synchronized void requestRender() {
    requested = true;
    notifyAll();
  }

  @Implementation
  protected synchronized void onPause() {
    paused = true;
  }

  @Implementation
  protected synchronized void onResume() {
    paused = false;
    requested = true;
    notifyAll();
  }

  /** The surface follows the view: made at its size once it is attached and has one, changed with it. */
  private synchronized void surface() {
    if (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
      return;
    }
    width = view.getWidth();
    height = view.getHeight();
    if (thread == null) {
      thread = new Thread(this::run, "GLThread " + view.getClass().getSimpleName());
      thread.setDaemon(true);
      thread.start();
    }
    notifyAll();
  }

  /** Ends the thread and waits for it, as the view's detaching does. */
  private void end() {
    Thread ending;
    synchronized (this) {
      ending = thread;
      thread = null;
      notifyAll();
    }
    try {
      if (ending != null && ending != Thread.currentThread()) {
        ending.join();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void run() {
    EGL10 egl = (EGL10) EGLContext.getEGL();
    EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    GLSurfaceView.EGLContextFactory factory = ReflectionHelpers.getField(view, "mEGLContextFactory");
    EGLContext context = factory.createContext(egl, display, null);
    renderer.onSurfaceCreated(null, null);
    int w = 0;
    int h = 0;
    try {
      while (true) {
        boolean changed;
        synchronized (this) {
          while (thread == Thread.currentThread() && (paused
              || !requested && renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY && w == width && h == height)) {
            wait();
          }
          if (thread != Thread.currentThread()) {
            break;
          }
          requested = false;
          changed = w != width || h != height;
          w = width;
          h = height;
        }
        if (changed) {
          renderer.onSurfaceChanged(null, w, h);
        }
        renderer.onDrawFrame(null);
        Thread.sleep(1000 / 60);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      factory.destroyContext(egl, display, context);
    }
  }

  /**
   * Loads javax.microedition.khronos.egl in the sandbox (Robolectric leaves javax to the JVM, where
   * EGLImpl's native side is missing) and instruments EGLImpl and GLImpl, so that Egl and Gl shadow them.
   */
  public static class Runner extends RobolectricTestRunner {
    public Runner(Class<?> test) throws InitializationError {
      super(test);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
      InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
          .addInstrumentedPackage("com.google.android.gles_jni");
      return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
          b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
          b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
        @Override
        public boolean shouldAcquire(String name) {
          return name.startsWith("javax.microedition.khronos.egl.") || super.shouldAcquire(name);
        }
      };
    }
  }

  /**
   * The device's EGL10 (EGLImpl, whose native side Robolectric lacks): a display, and contexts and
   * pbuffer surfaces, each with a handle of its own, that are made current and destroyed.
   */
  @Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
  public static class Egl {
    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    protected static void _nativeClassInit() {
    }

    @Implementation
    protected long _eglGetDisplay(Object nativeDisplay) {
      return 1;
    }

    @Implementation
    protected long _eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
      return handles.incrementAndGet();
    }

    @Implementation
    protected long _eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
      return handles.incrementAndGet();
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
      return true;
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
      return true;
    }

    @Implementation
    protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
      return true;
    }
  }

  /** GLImpl, the GL10 that each EGL context carries: it loads without its native side. */
  @Implements(className = "com.google.android.gles_jni.GLImpl", isInAndroidSdk = false)
  public static class Gl {
    @Implementation
    protected static void _nativeClassInit() {
    }
  }
}
