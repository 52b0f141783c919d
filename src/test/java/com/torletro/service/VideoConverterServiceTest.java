/*
 * Runs the converter service's reverse through ConversionServiceClient, with the service bound
 * in-process and pass-through codec shadows, then checks the listener's events and the muxed file.
 * setUp binds the service, registers the codecs and seeds a four-frame clip. Each test starts a
 * conversion, and await() runs the main looper until a done or error event arrives. The listener
 * appends every callback to events as a string, and the assertions compare that list as a whole.
 */
package com.torletro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.torletro.service.videoconvert.ConversionServiceClient;
import com.torletro.util.ConversionListener;
import com.valmedex.actionvideo.MediaShadows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The converter service bound as ConversionServiceClient binds it. The clip is seeded into the
 * extractor shadow: four 16x16 YUV frames whose bytes are their number (1..4); the codec shadows
 * pass data through, and the GPU/EGL shadows of MediaShadows hand each drawn frame's luma to the encoder,
 * so the muxed file holds one byte per frame in the order the frames were written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaShadows.SurfaceInputCodec.class, MediaShadows.Gpu.class, MediaShadows.Egl.class, MediaShadows.EglTime.class})
public class VideoConverterServiceTest {
    private final List<String> events = new ArrayList<>();
    private ConversionServiceClient client;
    private String path;

    @Before
    public void setUp() throws Exception {
        // Both flags are static and so outlive a test: a stall left set would make the next
        // conversion sleep for up to a minute in each swap.
        MediaShadows.Egl.stall = MediaShadows.Egl.stalled = false;
        ShadowEnvironment.setExternalStorageState("mounted");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoConverterService service = Robolectric.buildService(VideoConverterService.class).create().get();
        // Binding to the service's component name now hands back this in-process service's binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, VideoConverterService.class), service.onBind(null));
        client = new ConversionServiceClient(activity, "ActionVideo", "converted");
        // The extractor shadow reads a sample as the decoder's input buffer size: one frame of 16x16 YUV 4:2:0.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(384, 384, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", copy);
        ShadowMediaCodec.addEncoder("video/avc", copy);
        File clip = new File(activity.getFilesDir(), "clip.mp4");
        // The file only has to exist: a path with no file behind it ends in an error, while the
        // track data comes from the extractor shadow.
        Files.write(clip.toPath(), new byte[1]);
        path = clip.getPath();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 16, 16);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        // 384 = 16 × 16 × 3 / 2, the size of one YUV 4:2:0 frame, which matches the codec buffers
        // above.
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 384);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        video.setInteger("rotation-degrees", 0);
        // Four frames at 10 fps last 400000 µs, 100000 µs each.
        video.setLong(MediaFormat.KEY_DURATION, 400000L);
        byte[] frames = new byte[4 * 384];
        // i / 384 + 1 gives bytes 0..383 the value 1, bytes 384..767 the value 2, and so on up to
        // 4.
        for (int i = 0; i < frames.length; i++) frames[i] = (byte) (i / 384 + 1);
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaExtractor.addTrack(source, video, frames);
    }

    @Test
    public void reverseWritesTheFramesBackwards() throws Exception {
        client.reverse(path, 16, 0, 400000L, listener());
        await();
        String done = events.get(events.size() - 1);
        // Progress comes in 25 % steps and then done; replaceAll strips the absolute output path
        // after "done", so the expected string does not depend on where the file was written.
        assertEquals("[25, 50, 75, 100, done]", events.toString().replaceAll(" /.*]", "]"));
        // substring(5) drops "done " and leaves the path; each muxed byte is a frame number, so 4,
        // 3, 2, 1 means the frames were written last first.
        assertArrayEquals(new byte[]{4, 3, 2, 1}, Files.readAllBytes(new File(done.substring(5)).toPath()));
    }

    @Test
    public void cancelAndAMissingClipReachTheListenerAsErrors() throws Exception {
        // With stall set, the first eglSwapBuffers on the transcoder thread sets stalled and
        // sleeps until it is interrupted, so the loop below waits until the conversion is held
        // mid-frame.
        MediaShadows.Egl.stall = true;
        client.reverse(path, 16, 0, 400000L, listener());
        while (!MediaShadows.Egl.stalled) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        client.stopConversion();
        await();
        // After the cancel, the listener gets a single error and no progress or done event.
        assertEquals("[error 41218]", events.toString());

        // events is shared by both conversions, so it is emptied before the second one.
        events.clear();
        // A path with no file and no seeded track ends in a different error code from the cancel.
        client.reverse(path + ".gone", 16, 0, 400000L, listener());
        await();
        assertEquals("[error 40968]", events.toString());
    }

    private void await() throws InterruptedException {
        // Gives up after 1000 rounds of about 10 ms each, about 10 s, without failing; the
        // assertions then report whatever arrived.
        for (int i = 0; i < 1000 && !events.toString().matches(".*(done|error).*"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private ConversionListener listener() {
        return new ConversionListener() {
            @Override
            public void onConverted(String path) {
                events.add("done " + path);
            }

            @Override
            public void onProgress(int progress) {
                events.add("" + progress);
            }

            @Override
            public void onError(int code) {
                events.add("error " + code);
            }
        };
    }
}
