/*
 * Recursively deletes the storage directory that MediaFileUtils gives for "ActionDirector" and
 * "converted", on a background thread.
 */
package com.valmedex.actionvideo.page.splash;

import com.torletro.util.FileUtils;
import com.torletro.service.util.MediaFileUtils;

final class ConvertTask extends SplashTask {

    @Override
    protected final Object doInBackground(Object... params) {
        FileUtils.deleteRecursively(MediaFileUtils.getStorageDir("ActionDirector", "converted"));
        return null;
    }
}
