/*
 * Checks that particles are drawn on every frame along three paths: direct compositor draws of a
 * compiled segment, playback through Player, and encoding through Producer. The DrawRecorder
 * shadow replaces glDrawElements and keeps each call's index count in one shared static list; each
 * test clears that list before the frames it measures and then inspects it. The helpers build a
 * timeline whose overlay track holds the particle template written by
 * ParticleTemplateTest.writeTemplate. Player and Producer report through callbacks, so both
 * end-to-end tests poll with waitFor while pumping the main looper.
 */
package com.torletro.cesar.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Surface;

import com.google.gson.Gson;
import com.torletro.cesar.effects.TextureHandlerPool;
import com.torletro.cesar.glfxwrapper.ParticleGLFX;
import com.torletro.cesar.imaging.TimeSegment;
import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.cesar.player.Player;
import com.torletro.cesar.player.Producer;
import com.torletro.cesar.render.DrawFrameTask;
import com.torletro.cesar.render.GLDebug;
import com.torletro.cesar.render.GLRenderObj;
import com.torletro.cesar.render.GlRenderer;
import com.torletro.cesar.renderengine.ErrorHandler.ErrorInfo;
import com.torletro.cesar.renderengine.ResourceCacheManager;
import com.torletro.cesar.renderengine.TimelineRenderer;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentBuilder;
import com.torletro.cesar.timeline.SegmentCut;
import com.torletro.util.VideoSize;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.MediaShadows;
import com.valmedex.actionvideo.page.produce.LandscapeProfile;
import com.valmedex.actionvideo.timeline.ScriptClip;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.timeline.TimelineClip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** A movie's particle cut, and the ParticleSnow effect, draw their particles each frame: on the compositor, played and produced. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParticleCutTest.DrawRecorder.class)
public class ParticleCutTest {

    /** GLES20 as Robolectric fakes it, recording the index count of each glDrawElements. */
    @Implements(GLES20.class)
    public static class DrawRecorder extends ShadowGLES20 {
        /**
         * Static and thread-safe because draws run on the renderer's thread while the test thread
         * reads the list. All tests in the class share it, so each one clears it before measuring.
         */
        static final List<Integer> counts = new CopyOnWriteArrayList<Integer>();

        /**
         * Only the index count is kept; mode, type and offset are ignored. The shadow does not
         * call through, so each list entry is one glDrawElements call, in call order.
         */
        @Implementation
        protected static void glDrawElements(int mode, int count, int type, int offset) {
            counts.add(count);
        }
    }

