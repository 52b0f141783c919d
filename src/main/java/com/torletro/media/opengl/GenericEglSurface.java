/*
 * Builds a ready EGL render target in the constructor. It opens and initializes the default
 * display and picks one config from the builder's attributes. It then creates a context of the
 * requested client version and a surface for it: a window surface when the builder holds a native
 * window, otherwise an offscreen pbuffer of the builder's size. Finally it makes context and
 * surface current on the calling thread. Every later call goes through the stored api and handles,
 * so release must be the last call.
 */
package com.torletro.media.opengl;

import android.opengl.EGL14;

/* package */class GenericEglSurface<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> extends EglSurfaceBase {
    private EglApi<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> api;
    protected _EGLDisplay display;
    protected _EGLConfig config;
    protected _EGLContext context;
    protected _EGLSurface surface;

    /* package */GenericEglSurface(ConfigBuilder builder, EglApi<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> api) {
        this.api = api;
        this.display = this.api.getDisplay(this.api.getDefaultDisplay());
        int[] majorMinor = new int[2];
        this.api.initialize(this.display, majorMinor);
        int[] numConfigs = new int[1];
        _EGLConfig[] configArray = this.api.newConfigArray();
        this.api.chooseConfig(this.display, builder.attribs, configArray, numConfigs);
        // Only slot 0 is read, matching the single config the binding asks for.
        this.config = configArray[0];
        try {
            int[] contextAttribs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, builder.clientVersion,
                    EGL14.EGL_NONE
            };
            // Passing the no-context sentinel as the share context means this context shares no
            // objects with other contexts.
            this.context = this.api.createContext(this.display, this.config, this.api.getNoContext(), contextAttribs);
            if (builder.nativeWindow != null) {
                int[] surfaceAttribs = {
                        EGL14.EGL_NONE
                };
                this.surface = this.api.createWindowSurface(this.display, this.config, builder.nativeWindow, surfaceAttribs);
            } else {
                // The pbuffer size comes from the builder; for example, 1280 and 720 give an
                // offscreen surface of 1280 by 720. A window surface takes its size from the
                // window instead.
                int[] surfaceAttribs = {
                        EGL14.EGL_WIDTH, builder.width,
                        EGL14.EGL_HEIGHT, builder.height,
                        EGL14.EGL_NONE
                };
                this.surface = this.api.createPbufferSurface(this.display, this.config, surfaceAttribs);
            }
            // The same surface serves for both drawing and reading.
            this.api.makeCurrent(this.display, this.surface, this.surface, this.context);
        } catch (Throwable th) {
            // Destroys whichever of the context and surface were already created, then rethrows
            // the original error. Failures in display or config setup happen before the try, so
            // they skip this step.
            this.release();
            throw th;
        }
    }

    @Override
    public void release() {
        // Checking for both null and the sentinel lets a second release, or one after a partial
        // build, skip the destroy calls.
        if (this.surface != null && this.surface != this.api.getNoSurface()) {
            this.api.destroySurface(this.display, this.surface);
            this.surface = null;
        }
        if (this.context != null && this.context != this.api.getNoContext()) {
            this.api.destroyContext(this.display, this.context);
            this.context = null;
        }
        // Once the handles and api are nulled, calling swapBuffers, getWidth or getHeight throws
        // NullPointerException.
        this.display = null;
        this.api = null;
    }

    @Override
    public final _EGLConfig getConfig() {
        return this.config;
    }

    @Override
    public void swapBuffers() {
        this.api.swapBuffers(this.display, this.surface);
    }

    @Override
    public int getWidth() {
        int[] values = new int[1];
        // EGL writes the surface's current width into values[0].
        this.api.querySurface(this.display, this.surface, EGL14.EGL_WIDTH, values);
        return values[0];
    }

    @Override
    public int getHeight() {
        int[] values = new int[1];
        this.api.querySurface(this.display, this.surface, EGL14.EGL_HEIGHT, values);
        return values[0];
    }
}
