package com.torletro.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the samples of a {@link MediaSource} through the platform MediaExtractor.
 */
public final class ClipExtractor {
    public final MediaExtractor mediaExtractor;

    private ClipExtractor(MediaExtractor mediaExtractor) {
        this.mediaExtractor = mediaExtractor;
    }

    public static ClipExtractor create(MediaSource source) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (source.path != null) {
                extractor.setDataSource(source.path);
            } else {
                // A negative length means the rest of the file, as MediaExtractor itself does.
                extractor.setDataSource(source.fd, source.offset, source.length < 0 ? 0x7ffffffffffffffL : source.length);
            }
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
        }
        return new ClipExtractor(extractor);
    }

    /**
     * Opens the source; failures are thrown unchecked. preferNative asks for the product's native
     * (FFmpeg) extractor, which lives in native code outside this tree, so the platform extractor
     * serves both values.
     */
    public static ClipExtractor open(MediaSource source, boolean preferNative) {
        try {
            return create(source);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open " + source, e);
        }
    }

    public int getTrackCount() {
        return mediaExtractor.getTrackCount();
    }

    public MediaFormat getTrackFormat(int index) {
        return mediaExtractor.getTrackFormat(index);
    }

    public void selectTrack(int index) {
        mediaExtractor.selectTrack(index);
    }

    public void seekTo(long timeUs, int mode) {
        mediaExtractor.seekTo(timeUs, mode);
    }

    public long getSampleTime() {
        return mediaExtractor.getSampleTime();
    }

    public int getSampleFlags() {
        return mediaExtractor.getSampleFlags();
    }

    public int getSampleTrackIndex() {
        return mediaExtractor.getSampleTrackIndex();
    }

    public int readSampleData(ByteBuffer buffer) {
        return mediaExtractor.readSampleData(buffer, 0);
    }

    public boolean advance() {
        return mediaExtractor.advance();
    }

    public void release() {
        mediaExtractor.release();
    }
}
