/*
 * Checks the thumbnail loader and the clip strip view. A rotated 0.4 s clip is registered with the
 * extractor, the metadata retriever and the codec list, then frames are requested at 0 and 0.2 s.
 * The first load decodes them through the surface path, and a second load must hand back the same
 * Bitmap objects from the cache. The listener adds every frame and every ready bitmap to the two
 * lists below. A strip laid out with no height must ask for no thumbnails at all.
 */
package com.valmedex.actionvideo.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;

import com.torletro.util.FileUtils;
import com.valmedex.actionvideo.widget.ClipThumbnailHostView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Clip strip thumbnails: decoded through VideoFrameFetcher's surface path (GL draws nothing here,
 * so a frame is blank, at the size and turn the path computes), then served from the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThumbnailLoaderTest.ShadowEglQuery.class)
public class ThumbnailLoaderTest {
    /** Robolectric's EGL14 lacks these three calls, which a device's EGL answers. */
    @Implements(EGL14.class)
    public static class ShadowEglQuery extends ShadowEGL14 {
        /**
         * Reports success and leaves the value array unchanged, so the decoding path's surface
         * query goes on.
         */
        @Implementation
        protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset) {
            return true;
        }

        /**
         * Reports success, so the surface teardown finishes without error.
         */
        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        /**
         * Reports success, so the context teardown finishes without error.
         */
        @Implementation
        protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }
    }

    /**
     * Every bitmap passed to onFrameLoaded, in the order it arrives.
     */
    private final List<Bitmap> frames = new ArrayList<>();
    /**
     * Every bitmap passed to onBitmapReady.
     */
    private final List<Bitmap> ready = new ArrayList<>();

    @Test
    public void framesAtTwoTimesThenFromTheCache() throws Exception {
        // Robolectric's extractor can't seek back (seekTo does nothing, sample times read 0), so in
        // this 0.4 s clip the frame at 0.2 s decodes on from the first and the end frame is the last.
        String path = "/sdcard/DCIM/clip.mp4";
        // 640x360 is the size that, once scaled and rotated, gives the 108x192 checked below.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        format.setLong(MediaFormat.KEY_DURATION, 400000L);
        // The track's 90-degree rotation, which the metadata at 618 also reports.
        format.setInteger("rotation", 90);
        DataSource source = DataSource.toDataSource(path);
        // 3000 bytes of sample data for the one track at this path.
        ShadowMediaExtractor.addTrack(source, format, new byte[3000]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // A software AVC decoder accepting this format and a flexible YUV 4:2:0 colour format, so
        // the loader can find a decoder for the track.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder").setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Mounted external storage, so the disk cache is used.
        ShadowEnvironment.setExternalStorageState("mounted");
        // Two timestamps in µs: 0 and 200000 (0.2 s).
        ThumbnailLoader.ThumbnailRequest request = new ThumbnailLoader.ThumbnailRequest(path, Arrays.asList(0L, 200000L), listener());

        // Blocks until the first load is done, allowing up to 60 s.
        ThumbnailLoader.loadThumbnails(request).get(60, TimeUnit.SECONDS);
        assertEquals(2, frames.size());
        assertEquals(2, ready.size());
        for (Bitmap frame : frames) {
            // 640x360 fits 192x192 as 192x108, turned upright by the track's 90 degrees.
            assertEquals(108, frame.getWidth());
            assertEquals(192, frame.getHeight());
        }

        // Copies are kept before the lists are cleared, so the second load's bitmaps can be
        // compared by identity.
        List<Bitmap> decoded = new ArrayList<>(frames);
        List<Bitmap> decodedEnds = new ArrayList<>(ready);
        frames.clear();
        ready.clear();
        // The disk copy is written in the background; a cached frame counts only once its file exists.
        File dir = new File(FileUtils.getCacheDirectory(RuntimeEnvironment.getApplication()), "ClipCache");
        // Polls every 10 ms for up to 500 rounds (5 s) until the cache directory lists at least
        // three entries.
        for (int i = 0; i < 500 && (dir.list() == null || dir.list().length < 3); i++) {
            Thread.sleep(10);
        }
        Future<?> rest = ThumbnailLoader.loadThumbnails(request);
        // Checked before the future completes: the cached frames are delivered before
        // loadThumbnails returns, and they are the same Bitmap objects.
        assertSame(decoded.get(0), frames.get(0));
        assertSame(decoded.get(1), frames.get(1));
        assertSame(decodedEnds.get(1), ready.get(1));
        // Waits for whatever work the second load still runs, up to 60 s.
        rest.get(60, TimeUnit.SECONDS);
        // Finishing the rest adds no more frames after the two from the cache.
        assertEquals(2, frames.size());
    }

    @Test
    public void aStripWithWidthButNoHeightAsksForNoFrames() {
        ClipThumbnailHostView strip = new ClipThumbnailHostView(RuntimeEnvironment.getApplication());
        strip.setFilePath("/sdcard/DCIM/clip.mp4");
        // A width of 600 with a height of 0.
        strip.layout(0, 0, 600, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No thumbnail child views were added once the posted work ran.
        assertEquals(0, strip.getChildCount());
    }

    private ThumbnailLoader.ThumbnailListener listener() {
        return new ThumbnailLoader.ThumbnailListener() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ready.add(bitmap);
            }

            @Override
            public void onFrameLoaded(int index, long timestamp, Bitmap bitmap) {
                frames.add(bitmap);
            }
        };
    }
}