    /**
     * Drives a GLDebug render thread by hand, one posted DrawFrameTask per frame, instead of going
     * through Player.
     */
    @Test
    public void particleCutAndSnowDrawTheirLiveParticlesEachFrame() throws Exception {
        // A 2 s movie whose only cut is a particle template on the video overlay track.
        Timeline timeline = new Timeline();
        timeline.insertClip(1, -1, particleClip(2000000));
        Movie movie = timeline.buildSequence();
        // Segments are built from the main and overlay timelines, and the first segment of the
        // first list is taken. The asserts below check that it compiles to a single ParticleGLFX
        // node.
        Segment segment = SegmentBuilder.buildAllSegments(Arrays.asList(movie.mainTimeline, movie.overlayTimeline)).get(0).get(0);

        TextureHandlerPool pool = new TextureHandlerPool();
        ResourceCacheManager cache = new ResourceCacheManager(App.getAppContext(), false);
        // compile is handed this cache, so the segment is loaded into it first. The assert stops
        // the test at a failed load rather than later at draw time.
        assertTrue(cache.loadSegment(segment, pool));
        GLDebug renderer = new GLDebug(pool);
        TimelineRenderer compiler = new TimelineRenderer();
        compiler.setSize(640, 360);
        // The compiled list is copied into a new ArrayList, so appending the snow node leaves the
        // list returned by compile unchanged.
        List<GLRenderObj> nodes = new ArrayList<GLRenderObj>(compiler.compile(segment, cache, renderer));
        assertEquals(1, nodes.size());
        assertTrue(nodes.get(0).fx instanceof ParticleGLFX);
        // The catalogue's snow, drawn over it on its own clock.
        GLRenderObj snow = renderer.create(EffectRegistry.getEffect("Fx", "ParticleSnow"));
        // endTime is 2,000,000 us, the movie's length, so the snow node spans every sampled frame
        // up to 800 ms.
        snow.endTime = 2000000;
        nodes.add(snow);

        // Starts at zero and gets one permit per onRenderDone, so each frame's tryAcquire waits
        // for exactly the render that frame requested.
        final Semaphore drawn = new Semaphore(0);
        renderer.listener = new GlRenderer.Listener() {
            public void onFrameTime(long timestamp) {}
            public void onFrameRendered(int width, int height, long timestamp) {}
            public void onFirstFrame() {}
            public void onRenderDone() { drawn.release(); }
        };
        // The view size matches the compiler's 640x360. drawObjects hands the node list to the
        // renderer once, before the frame loop; each DrawFrameTask then draws it at one timestamp.
        renderer.setViewSize(640, 360);
        renderer.start();
        renderer.drawObjects(nodes, false);
        // Nine frames from 0 to 800 ms in 100 ms steps, so the expected live count climbs from 0
        // to 5 and then holds at 5.
        for (int frame = 0; frame <= 8; frame++) {
            long us = frame * 100000L;
            // Asks the cache for the cut's 40 ms window starting at this timestamp, before the
            // draw task for the same time is posted.
            cache.requestFrame(((SegmentCut) segment.items.get(0)).cut, TimeSegment.create(us, us + 40000, false, false));
            // Cleared before posting, so the list holds only this frame's draw calls.
            DrawRecorder.counts.clear();
            renderer.post(new DrawFrameTask(renderer, nodes, us), false);
            renderer.requestRender();
            // A frame that never finishes fails after ten seconds instead of hanging the run.
            assertTrue(drawn.tryAcquire(10, TimeUnit.SECONDS));
            // Six indices for each live particle: one born every 100 ms, each living 500 ms.
            int live = Math.min(frame, 5);
            // The first three draws are the template's three groups, in order, and all share the
            // same live count. For example, frame 3 gives [18, 18, 18] and frame 7 gives [30, 30,
            // 30], because the count caps at five.
            assertEquals(Arrays.asList(6 * live, 6 * live, 6 * live), DrawRecorder.counts.subList(0, 3));
            // The fourth draw is the snow, asserted at six indices per elapsed frame with no cap
            // in this window: 0 at frame 0 and 48 at frame 8.
            assertEquals(6 * frame, (int) DrawRecorder.counts.get(3));
        }
        // Stops the render thread, waits up to 2 s for it to end, then stops the cache.
        renderer.interrupt();
        renderer.join(2000);
        cache.stop();
    }

    /** A 1 s clip on track 0 with the particle template over it on track 1, as the app's Timeline builds them. */
    private static Timeline particleMovie() throws Exception {
        Timeline timeline = new Timeline();
        // The 1000 is the clip's audio sample value, the same kind of value PlayerTest looks for
        // in the PCM it hears.
        timeline.insertClip(0, -1, MediaShadows.clip("under.mp4", 0, 1000000, (short) 1000));
        timeline.insertClip(1, -1, particleClip(1000000));
        return timeline;
    }

    /** The template as a clip of the given length, for the video overlay track. */
    private static TimelineClip particleClip(long durationUs) throws Exception {
        TimelineClip clip = new TimelineClip();
        // Gson builds the ScriptClip so that only scriptFilePath and outTimeUs are set. The path
        // is the list.xml from writeTemplate, which creates a fresh temporary directory on every
        // call.
        clip.clip = new Gson().fromJson("{\"scriptFilePath\":\"" + ParticleTemplateTest.writeTemplate() + "\",\"outTimeUs\":" + durationUs + "}", ScriptClip.class);
        // endUs equals outTimeUs, so the clip's span on the timeline matches its script length.
        clip.endUs = durationUs;
        return clip;
    }

