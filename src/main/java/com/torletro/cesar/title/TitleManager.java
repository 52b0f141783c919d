/*
 * Process-wide singleton that creates one native path manager and turns file paths into TitlePath
 * objects through it. The static block loads title_jni and runs nativeInit before the holder
 * builds the instance, whose field initializer calls nativeCreatePathManager.
 */
package com.torletro.cesar.title;

import keep.annotation.AccessedByNative;

public final class TitleManager {
    @AccessedByNative
    public long mPathManager = nativeCreatePathManager();

    private static final class InstanceHolder {
        private static final TitleManager instance = new TitleManager();
    }

    private static native boolean nativeInit();

    private native long nativeCreatePathManager();

    private native long nativeCreatePath(long j, String str);

    public final native int nativeGetPathNumber(long j, String str);

    private TitleManager() {
    }

    public final TitlePath createPath(String filePathName) {
        long pathPointer = nativeCreatePath(this.mPathManager, filePathName);
        // A zero pointer means native creation failed; returning null here avoids the
        // IllegalArgumentException that the TitlePath constructor throws for zero.
        if (pathPointer != 0) {
            return new TitlePath(pathPointer);
        }
        return null;
    }

    public static TitleManager getInstance() {
        return InstanceHolder.instance;
    }

    static {
        System.loadLibrary("title_jni");
        nativeInit();
    }
}
