package com.valmedex.actionvideo;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * What Robolectric's media shadows leave out, as a device has it (registered in
 * robolectric.properties, so every test runs in the one sandbox).
 */
public final class MediaShadows {
    private MediaShadows() {
    }

    /**
     * Sample times: a seeded track whose format gives a max-input-size (the decoder's input buffer
     * size) is read as equal samples of that size, each a sync sample, one frame (video, at its
     * frame rate) or 1024 PCM frames (audio) apart. Other tracks keep the stock answers (time 0).
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        private int track() {
            return super.getSampleTrackIndex();
        }

        private int[] positions() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }

        private int length() {
            List<?> tracks = ReflectionHelpers.getField(this, "tracks");
            return ReflectionHelpers.<byte[]>getField(tracks.get(track()), "sampleData").length;
        }

        private long sampleUs() {
            MediaFormat format = getTrackFormat(track());
            return format.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? 1000000L / format.getInteger(MediaFormat.KEY_FRAME_RATE)
                    : 1024L * 1000000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        private int sampleBytes() {
            return getTrackFormat(track()).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        }

        private boolean timed() {
            return track() >= 0
                    && getTrackFormat(track()).containsKey(MediaFormat.KEY_MAX_INPUT_SIZE);
        }

        /** As on a device, no track once a timed one is read to its end. */
        @Implementation
        protected int getSampleTrackIndex() {
            return timed() && positions()[track()] >= length() ? -1 : track();
        }

        @Implementation
        protected long getSampleTime() {
            if (!timed()) {
                return 0;
            }
            if (positions()[track()] >= length()) {
                return -1;
            }
            return positions()[track()] / sampleBytes() * sampleUs();
        }

        @Implementation
        protected int getSampleFlags() {
            return !timed() || getSampleTime() < 0 ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            if (timed()) {
                long ahead = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? sampleUs() - 1 : 0;
                long sample = (Math.max(0, timeUs) + ahead) / sampleUs();
                positions()[track()] = (int) Math.min(sample * sampleBytes(), length());
            }
        }
    }

    /** A codec made for a MIME type is named after it ("test.video/avc"). */
    @Implements(MediaCodec.class)
    public static class NamedCodec extends ShadowMediaCodec {
        private String name;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            this.name = nameIsType ? "test." + name : name;
        }

        @Implementation
        protected String getCanonicalName() {
            return name;
        }
    }
}
