/*
 * Holds one EGL context, display and config, in either the android.opengl form or the
 * javax.microedition.khronos form together with its EGL10 instance. Each constructor fills only
 * its own set of fields and leaves the other set null.
 */
package com.ixneren.common.android.video;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import javax.microedition.khronos.egl.EGL10;

public class GlContextFields {
    EGLDisplay display;
    EGLConfig config;
    EGLContext context;

    //javax.microedition.khronos counterparts, used with the EGL10 API
    javax.microedition.khronos.egl.EGLDisplay khronosDisplay;
    javax.microedition.khronos.egl.EGLConfig khronosConfig;
    javax.microedition.khronos.egl.EGLContext khronosContext;
    /**
     * This stays null when the android.opengl constructor is used.
     */
    EGL10 egl = null;

    public GlContextFields(EGLContext context, EGLDisplay display, EGLConfig config) {
        this.display = display;
        this.config = config;
        this.context = context;
    }

    GlContextFields(javax.microedition.khronos.egl.EGLContext context, javax.microedition.khronos.egl.EGLDisplay display, javax.microedition.khronos.egl.EGLConfig config, EGL10 egl) {
        this.khronosDisplay = display;
        this.khronosConfig = config;
        this.khronosContext = context;
        this.egl = egl;
    }
}
