/*
 * Opens a source with MediaExtractor and selects the first track whose MIME type starts with the
 * given prefix and does not contain "unknown". If no such track exists, it releases the extractor
 * and throws InvalidParameterException. For video prefixes, it first probes the source through
 * ClipExtractor and copies the display-width and display-height found there into the selected
 * format. The reading methods return defaults until start is called, and start seeks to the
 * previous sync sample. All public operations are synchronized on the instance.
 */
package com.torletro.cesar.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.torletro.media.ClipExtractor;
import com.torletro.media.MediaSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;

/** A helper class, which wraps MediaExtractor for a specific MIME type. */
class TrackExtractor {
    private static final String TAG = TrackExtractor.class.getSimpleName();

    private MediaExtractor extractor;
    private MediaFormat format = null;
    private boolean started = false;

    TrackExtractor(final String srcDocument, final String mimePrefix) throws IOException {
        MediaFormat extraFormat = null;
        // Only video prefixes trigger the extra probe. For any other prefix extraFormat stays
        // null.
        if ((mimePrefix != null) && mimePrefix.startsWith("video/")) {
            extraFormat = probeFormat(srcDocument, mimePrefix);
        }

        extractor = new MediaExtractor();
        // If setDataSource fails, the extractor is released before the exception is rethrown.
        try {
            extractor.setDataSource(srcDocument);
        } catch (final IOException | RuntimeException e) {
            release();
            throw e;
        }

        int targetTrack = -1;
        final int trackCount = extractor.getTrackCount();
        for (int index = 0; index < trackCount; ++index) {
            final MediaFormat trackFormat = extractor.getTrackFormat(index);
            final String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            // Prefix "audio/" matches "audio/mp4a-latm". A null prefix matches no track, so
            // construction throws.
            if ((mime != null) && (mimePrefix != null) && mime.startsWith(mimePrefix)
                 && !mime.toLowerCase(Locale.ENGLISH).contains("unknown")) {
                targetTrack = index;
                extractor.selectTrack(targetTrack);
                format = trackFormat;
                break;
            }
        }
        if (targetTrack < 0) {
            release();
            throw new InvalidParameterException("Could not find any track("
                    + trackCount +") of specific MIME Type: prefix:" + mimePrefix + ", path:" + srcDocument + ", extra:" + extraFormat);
        }

        // Take over the display size found by the probe
        if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)
             && (extraFormat != null)
             && extraFormat.containsKey("display-width") && extraFormat.containsKey("display-height")) {
            // Both keys are copied only when the selected format has a width and a height and the
            // probe found both display keys.
            format.setInteger("display-width", extraFormat.getInteger("display-width"));
            format.setInteger("display-height", extraFormat.getInteger("display-height"));
        }
    }

    /**
     * Returns the last track format examined. That is the first match when one exists, otherwise
     * the final track's format, or null if opening fails before any track is read. Exceptions are
     * swallowed, and the probe extractor is released on every path.
     */
    private static MediaFormat probeFormat(final String srcDocument, final String mimePrefix) {
        // Probe the track formats with the FFmpeg extractor
        MediaFormat extraFormat = null;
        final HashMap<String, String> map = new HashMap<>();
        map.put("CL-Use-FFmpeg-Extractor", "1");
        final MediaSource.Builder builder = new MediaSource.Builder(srcDocument);
        builder.options = map;
        final MediaSource source = builder.build();
        ClipExtractor clipExtractor = null;
        try {
            clipExtractor = ClipExtractor.open(source, true);
            for (int i=0; i < clipExtractor.getTrackCount(); ++i) {
                extraFormat = clipExtractor.getTrackFormat(i);
                if (extraFormat.containsKey(MediaFormat.KEY_MIME) && extraFormat.getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                    break;
                }
            }
        } catch (final Exception e) {
            // Return whatever format was found so far
        } finally {
            if (clipExtractor != null) {
                clipExtractor.release();
            }
        }
        return extraFormat;
    }

    final synchronized MediaFormat getFormat() {
        return format;
    }

    /**
     * Returns false before start. After that it returns MediaExtractor.advance, which is false
     * once no samples remain.
     */
    final synchronized  boolean advance() {
        return started && extractor.advance();
    }

    /**
     * started must be set first, because seekTo does nothing while it is false.
     */
    final synchronized void start(final long in) {
        started = true;
        seekTo(in, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * Clearing started makes the reading methods return defaults instead of using the nulled
     * extractor. The constructor also calls this on failure.
     */
    final synchronized void release() {
        started = false;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    final synchronized long getSampleTime() {
        return started ? extractor.getSampleTime() : 0;
    }

    /**
     * Writes the current sample at offset 0 of buffer and returns its byte count, or -1 from
     * MediaExtractor when no sample remains. It returns 0 before start.
     */
    final synchronized int readSample(final ByteBuffer buffer) {
        return started ? extractor.readSampleData(buffer, 0) : 0;
    }

    /**
     * Returns false without seeking before start. A true result means only that the seek was
     * issued.
     */
    final synchronized boolean  seekTo(final long ln, final int seekMode) {
        if (!started) {return false;}

        extractor.seekTo(ln, seekMode);
        return true;
    }
}
