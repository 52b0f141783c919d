/*
 * Feeds MediaDecodeThread a seeded clip whose only track is AC-3 or DTS family audio and checks
 * that run() ends with MEDIA_ERROR and a message naming the decoder that has no licence.
 */
package com.torletro.transcode;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** A clip's AC-3 or DTS audio (under any of their names) is refused for want of a licence. */
@RunWith(RobolectricTestRunner.class)
public class MediaDecodeThreadLicenseTest {
    @Test
    public void refusesUnlicensedAudio() {
        // Each pair is a MIME type and the decoder named in the expected message; the E-AC-3 and
        // x-ms types expect the same AC-3 name.
        String[][] cases = {{"audio/ac3", "DECODER_AC3"}, {"audio/eac3", "DECODER_AC3"},
                {"audio/x-ms-ac3", "DECODER_AC3"}, {"audio/vnd.dts.hd", "DECODER_DTS"}};
        for (String[] c : cases) {
            // Slashes become underscores, so each type gets its own path and its own seeded track.
            String path = "/sdcard/" + c[0].replace('/', '_') + ".mkv";
            MediaFormat audio = MediaFormat.createAudioFormat(c[0], 48000, 6);
            audio.setLong(MediaFormat.KEY_DURATION, 2000000L);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[1536]);
            MediaDecodeThread thread = new MediaDecodeThread();
            thread.inputPath = path;
            // run() is called on this thread, so the status can be read as soon as it returns.
            thread.run();
            // The MIME type is the assertion's message, so a failure names the case that broke.
            assertEquals(c[0], MediaDecodeThread.DecodeStatus.MEDIA_ERROR, thread.status);
            assertEquals("No license for " + c[1], thread.statusMessage);
        }
    }
}
