/*
 * Specializes the generic EGL surface to the android.opengl EGL14 types; the parent constructor
 * creates the display, context and surface through the given binding.
 */
package com.torletro.media.opengl;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public final class AndroidEglSurface extends GenericEglSurface<EGLContext, EGLConfig, EGLDisplay, EGLSurface> {
    private final Egl14Binding api;

    /* package */AndroidEglSurface(EglSurfaceBase.ConfigBuilder builder, Egl14Binding api) {
        super(builder, api);
        this.api = api;
    }
}
