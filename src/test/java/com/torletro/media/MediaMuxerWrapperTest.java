/*
 * Seeds a 2048-byte H.264 track into the extractor shadow, reads it through ClipExtractor into a 1
 * KiB buffer and writes each sample through MediaMuxerWrapper, then checks that the output file
 * holds the seeded bytes. The wrapper's muxer is started after addTrack and is stopped and
 * released before the file is read.
 */
package com.torletro.media;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** A seeded clip's track copied sample by sample into a new file through the platform muxer. */
@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {
    @Test
    public void writesTheTrackSamples() throws Exception {
        byte[] samples = new byte[2048];
        // Each byte is its index modulo 256, so a dropped or reordered sample would change the
        // file.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) i;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/in.mp4"), format, samples);
        ClipExtractor extractor = ClipExtractor.create(new MediaSource.Builder("/sdcard/in.mp4").build());
        extractor.selectTrack(0);
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out.mp4");

        MediaMuxerWrapper muxer = MediaMuxerWrapper.createMuxer(out.getPath());
        int track = muxer.addTrack(extractor.getTrackFormat(0));
        muxer.muxer.start();
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A size of 0 or less ends the loop; clear() empties the buffer before the next read,
        // after advance() has moved to the next sample.
        for (int size; (size = extractor.readSampleData(buffer)) > 0; extractor.advance(), buffer.clear()) {
            // Each sample is stamped 33333 µs after the previous one, about one frame at 30 fps;
            // the first gets 33333 because a new BufferInfo starts at 0.
            info.set(0, size, info.presentationTimeUs + 33333, 0);
            buffer.flip();
            muxer.writeSampleData(track, buffer, info);
        }
        muxer.muxer.stop();
        muxer.muxer.release();
        extractor.release();

        // The file must hold the samples back to back, byte for byte.
        assertArrayEquals(samples, Files.readAllBytes(out.toPath()));
    }
}
