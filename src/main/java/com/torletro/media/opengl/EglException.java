/*
 * Unchecked EGL failure; the message appends the readable name of the error code, and the raw code
 * stays in errorCode.
 */
package com.torletro.media.opengl;

import android.annotation.TargetApi;
import android.opengl.GLUtils;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class EglException extends RuntimeException {
    public final int errorCode;

    public EglException(String message, int errorCode) {
        super(message + " " + GLUtils.getEGLErrorString(errorCode));
        this.errorCode = errorCode;
    }
}