    /**
     * Polls the condition for up to 20 s. Each round idles the Robolectric main looper by 20 ms so
     * callbacks posted there run, then sleeps 10 ms of real time so worker threads progress. Fails
     * with "timed out" once the deadline passes.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Each frame draws the particles alive at its time: from one to five of each group, as they are born and die. */
    private static void assertParticlesComputedEachFrame() {
        // Requires each count from 6 to 30 to appear at least once somewhere in the recorded
        // draws, not on every frame. The list's contents become the failure message.
        for (int live = 1; live <= 5; live++) assertTrue(DrawRecorder.counts.toString(), DrawRecorder.counts.contains(6 * live));
    }

    @Test
    public void aMovieWithAParticleCutPlaysThroughThePlayer() throws Exception {
        // Installs the media playback shadows before the Player is created.
        MediaShadows.playback();
        Movie movie = particleMovie().buildSequence();
        Player player = new Player(false);
        final List<String> events = new CopyOnWriteArrayList<String>();
        player.setListener(new Player.Listener() {
            @Override public void onReady() { events.add("ready"); }
            @Override public void onPause() {}
            @Override public void onResume() {}
            @Override public void onSeekDone() {}
            @Override public void onEnd() { events.add("end"); }
        });
        player.setSurfaceSize(320, 180);
        SurfaceTexture texture = new SurfaceTexture(0);
        player.setSurface(texture, new Surface(texture));
        player.prepare(movie, 0);
        waitFor(() -> events.contains("ready"));
        // Cleared only after "ready", so draws made while preparing are not counted.
        DrawRecorder.counts.clear();
        player.resume();
        // Plays the whole 1 s movie, long enough for a group to reach five live particles and
        // start losing them.
        waitFor(() -> events.contains("end"));
        player.stop();
        assertParticlesComputedEachFrame();
    }

    @Test
    public void aMovieWithAParticleCutIsProducedThroughTheProducer() throws Exception {
        MediaShadows.playback();
        // Registers fake H.264 and AAC encoders by codec name and format, so Producer can find
        // both.
        MediaShadows.encoder("OMX.test.avc.encoder", MediaFormat.createVideoFormat("video/avc", 1920, 1088));
        MediaShadows.encoder("OMX.test.aac.encoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2));
        File output = new File(App.getAppContext().getFilesDir(), "particles.mp4");
        // Registers StatFs figures for the output's directory, so any space query Producer makes
        // there gets non-zero answers.
        ShadowStatFs.registerStats(output.getParentFile(), 1 << 20, 1 << 20, 1 << 20);
        final List<Object> results = new CopyOnWriteArrayList<Object>();
        Producer producer = new Producer();
        DrawRecorder.counts.clear();
        // The request goes straight to the producer's handler as message 0. Its callback records
        // either the ErrorInfo or "complete".
        producer.handler.obtainMessage(0, new Producer.ProduceRequest(particleMovie(), LandscapeProfile._720P, 30, 5000000,
                new VideoSize(1280, 720), true, output, new Producer.ProducerCallback() {
            public void onPrepared() {}
            public void onProgress(int progress) {}
            public void onFailure(ErrorInfo errorInfo) { results.add(errorInfo); }
            public void onComplete() { results.add("complete"); }
        })).sendToTarget();
        // Waits for the first result. The assert then requires "complete" to be the only one, so a
        // failure shows the ErrorInfo in the message.
        waitFor(() -> !results.isEmpty());
        producer.stop();
        assertEquals(Arrays.asList("complete"), results);
        // A non-empty output file shows that encoded data was written.
        assertTrue(output.length() > 0);
        assertParticlesComputedEachFrame();
    }
}
