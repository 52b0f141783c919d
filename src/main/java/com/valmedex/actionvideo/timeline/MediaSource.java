package com.valmedex.actionvideo.timeline;

/**
 * A clip backed by a media file: its kind, path, frame size and media range (Clip's in/out times).
 */
public interface MediaSource {

    int getType();

    String getPath();

    int getWidth();

    int getHeight();

    long getInTimeUs();

    long getOutTimeUs();

    /**
     * The kinds getType reports. A file clip (background music) is the flagged audio source.
     */
    final class MediaType {
        public static final int UNKNOWN = 0;
        public static final int VIDEO = 1;
        public static final int IMAGE = 2;
        public static final int STICKER = 3;
        public static final int DRAWABLE = 4;
        public static final int FILE = 5;
        public static final int SCRIPT = 6;
        public static final int COLOR_PATTERN = 7;
        public static final int FLAGGED = FILE;

        private MediaType() {}
    }
}
