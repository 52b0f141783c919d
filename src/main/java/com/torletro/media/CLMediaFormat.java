/*
 * Tells whether a MediaFormat is video by its MIME prefix; a missing MIME counts as not video.
 */
package com.torletro.media;

import android.media.MediaFormat;

public final class CLMediaFormat {
    private CLMediaFormat() {
    }

    public static boolean isVideo(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        return mime != null && mime.startsWith("video/");
    }
}
