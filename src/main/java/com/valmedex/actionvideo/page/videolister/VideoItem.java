/*
 * Wraps one video file; copy gives each listener call a new wrapper around the same File.
 */
package com.valmedex.actionvideo.page.videolister;

import java.io.File;

public final class VideoItem {

    public final File file;

    VideoItem(File file) {
        this.file = file;
    }

    public VideoItem copy() {
        return new VideoItem(file);
    }
}
