package com.torletro.cesar.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.google.gson.Gson;
import com.torletro.cesar.effects.TextureHandlerPool;
import com.torletro.cesar.glfxwrapper.ParticleGLFX;
import com.torletro.cesar.imaging.TimeSegment;
import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.cesar.render.DrawFrameTask;
import com.torletro.cesar.render.GLDebug;
import com.torletro.cesar.render.GLRenderObj;
import com.torletro.cesar.render.GlRenderer;
import com.torletro.cesar.renderengine.ResourceCacheManager;
import com.torletro.cesar.renderengine.TimelineRenderer;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentBuilder;
import com.torletro.cesar.timeline.SegmentCut;
import com.valmedex.actionvideo.App;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** A movie's particle cut, and the ParticleSnow effect, draw their particles each frame. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParticleCutTest.DrawRecorder.class)
public class ParticleCutTest {

    /** GLES20 as Robolectric fakes it, recording the index count of each glDrawElements. */
    @Implements(GLES20.class)
    public static class DrawRecorder extends ShadowGLES20 {
        static final List<Integer> counts = new CopyOnWriteArrayList<Integer>();

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, int offset) {
            counts.add(count);
        }
    }

    @Test
    public void particleCutAndSnowDrawTheirLiveParticlesEachFrame() throws Exception {
        // A 2 s movie whose only cut is a particle template on the video overlay track.
        ScriptClip script = new Gson().fromJson("{\"scriptFilePath\":\"" + ParticleTemplateTest.writeTemplate() + "\",\"outTimeUs\":2000000}", ScriptClip.class);
        TimelineClip clip = new TimelineClip();
        clip.clip = script;
        clip.endUs = 2000000;
        Timeline timeline = new Timeline();
        timeline.insertClip(1, -1, clip);
        Movie movie = timeline.buildSequence();
        Segment segment = SegmentBuilder.buildAllSegments(Arrays.asList(movie.mainTimeline, movie.overlayTimeline)).get(0).get(0);

        TextureHandlerPool pool = new TextureHandlerPool();
        ResourceCacheManager cache = new ResourceCacheManager(App.getAppContext(), false);
        assertTrue(cache.loadSegment(segment, pool));
        GLDebug renderer = new GLDebug(pool);
        TimelineRenderer compiler = new TimelineRenderer();
        compiler.setSize(640, 360);
        List<GLRenderObj> nodes = new ArrayList<GLRenderObj>(compiler.compile(segment, cache, renderer));
        assertEquals(1, nodes.size());
        assertTrue(nodes.get(0).fx instanceof ParticleGLFX);
        // The catalogue's snow, drawn over it on its own clock.
        GLRenderObj snow = renderer.create(EffectRegistry.getEffect("Fx", "ParticleSnow"));
        snow.endTime = 2000000;
        nodes.add(snow);

        final Semaphore drawn = new Semaphore(0);
        renderer.listener = new GlRenderer.Listener() {
            public void onFrameTime(long timestamp) {}
            public void onFrameRendered(int width, int height, long timestamp) {}
            public void onFirstFrame() {}
            public void onRenderDone() { drawn.release(); }
        };
        renderer.setViewSize(640, 360);
        renderer.start();
        renderer.drawObjects(nodes, false);
        for (int frame = 0; frame <= 8; frame++) {
            long us = frame * 100000L;
            cache.requestFrame2(((SegmentCut) segment.items.get(0)).cut, TimeSegment.create(us, us + 40000, false, false));
            DrawRecorder.counts.clear();
            renderer.post(new DrawFrameTask(renderer, nodes, us), false);
            renderer.requestRender();
            assertTrue(drawn.tryAcquire(10, TimeUnit.SECONDS));
            // Six indices for each live particle: one born every 100 ms, each living 500 ms.
            int live = Math.min(frame, 5);
            assertEquals(Arrays.asList(6 * live, 6 * live, 6 * live), DrawRecorder.counts.subList(0, 3));
            assertEquals(6 * frame, (int) DrawRecorder.counts.get(3));
        }
        renderer.interrupt();
        renderer.join(2000);
        cache.stop();
    }
}
