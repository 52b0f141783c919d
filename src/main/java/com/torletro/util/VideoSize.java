package com.torletro.util;

/** An immutable width and height in pixels; 0x0 is an unknown size. */
public final class VideoSize {
    private static final VideoSize UNKNOWN = new VideoSize(0, 0);

    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static VideoSize unknown() {
        return UNKNOWN;
    }

    /** width / height, or NaN when either side is not known. */
    public double aspectRatio() {
        if (width <= 0 || height <= 0) {
            return Double.NaN;
        }
        return (double) width / height;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VideoSize)) {
            return false;
        }
        VideoSize size = (VideoSize) other;
        return size.width == width && size.height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
