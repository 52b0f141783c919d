/*
 * Runs Player end to end over a two-clip movie and checks its listener events, its reported
 * position and the PCM it writes, across playing to the end, seeking into the second clip,
 * pausing, and a decoder error. setUp installs the playback shadows and an AudioTrack listener
 * that collects every written 16-bit little-endian sample into heard. It also sets a Player
 * listener that appends event names to events. Each test prepares, waits with waitFor while
 * pumping the main looper, then asserts. Each clip is made with its own sample value, 1000 or
 * 2000, so heard shows which clip's audio was played.
 */
package com.torletro.cesar.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.torletro.cesar.timeline.Movie;
import com.valmedex.actionvideo.MediaShadows;
import com.valmedex.actionvideo.timeline.Timeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The preview player over a movie of two clips, built by the app's Timeline. Each clip file has an
 * H.264 track (30 fps) and an AAC track (48 kHz stereo) seeded into the extractor shadow; the codec
 * shadow's "decoders" pass the samples through, so the AAC samples are the PCM heard.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * VIDEO_SAMPLE is passed as both buffer sizes of the failing decoder. Each clip lasts 600 ms,
     * so the movie lasts 1.2 s.
     */
    private static final int VIDEO_SAMPLE = MediaShadows.VIDEO_SAMPLE, CLIP_MS = 600;

    /**
     * Names of listener callbacks in arrival order; some tests compare the whole list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Guarded by its own monitor: the listener appends on the thread that writes audio, and tests
     * read the list inside synchronized blocks.
     */
    private final List<Short> heard = new ArrayList<>();
    /** Keeps the samples written to the AudioTrack (which MediaShadows.playback has take as long as they play). */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> {
        // Each written byte array is read as little-endian 16-bit samples; a trailing odd byte is
        // skipped by the remaining() >= 2 check.
        ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (heard) {
            while (pcm.remaining() >= 2) heard.add(pcm.getShort());
        }
    };
    private Player player;
    private Movie movie;

    @Before
    public void setUp() throws IOException {
        MediaShadows.playback();
        // The listener is registered through a static ShadowAudioTrack method, so tearDown removes
        // it again after each test.
        ShadowAudioTrack.addAudioDataListener(audioListener);
        Timeline timeline = new Timeline();
        // Both clips go on track 0. The second starts at 600,000 us, where the first ends, so the
        // movie spans 1,200,000 us, as playsTheMovieToItsEnd asserts.
        timeline.insertClip(0, -1, MediaShadows.clip("a.mp4", 0, CLIP_MS * 1000L, (short) 1000));
        timeline.insertClip(0, -1, MediaShadows.clip("b.mp4", CLIP_MS * 1000L, CLIP_MS * 1000L, (short) 2000));
        movie = timeline.buildSequence();

        player = new Player(false);
        player.setListener(new Player.Listener() {
            @Override public void onReady() { events.add("ready"); }
            @Override public void onPause() { events.add("pause"); }
            @Override public void onResume() { events.add("resume"); }
            @Override public void onSeekDone() { events.add("seek"); }
            @Override public void onEnd() { events.add("end"); }
        });
        player.setSurfaceSize(320, 180);
        SurfaceTexture texture = new SurfaceTexture(0);
        player.setSurface(texture, new Surface(texture));
    }

    @After
    public void tearDown() {
        player.stop();
        ShadowAudioTrack.removeAudioDataListener(audioListener);
    }

    /** Sleeps for real: Robolectric's SystemClock.sleep only moves its own clock. */
    private static void nap(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Same polling loop as in ParticleCutTest, but with a 10 s limit.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Blocks until onReady. events is never cleared, so "ready" stays its first entry.
     */
    private void prepare(long positionUs) throws Exception {
        player.prepare(movie, positionUs);
        waitFor(() -> events.contains("ready"));
    }

    @Test
    public void playsTheMovieToItsEnd() throws Exception {
        prepare(0);
        // Two 600 ms clips give 1,200,000 us.
        assertEquals(2 * CLIP_MS * 1000L, player.getDuration());
        player.resume();
        List<Long> positions = new ArrayList<>();
        // Records the position once per poll, so at least one value taken mid-play, between 0 and
        // the duration, can be found afterwards.
        waitFor(() -> {
            positions.add(player.getPosition());
            return events.contains("end");
        });
        // Exactly these three events in this order; plain playback must raise no pause or seek
        // events.
        assertEquals(Arrays.asList("ready", "resume", "end"), events);
        assertTrue(positions.toString(), positions.stream().anyMatch(p -> p > 0 && p < 2 * CLIP_MS * 1000L));
        synchronized (heard) {
            // Both clips' sample values reached the AudioTrack, so the audio crossed the clip
            // boundary.
            assertTrue(heard.contains((short) 1000));
            assertTrue(heard.contains((short) 2000));
        }
    }

    @Test
    public void seekThenPlayResumesFromTheSoughtTime() throws Exception {
        prepare(0);
        player.seekTo(CLIP_MS * 1000L + 100000L, false);
        waitFor(() -> events.contains("seek"));
        // The player moves a seek 40 ms on (toSourceTime), so the engine lands on the next frame.
        long sought = player.getPosition();
        // Accepts positions from 700,000 us up to but not including 750,000 us, which leaves room
        // for the 40 ms shift; 740,000 would pass.
        assertTrue(String.valueOf(sought), sought >= CLIP_MS * 1000L + 100000L && sought < CLIP_MS * 1000L + 150000L);
        player.resume();
        waitFor(() -> events.contains("end"));
        synchronized (heard) {
            assertTrue(heard.contains((short) 2000));
            // The absence of 1000 shows that playback after the seek never wrote the first clip's
            // audio.
            assertFalse(heard.contains((short) 1000));
        }
    }

    @Test
    public void pauseStopsThePosition() throws Exception {
        prepare(0);
        player.resume();
        // Waits for more than 200 ms of position before pausing, so the pause lands mid-movie.
        waitFor(() -> player.getPosition() > 200000L);
        player.pause();
        waitFor(() -> events.contains("pause"));
        long paused = player.getPosition();
        // After 300 ms of real time and a drained main looper, the position must be unchanged and
        // short of the 1.2 s end, with no end event.
        nap(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, player.getPosition());
        assertTrue(paused < 2 * CLIP_MS * 1000L);
        assertFalse(events.contains("end"));
    }

    /** A decoder failing on the first sample reaches the player's error handler, which drops the play queued behind the prepare. */
    @Test
    public void decodingErrorReachesTheErrorHandler() throws Exception {
        CountDownLatch playQueued = new CountDownLatch(1);
        // Replaces the H.264 decoder with one that blocks until playQueued is counted down and
        // then throws on the first sample it receives.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(VIDEO_SAMPLE, VIDEO_SAMPLE, (in, out) -> {
            try {
                playQueued.await();
            } catch (InterruptedException ignored) {
            }
            throw new IllegalStateException("broken stream");
        }));
        // prepare and resume are issued back to back before the decoder is released, so the play
        // request is already queued when decoding fails.
        player.prepare(movie, 0);
        player.resume();
        playQueued.countDown();
        // "ready" still arrives. The nap and looper drain give any resume, pause or end event time
        // to appear, and the assert requires that none did.
        waitFor(() -> events.contains("ready"));
        nap(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready"), events);
    }
}
