package com.valmedex.actionvideo;

import android.content.ContentValues;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.MediaStoreStandIn;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test data on the media store stand-in: clips are real files; what the device's decoders would
 * read from them is given to Robolectric's MediaExtractor shadow, and the codec list gets decoders
 * for H.264 video and AAC audio.
 */
public class TestMediaStore extends MediaStoreStandIn {
    public static final String VIDEO = "video/avc";
    public static final String AUDIO = "audio/mp4a-latm";

    public static TestMediaStore install() {
        addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(VIDEO, 1920, 1088))
                .setColorFormats(new int[]{COLOR_FormatYUV420Flexible})
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{avcHigh51()}));
        addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(AUDIO, 48000, 2))
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]));
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    private static void addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.decoder")
                .setCapabilities(capabilities.build()).build());
    }

    private static MediaCodecInfo.CodecProfileLevel avcHigh51() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        return level;
    }

    /**
     * Writes a clip file with one track of the given codec and registers it: a video clip in the
     * video table, an audio one in the audio table. Returns its content uri.
     */
    public Uri addClip(File folder, String name, String codec, int width, int height, long durationMs,
                       long dateTaken) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[(int) (durationMs / 10)]);
        }
        boolean video = describe(file, codec, width, height, durationMs);
        ContentValues values = new ContentValues();
        values.put("mime_type", video ? "video/mp4" : "audio/mp4");
        values.put("width", width);
        values.put("height", height);
        values.put("duration", durationMs);
        values.put("datetaken", dateTaken);
        values.put("artist", video ? null : "Artist of " + name);
        return addRow(video ? "video" : "audio", file, values);
    }

    /**
     * Tells the decoder shadows what the file holds: one track of the given codec, size and
     * duration, as MediaExtractor and MediaMetadataRetriever would read it. True for video.
     */
    public static boolean describe(File file, String codec, int width, int height, long durationMs) {
        boolean video = codec.startsWith("video/");
        MediaFormat format = video ? MediaFormat.createVideoFormat(codec, width, height)
                : MediaFormat.createAudioFormat(codec, 48000, 2);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[0]);
        metadata(file, width, height, durationMs);
        return video;
    }

    /** What MediaMetadataRetriever reads from the file. */
    public static void metadata(File file, int width, int height, long durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
    }

    /** Runs the main looper while the app's background tasks work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
