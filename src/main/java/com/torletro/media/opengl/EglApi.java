package com.torletro.media.opengl;

/**
 * Instance-method mirror of EGL, generic over its handle types so one surface class serves each
 * binding. Array offsets are fixed at 0. initialize writes the major then the minor version into
 * version, and chooseConfig writes the match count into numConfigs[0].
 */
public interface EglApi<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> extends EglDefaults<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> {
    /**
     * eglInitialize(EGLDisplay display, int[] major_minor, int major_minor_offset, int[] version, int version_offset);
     */
    boolean initialize(_EGLDisplay display, int[] version);

    /**
     * Returns the calling thread's last EGL error code.
     */
    int getError();

    /**
     * eglChooseConfig(EGLDisplay dpy, int[] attrib_list, int attrib_list_offset, EGLConfig[] configs, int configs_offset, int config_size, int[] num_config, int num_config_offset)
     */
    boolean chooseConfig(_EGLDisplay display, int[] attribs, _EGLConfig[] configs, int[] numConfigs);

    /**
     * eglGetDisplay(int display_id)
     */
    _EGLDisplay getDisplay(Object nativeDisplay);

    /**
     * eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset)
     */
    boolean querySurface(_EGLDisplay display, _EGLSurface surface, int attribute, int[] value);

    /**
     * eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list, int offset)
     */
    _EGLSurface createPbufferSurface(_EGLDisplay display, _EGLConfig config, int[] attribs);

    /**
     * eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attrib_list, int offset)
     */
    _EGLSurface createWindowSurface(_EGLDisplay display, _EGLConfig config, Object nativeWindow, int[] attribs);

    /**
     * eglDestroySurface(EGLDisplay display, EGLSurface surface)
     */
    boolean destroySurface(_EGLDisplay display, _EGLSurface surface);

    /**
     * eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
     */
    boolean makeCurrent(_EGLDisplay display, _EGLSurface draw, _EGLSurface read, _EGLContext context);

    /**
     * eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list, int offset)
     */
    _EGLContext createContext(_EGLDisplay display, _EGLConfig config, _EGLContext shareContext, int[] attribs);

    /**
     * eglSwapBuffers(EGLDisplay display, EGLSurface surface)
     */
    boolean swapBuffers(_EGLDisplay display, _EGLSurface surface);

    /**
     * eglDestroyContext(EGLDisplay display, EGLContext context)
     */
    boolean destroyContext(_EGLDisplay display, _EGLContext context);

    /**
     * Raw-typed markers for the EGL 1.0 and 1.4 bindings, so their methods take and return Object.
     */
    interface Egl10Api extends EglApi {
    }

    interface Egl14Api extends EglApi {
    }
}
