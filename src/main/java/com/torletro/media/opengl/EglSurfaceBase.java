package com.torletro.media.opengl;

import android.opengl.EGL14;
import android.opengl.EGLExt;

public abstract class EglSurfaceBase implements EglSurface {
    public static final class ConfigBuilder {
        /**
         * Key/value pairs ending in EGL_NONE, which must stay last: RGBA 8888, ES 2 renderable,
         * window and pbuffer surfaces.
         */
        static final int[] DEFAULT_ATTRIBS = new int[]{
                EGL14.EGL_BUFFER_SIZE, 32,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };

        public String tag = "";

        int clientVersion = 2;
        /**
         * This shares the static array, so writing into it changes the defaults for every builder.
         */
        int[] attribs = DEFAULT_ATTRIBS;
        Object nativeWindow = null;    // If provided(not null), it must be a valid native window.
        /**
         * Pbuffer size, used only when there is no native window.
         */
        final int width;
        final int height;

        public ConfigBuilder(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
