/*
 * Adapts the static android.opengl.EGL14 calls to instance methods on one shared object, so
 * generic surface code can drive EGL without knowing the concrete types. Each wrapper casts its
 * Object arguments to the EGL14 types and makes the call. It then passes the inherited checkError
 * the call's name and either the boolean result or a comparison with the matching no-object
 * constant. The single instance is created lazily the first time getInstance is called.
 */
package com.torletro.media.opengl;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * It's a utility class that export EGL14 constants and delegate EGL14 to non-static methods.
 */
@TargetApi(17)
/* package */final class Egl14Impl extends EglBase implements Egl14Binding {
    /**
     * These are the sentinels the create calls compare against to detect failure; getNoContext and
     * getNoSurface return the same values.
     */
    public static final EGLDisplay NO_DISPLAY = EGL14.EGL_NO_DISPLAY;
    public static final EGLContext NO_CONTEXT = EGL14.EGL_NO_CONTEXT;
    public static final EGLSurface NO_SURFACE = EGL14.EGL_NO_SURFACE;

    /**
     * Private, so instances come only from getInstance.
     */
    private Egl14Impl() {
    }

    public static Egl14Impl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public final Object getDisplay(Object nativeDisplayOrEglType) {
        // When isDefaultDisplay accepts the argument, display id 0 is used. Any other argument is
        // cast to Integer, so a non-Integer throws ClassCastException and null throws
        // NullPointerException on unboxing.
        EGLDisplay display = EGL14.eglGetDisplay(isDefaultDisplay(nativeDisplayOrEglType) ? 0 : (Integer) nativeDisplayOrEglType);
        this.checkError(display != NO_DISPLAY, "eglGetDisplay");
        return display;
    }

    @Override
    public final Object createContext(Object display, Object config, Object share_context, int[] attrib_list) {
        EGLContext context = EGL14.eglCreateContext((EGLDisplay) display, (EGLConfig) config, (EGLContext) share_context, attrib_list, 0);
        this.checkError(context != NO_CONTEXT, "eglCreateContext");
        return context;
    }

    @Override
    public final Object createPbufferSurface(Object display, Object config, int[] attrib_list) {
        EGLSurface surface = EGL14.eglCreatePbufferSurface((EGLDisplay) display, (EGLConfig) config, attrib_list, 0);
        this.checkError(surface != NO_SURFACE, "eglCreatePbufferSurface");
        return surface;
    }

    @Override
    public final boolean destroyContext(Object display, Object context) {
        boolean result = EGL14.eglDestroyContext((EGLDisplay) display, (EGLContext) context);
        this.checkError(result, "eglDestroyContext");
        return result;
    }

    @Override
    public final boolean querySurface(Object display, Object surface, int attribute, int[] value) {
        boolean result = EGL14.eglQuerySurface((EGLDisplay) display, (EGLSurface) surface, attribute, value, 0);
        this.checkError(result, "eglQuerySurface");
        return result;
    }

    @Override
    public final boolean makeCurrent(Object display, Object draw, Object read, Object context) {
        boolean result = EGL14.eglMakeCurrent((EGLDisplay) display, (EGLSurface) draw, (EGLSurface) read, (EGLContext) context);
        this.checkError(result, "eglMakeCurrent");
        return result;
    }

    @Override
    public final boolean initialize(Object display, int[] major_minor) {
        // One array receives both values, the major version at index 0 and the minor at index 1,
        // so major_minor needs a length of at least 2.
        boolean result = EGL14.eglInitialize((EGLDisplay) display, major_minor, 0, major_minor, 1);
        this.checkError(result, "eglInitialize");
        return result;
    }

    @Override
    public final boolean chooseConfig(Object display, int[] attrib_list, Object[] configs, int[] num_config) {
        // Asks for at most one config, written to configs[0]. configs must really be an EGLConfig
        // array, such as one from newConfigArray, or the cast throws. num_config[0] receives the
        // number found, which may be 0.
        boolean result = EGL14.eglChooseConfig((EGLDisplay) display, attrib_list, 0, (EGLConfig[]) configs, 0, 1, num_config, 0);
        this.checkError(result, "eglChooseConfig");
        return result;
    }

    @Override
    public final Object getNoContext() {
        return NO_CONTEXT;
    }

    @Override
    public final Object createWindowSurface(Object display, Object config, Object nativeWindow, int[] attrib_list) {
        EGLSurface surface = EGL14.eglCreateWindowSurface((EGLDisplay) display, (EGLConfig) config, nativeWindow, attrib_list, 0);
        this.checkError(surface != NO_SURFACE, "eglCreateWindowSurface");
        return surface;
    }

    @Override
    public final boolean destroySurface(Object display, Object surface) {
        boolean result = EGL14.eglDestroySurface((EGLDisplay) display, (EGLSurface) surface);
        this.checkError(result, "eglDestroySurface");
        return result;
    }

    @Override
    public final Object getNoSurface() {
        return NO_SURFACE;
    }

    @Override
    public final boolean swapBuffers(Object display, Object surface) {
        boolean result = EGL14.eglSwapBuffers((EGLDisplay) display, (EGLSurface) surface);
        this.checkError(result, "eglSwapBuffers");
        return result;
    }

    @Override
    public final Object[] newConfigArray() {
        // One slot, matching the single config that chooseConfig requests.
        return new EGLConfig[1];
    }

    @Override
    public final Object getDefaultDisplay() {
        return EGL14.EGL_DEFAULT_DISPLAY;
    }

    @Override
    public final int getError() {
        // Returns the error code of the most recent EGL call on the calling thread; reading it
        // resets that code to EGL_SUCCESS.
        return EGL14.eglGetError();
    }

    // Bill Pugh solution for thread-safe and lazy loading
    private static final class InstanceHolder {
        /**
         * The JVM initializes this holder only when getInstance first reads INSTANCE, and class
         * initialization runs once under the JVM's own lock.
         */
        static final Egl14Impl INSTANCE = new Egl14Impl();
    }
}
