package com.valmedex.actionvideo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.torletro.transcode.Transcoder;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.TimelineClip;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.TreeSet;

/**
 * What Robolectric's media shadows leave out, as a device has it (registered in
 * robolectric.properties, so every test runs in the one sandbox).
 */
public final class MediaShadows {
    public static final int VIDEO_SAMPLE = 64, AUDIO_SAMPLE = 4096;

    private MediaShadows() {
    }

    /**
     * A clip file's tracks, timed as TimedExtractor reads them: H.264 at fps frames a second and
     * AAC at 48 kHz stereo, whose samples hold a steady PCM level. Pass-through decoders for both
     * (see playback) make the AAC samples the PCM heard. A width of 0 seeds the sound alone.
     */
    public static void seedClip(String path, int width, int height, int fps, long durationUs, short level) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, VIDEO_SAMPLE);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_SAMPLE);
        audio.setLong(MediaFormat.KEY_DURATION, durationUs);
        ByteBuffer pcm = ByteBuffer.allocate(AUDIO_SAMPLE * (int) (durationUs / 1000 * 48 / 1024 + 1)).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort(level);
        DataSource source = DataSource.toDataSource(path);
        if (width > 0) {
            ShadowMediaExtractor.addTrack(source, video, new byte[VIDEO_SAMPLE * (int) (durationUs * fps / 1000000)]);
        }
        ShadowMediaExtractor.addTrack(source, audio, pcm.array());
    }

    /** A 320x180 clip file seeded as seedClip does, placed on the timeline at beginUs. */
    public static TimelineClip clip(String name, long beginUs, long durationUs, short level) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        new FileOutputStream(file).close();
        seedClip(file.getPath(), 320, 180, 30, durationUs, level);

        MediaClip2 media = new MediaClip2(file.getPath());
        media.mimeType = "video/mp4";
        media.width = 320;
        media.height = 180;
        media.outTimeUs = media.originalDurationUs = durationUs;
        TimelineClip clip = new TimelineClip();
        clip.clip = media;
        clip.beginUs = beginUs;
        clip.endUs = beginUs + durationUs;
        return clip;
    }

    /**
     * What the player needs here: decoders for seedClip's tracks that pass each sample through,
     * GLES 3, and an AudioTrack that takes as long as the samples written to it play (48 kHz stereo).
     */
    public static void playback() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                Thread.sleep(data.length / 192);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ConfigurationInfo gles3 = new ConfigurationInfo();
        gles3.reqGlEsVersion = 0x30000;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles3);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(VIDEO_SAMPLE, VIDEO_SAMPLE, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(AUDIO_SAMPLE, AUDIO_SAMPLE, (in, out) -> out.put(in)));
    }

    /**
     * Sample times: a seeded track whose format gives a max-input-size (the decoder's input buffer
     * size) is read as equal samples of that size, each a sync sample, one frame (video, at its
     * frame rate) or 1024 PCM frames (audio) apart. Other tracks keep the stock answers (time 0).
     * As on a device, several tracks may be selected: their samples come in time order.
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        private final TreeSet<Integer> selected = new TreeSet<>();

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

        /** As on a device, a copy, which the caller may change (MediaProbe clears its frame rate). */
        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return new MediaFormat(super.getTrackFormat(index));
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
            for (int track : selected) {
                ReflectionHelpers.setField(this, "selectedTrackIndex", track);
                if (timed()) {
                    long ahead = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? sampleUs() - 1 : 0;
                    long sample = (Math.max(0, timeUs) + ahead) / sampleUs();
                    positions()[track()] = (int) Math.min(sample * sampleBytes(), length());
                }
            }
            interleave();
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
            interleave();
        }

        @Implementation
        protected void unselectTrack(int index) {
            selected.remove(index);
            interleave();
        }

        @Implementation
        protected boolean advance() {
            boolean advanced = super.advance();
            interleave();
            return advanced;
        }

        /** Makes current the selected track with the earliest sample left (else the first selected). */
        private void interleave() {
            int next = selected.isEmpty() ? -1 : selected.first();
            long nextUs = Long.MAX_VALUE;
            for (int track : selected) {
                ReflectionHelpers.setField(this, "selectedTrackIndex", track);
                if (positions()[track] < length() && getSampleTime() < nextUs) {
                    next = track;
                    nextUs = getSampleTime();
                }
            }
            ReflectionHelpers.setField(this, "selectedTrackIndex", next);
        }
    }

    /**
     * An encoder on the codec list, named as a device's are (OMX.*), whose output is the first KiB
     * of each input; its buffers hold a 1080p frame.
     */
    public static void encoder(String name, MediaFormat format) {
        boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(video ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        int size = 1920 * 1088 * 3 / 2;
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(size, size,
                (in, out) -> out.put((ByteBuffer) in.limit(in.position() + Math.min(in.remaining(), 1024)))));
    }

    /** Robolectric's scanner never answers; a device's answers with the file's uri. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            ShadowMediaScannerConnection.scanFile(context, paths, types, null);
            if (callback != null) callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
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

    /**
     * The four shadows below act only on a Transcoder's thread (the converter service's reverse);
     * elsewhere the encoder has no input surface, as with the stock shadows, so the export's
     * Producer keeps its buffer path.
     */
    static boolean converting() {
        return Thread.currentThread() instanceof Transcoder;
    }

    /** A device's encoder fed from its input Surface: each swapped frame reaches it as an input buffer. */
    @Implements(MediaCodec.class)
    public static class SurfaceInputCodec extends MediaShadows.NamedCodec {
        private static MediaCodec surfaceEncoder;
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            if (!converting()) return null;
            surfaceEncoder = codec;
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            if (converting()) feed(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        static void feed(byte[] data, int flags) {
            int index = surfaceEncoder.dequeueInputBuffer(1000000);
            surfaceEncoder.getInputBuffer(index).put(data);
            surfaceEncoder.queueInputBuffer(index, 0, data.length, EglTime.timeNs / 1000, flags);
        }
    }

    /** The GPU: a frame drawn is the last luma value uploaded. */
    @Implements(GLES20.class)
    public static class Gpu extends ShadowGLES20 {
        private static byte luma;

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
            if (converting()) luma = ((ByteBuffer) pixels).get(((ByteBuffer) pixels).position());
        }
    }

    /** A swap hands the frame to the encoder; a stalled GPU holds it until the thread is interrupted. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        public static volatile boolean stall, stalled;

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            if (!converting()) return ShadowEGL14.eglSwapBuffers(display, surface);
            stalled = stall;
            try {
                Thread.sleep(stall ? 60000 : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            SurfaceInputCodec.feed(new byte[]{Gpu.luma}, 0);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglTime {
        private static long timeNs;

        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long time) {
            if (converting()) timeNs = time;
            return true;
        }
    }
}
