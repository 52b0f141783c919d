package com.torletro.media.opengl;

import android.annotation.SuppressLint;

import javax.microedition.khronos.egl.EGL10;

/**
 * Provides common methods for implementations of {@link EglApi}.
 *
 * @param <_EGLContext> The type of the native EGL rendering context
 * @param <_EGLConfig> The type of the native EGL surface configuration
 * @param <_EGLDisplay> The type of the native EGL display
 * @param <_EGLSurface> The type of the native EGL drawing surface
 */
abstract class EglBase<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface>
        implements EglApi<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> {

    /**
     * Reads the EGL error right after the call it reports on, since any later EGL call on this
     * thread would overwrite it.
     */
    protected final void checkError(boolean success, String methodName) {
        final int error = getError();
        GLMoreUtils.checkEglError(success, error, methodName);
    }

    @SuppressLint("InlinedApi")
    static boolean isDefaultDisplay(Object displayRef) {
        // Treats both the EGL10 default-display object and any Number equal to zero as the default
        // display, so a native handle of 0 is accepted too.
        return (displayRef instanceof Number && ((Number)displayRef).intValue() == 0) ||
                displayRef == EGL10.EGL_DEFAULT_DISPLAY;
    }

}
