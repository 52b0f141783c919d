package com.torletro.cesar.render;

import android.opengl.EGL14;

import com.torletro.cesar.effects.TextureHandlerPool;

/**
 * The renderer for old devices (API < 18 or GLES 2.0 only): it draws into a SurfaceTexture
 * (onSurfaceTexture) with a plain config, without the recordable flag of encoder surfaces.
 */
public class GLRenderThreadExt extends GlRenderer {

    public GLRenderThreadExt(TextureHandlerPool pool) {
        super(pool);
    }

    @Override
    protected int[] configAttributes() {
        return new int[] {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE };
    }
}
