/*
 * Wraps a native path handle held in mPath and reads each character's placement from it for a path
 * index, character index and progress value.
 */
package com.torletro.cesar.title;

import keep.annotation.AccessedByNative;

public class TitlePath {
    @AccessedByNative
    public long mPath;

    public native boolean nativeInitialize(long j, int i, int i2);

    public native void nativeRelease(long j);

    public native boolean nativeSetCharInfo(long j, int i, float[] fArr);

    public native boolean nativeSetCharNum(long j, int i);

    public native boolean nativeSetTitleRect(long j, float[] fArr, float f);

    private native boolean nativeGetCharPathInfo(long j, int i, int i2, float f, float[] fArr);

    /**
     * TitleManager.createPath builds instances in this package; subclasses may too, and a zero
     * handle is rejected.
     */
    protected TitlePath(long path) {
        if (path == 0) {
            throw new IllegalArgumentException();
        }
        this.mPath = path;
    }

    public final CharPathInfo getCharPathInfo(int pathIndex, int charIndex, float progress) {
        // Defaults in CharPathInfo order: x 0, y 0, scale x 1, scale y 1, rotation 0, opacity 255.
        // The native call may overwrite them.
        float[] ret = new float[]{0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 255.0f};
        // On true, the filled or defaulted array becomes a CharPathInfo; on false, null is
        // returned and the array is discarded.
        if (nativeGetCharPathInfo(this.mPath, pathIndex, charIndex, progress, ret)) {
            return new CharPathInfo(ret);
        }
        return null;
    }
}
