/*
 * Supplies the sentinel handles, default display and config array that each EGL binding provides.
 */
package com.torletro.media.opengl;

/* package */interface EglDefaults<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> {
    Object getDefaultDisplay();

    _EGLContext getNoContext();

    _EGLSurface getNoSurface();

    _EGLConfig[] newConfigArray();
}
