/*
 * Adapts the EGL 1.0 API to the untyped EglApi.Egl10Api interface. Methods that take handles cast
 * them to the EGL10 types and forward to one shared EGL10 object. Each forwarded call then passes
 * a success test to checkError, which reads eglGetError and hands both to GLMoreUtils. Calls that
 * return a boolean test that value, and calls that return a handle compare it with the matching
 * EGL_NO_* constant. Instances are made only through create().
 */
package com.torletro.media.opengl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

// Implementation of EGL 1.0
final class Egl10Impl extends EglBase implements EglApi.Egl10Api {

    // Special egl objects
    public static final Object defaultDisplay = EGL10.EGL_DEFAULT_DISPLAY;
    /**
     * These constants are compared by reference with the returned handles in getDisplay,
     * createContext and the two surface-creating methods.
     */
    public static final EGLDisplay noDisplay = EGL10.EGL_NO_DISPLAY;
    public static final EGLContext noContext = EGL10.EGL_NO_CONTEXT;
    public static final EGLSurface noSurface = EGL10.EGL_NO_SURFACE;

    // Underlying javax.microedition.khronos.egl.EGL10 object
    private final EGL10 egl;


    private Egl10Impl() {
        // The cast assumes the platform's EGL object implements EGL10.
        egl = (EGL10)EGLContext.getEGL();
    }

    public static Egl10Impl create() {
        return new Egl10Impl();
    }


    // [START implementation of EglApi]
    @Override
    public final Object getDefaultDisplay() {
        return defaultDisplay;
    }
    // [END implementation of EglApi]


    // [START implementation of EglApi.Egl10Api]
    @Override
    public final Object getDisplay(Object displayRef) {
        // isDefaultDisplay accepts any Number equal to 0 or the EGL_DEFAULT_DISPLAY object, so
        // Integer 0 becomes EGL_DEFAULT_DISPLAY here, while any other value is passed through
        // unchanged.
        final Object value = isDefaultDisplay(displayRef) ? defaultDisplay : displayRef;
        final EGLDisplay result = egl.eglGetDisplay(value);

        // checkError must follow the EGL call directly, because eglGetError reports only the most
        // recent error on this thread.
        checkError(result != noDisplay, "eglGetDisplay");
        return result;
    }

    @Override
    public final boolean querySurface(final Object displayRef, final Object surfaceRef,
                                      final int attribute, final int[] value) {
        final boolean result = egl.eglQuerySurface((EGLDisplay)displayRef, (EGLSurface)surfaceRef, attribute, value);
        checkError(result, "eglQuerySurface");
        return result;
    }

    @Override
    public final boolean makeCurrent(final Object displayRef,
                                     final Object drawSurfaceRef, final Object readSurfaceRef, final Object contextRef) {
        final boolean result = egl.eglMakeCurrent(
                (EGLDisplay)displayRef, (EGLSurface)drawSurfaceRef, (EGLSurface)readSurfaceRef, (EGLContext)contextRef);

        checkError(result, "eglMakeCurrent");
        return result;
    }

    @Override
    public final boolean swapBuffers(Object displayRef, Object eglSurfaceRef) {
        final boolean result = egl.eglSwapBuffers((EGLDisplay)displayRef, (EGLSurface)eglSurfaceRef);

        checkError(result, "eglSwapBuffers");
        return result;
    }

    @Override
    public final Object[] newConfigArray() {
        // The single slot matches the config_size of 1 passed in chooseConfig. The cast there
        // needs a real EGLConfig[], so a plain Object[] from elsewhere would throw
        // ClassCastException.
        return new EGLConfig[1];
    }

    @Override
    public final boolean chooseConfig(final Object displayRef,
                                      final int[] attribList, final Object[] configs, final int[] numConfigs) {
        // At most one config is written to configs[0], and numConfigs[0] receives the count from
        // EGL. The call can succeed with zero matches, so callers should read numConfigs and not
        // only the boolean result.
        final boolean result = egl.eglChooseConfig((EGLDisplay)displayRef, attribList, (EGLConfig[]) configs, 1, numConfigs);

        checkError(result, "eglChooseConfig");
        return result;
    }

    @Override
    public final Object getNoContext() {
        return noContext;
    }

    @Override
    public final Object getNoSurface() {
        return noSurface;
    }

    @Override
    public final boolean destroyContext(Object displayRef, Object contextRef) {
        final boolean result = egl.eglDestroyContext((EGLDisplay)displayRef, (EGLContext)contextRef);

        checkError(result, "eglDestroyContext");
        return result;
    }

    @Override
    public final Object createContext(final Object displayRef, final Object configRef,
                                      final Object sharedContextRef, final int[] attribList) {
        // Passing noContext as sharedContextRef creates a context that shares no objects.
        final EGLContext result = egl.eglCreateContext(
                (EGLDisplay)displayRef, (EGLConfig)configRef, (EGLContext)sharedContextRef, attribList);

        checkError(result != noContext, "eglCreateContext");
        return result;
    }

    @Override
    public final Object createPbufferSurface(Object displayRef, Object configRef, int[] attribList) {
        final EGLSurface result = egl.eglCreatePbufferSurface((EGLDisplay)displayRef, (EGLConfig)configRef, attribList);

        checkError(result != noSurface, "eglCreatePbufferSurface");
        return result;
    }

    @Override
    public final Object createWindowSurface(Object displayRef, Object configRef, Object nativeWindowRef, int[] attribList) {
        final EGLSurface result = egl.eglCreateWindowSurface(
                (EGLDisplay)displayRef, (EGLConfig)configRef, nativeWindowRef, attribList);

        checkError(result != noSurface, "eglCreateWindowSurface");
        return result;
    }

    @Override
    public final boolean destroySurface(Object displayRef, Object eglSurfaceRef) {
        final boolean result = egl.eglDestroySurface((EGLDisplay)displayRef, (EGLSurface)eglSurfaceRef);

        checkError(result, "eglDestroySurface");
        return result;
    }

    @Override
    public final boolean initialize(final Object displayRef, final int[] version) {
        final boolean result = egl.eglInitialize((EGLDisplay)displayRef, version);

        checkError(result, "eglInitialize");
        return result;
    }

    @Override
    public final int getError() {
        // Called by checkError after each forwarded call. Calling it again afterwards returns the
        // error state left by that first read.
        return egl.eglGetError();
    }
    // [END implementation of EglApi.Egl10Api]

}
