package com.torletro.media.opengl;

import android.os.Build;

/**
 * A {@link Runnable} which creates the EGL surface of a {@link RenderThread}.
 */
public final class RenderThreadSetup implements Runnable {

    final RenderThread renderThread;
    final EglSurfaceBase.ConfigBuilder config;


    /**
     * Creates a setup task for the given render thread.
     *
     * @param renderThread The render thread whose surface is created
     * @param config The configuration of EGL hierarchy
     */
    public RenderThreadSetup(RenderThread renderThread, EglSurfaceBase.ConfigBuilder config) {
        this.renderThread = renderThread;
        this.config = config;
    }


    @Override
    public void run() {
        // API 17 (JELLY_BEAN_MR1) added android.opengl.EGL14; older devices use the EGL10 wrapper.
        // This must run on the render thread before SURFACE_CREATED is handled.
        renderThread.surface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                new AndroidEglSurface(config, Egl14Impl.getInstance()) : new GenericEglSurface<Object, Object, Object, Object>(config, Egl10Impl.create());
    }

}
