/*
 * Loads the "av" and "clmf_jni" native libraries on a background thread during splash start-up.
 */
package com.valmedex.actionvideo.page.splash;

import com.torletro.util.NativeLibLoader;

final class NativeLibLoadTask extends SplashTask {
    @Override
    protected final Object doInBackground(Object... params) {
        NativeLibLoader.loadLibraries("av", "clmf_jni");
        return null;
    }
}
