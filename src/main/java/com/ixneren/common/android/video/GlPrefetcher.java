/*
 * Creates a second EGL context that shares objects with the context held in the given
 * GlContextFields, binds it to a 1x1 pbuffer on the calling thread, runs the onEglContextReady
 * hook, then unbinds and destroys both. If contextFields.egl is set, the EGL10 handles are used;
 * otherwise the EGL14 handles are used. Every path releases what it created in a finally block.
 * run() catches any Throwable, calls onPrefetchFailed and then logs it, so a failure never leaves
 * the thread.
 */
package com.ixneren.common.android.video;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;

import com.ixneren.android.opengl.OpenGLUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;

import javax.microedition.khronos.egl.EGL10;

/**
 * A runnable that creates an EGL context shared with the given one, backed by a 1x1 pbuffer surface,
 * and calls {@link #onEglContextReady()} while that context is current.
 */
abstract class GlPrefetcher implements Runnable {

    private static final String simpleName = GlPrefetcher.class.getSimpleName();

    /**
     * Holds two sets of handles: the EGL10 egl, khronosDisplay, khronosConfig and khronosContext,
     * and the EGL14 display, config and context; prefetch picks one set by whether egl is null.
     */
    private GlContextFields contextFields;

    GlPrefetcher(GlContextFields contextFields) {
        this.contextFields = contextFields;
    }

    private void prefetch() {
        GlContextFields cf = contextFields;
        if (cf.egl != null) {
            javax.microedition.khronos.egl.EGLContext prefetchContext = null;
            javax.microedition.khronos.egl.EGLSurface mSurface = null;
            try {
                // same attribute values as in EGL14
                int[] attrib_list = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE
                };
                // Passing the existing khronosContext as the share context lets objects made in
                // onEglContextReady be used from that context too.
                prefetchContext = cf.egl.eglCreateContext(
                        cf.khronosDisplay,
                        cf.khronosConfig,
                        cf.khronosContext,
                        attrib_list
                );

                // eglMakeCurrent is called with a surface here, so a minimal 1x1 offscreen pbuffer
                // is created just to have one; nothing is drawn to it.
                int[] values = {
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_TEXTURE_TARGET, EGL14.EGL_NO_TEXTURE,
                        EGL14.EGL_TEXTURE_FORMAT, EGL14.EGL_NO_TEXTURE,
                        EGL14.EGL_NONE
                };

                mSurface = cf.egl.eglCreatePbufferSurface(cf.khronosDisplay, cf.khronosConfig, values);

                OpenGLUtil.checkGlError("eglCreatePbufferSurface");

                // A failed bind throws, so run reports it through onPrefetchFailed, while the
                // finally block still destroys the surface and context.
                boolean changed = cf.egl.eglMakeCurrent(cf.khronosDisplay, mSurface, mSurface, prefetchContext);

                if (!changed) {
                    throw new RuntimeException("egl10.eglMakeCurrent failed");
                }

                onEglContextReady();
            } finally {
                // Unbinds only if the prefetch context is still current, so a failed bind leaves
                // the thread's binding as it was; unbinding comes before the surface and context
                // are destroyed.
                if (prefetchContext != null && prefetchContext.equals(cf.egl.eglGetCurrentContext())) {
                    cf.egl.eglMakeCurrent(cf.khronosDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                }
                if (mSurface!= null) {
                    cf.egl.eglDestroySurface(cf.khronosDisplay, mSurface);
                }
                if (prefetchContext != null) {
                    cf.egl.eglDestroyContext(cf.khronosDisplay, prefetchContext);
                }
            }
        } else {
            EGLContext prefetchContext = null;
            EGLSurface mSurface = null;
            try {
                int[] attrib_list = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE
                };
                prefetchContext = EGL14.eglCreateContext(
                        cf.display,
                        cf.config,
                        cf.context,
                        attrib_list,
                        0
                );
                // Unlike the EGL10 path, this pbuffer asks for an RGBA format with a 2D texture
                // target.
                int[] values = {
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_TEXTURE_FORMAT, EGL14.EGL_TEXTURE_RGBA,
                        EGL14.EGL_TEXTURE_TARGET, EGL14.EGL_TEXTURE_2D,
                        EGL14.EGL_NONE
                };

                mSurface = EGL14.eglCreatePbufferSurface(cf.display, cf.config, values,  0);

                OpenGLUtil.checkGlError("eglCreatePbufferSurface");

                boolean changed = EGL14.eglMakeCurrent(cf.display, mSurface, mSurface, prefetchContext);

                if (!changed) {
                    throw new RuntimeException("EGL14.eglMakeCurrent failed");
                }

                onEglContextReady();
            } finally {
                // contextFields.display is the same field as cf.display, so cleanup uses the
                // display the objects were created on.
                if (prefetchContext != null && prefetchContext.equals(EGL14.eglGetCurrentContext())) {
                    EGL14.eglMakeCurrent(contextFields.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                }
                if (mSurface!= null) {
                    EGL14.eglDestroySurface(contextFields.display, mSurface);
                }
                if (prefetchContext != null) {
                    EGL14.eglDestroyContext(contextFields.display, prefetchContext);
                }
            }
        }
    }

    @Override
    public void run() {
        // The thread is named after this runnable so that the logged exception and thread dumps
        // point to this prefetcher.
        Thread.currentThread().setName(toString());

        try {
            this.prefetch();

        } catch (Throwable t) {
            // The hook runs before logging, so subclasses learn of the failure even if logging
            // itself throws.
            onPrefetchFailed();
            HandledExceptionLoggerFactory.getLogger().logException(t);
        }
        new StringBuilder().append("Ended prefetch thread [").append(Thread.currentThread().getName()).append("]");
    }

    /**
     * Called with the prefetch context current on this thread; when it returns, the context and
     * pbuffer are destroyed, so its GL work has to be finished by then.
     */
    abstract void onEglContextReady();

    /**
     * Does nothing by default; subclasses override it to react to a failed prefetch.
     */
    protected void onPrefetchFailed() {

    }
}
