package com.torletro.media.opengl;

/**
 * EGL API binding for the android.opengl.EGL14 types.
 */
public interface Egl14Binding extends EglApi.Egl14Api {

}
