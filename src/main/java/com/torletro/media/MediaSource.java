package com.torletro.media;

import java.io.FileDescriptor;
import java.util.Map;

/**
 * Describes where a clip's data comes from: a path, or a file descriptor with an offset and
 * length. Built with {@link Builder}.
 */
public final class MediaSource {
    public final String path;
    public final FileDescriptor fd;
    public final long offset;
    /**
     * The length of the data behind fd. Negative means up to the end.
     */
    public final long length;
    /**
     * Extra settings for the extractor, such as "CL-Use-FFmpeg-Extractor". May be null.
     */
    public final Map<String, String> options;

    private MediaSource(Builder builder) {
        path = builder.path;
        fd = builder.fd;
        offset = builder.offset;
        length = builder.length;
        options = builder.options;
    }

    @Override
    public String toString() {
        return path != null ? path : fd + "@" + offset + "+" + length;
    }

    public static final class Builder {
        final String path;
        final FileDescriptor fd;
        public long offset;
        public long length = -1;
        public Map<String, String> options;

        public Builder(String path) {
            this.path = path;
            this.fd = null;
        }

        public Builder(FileDescriptor fd) {
            this.path = null;
            this.fd = fd;
        }

        public Builder setOffset(long offset) {
            this.offset = offset;
            return this;
        }

        public Builder setLength(long length) {
            this.length = length;
            return this;
        }

        public MediaSource build() {
            return new MediaSource(this);
        }
    }
}
