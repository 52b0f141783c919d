/*
 * Checks the render side of frame composition: compiling a movie segment into a tree of
 * GLRenderObj nodes, drawing it on a GLDebug render thread, and what then reaches GL.
 * UniformRecorder shadows GLES20 so each uniform location maps back to a "program/name" key, and
 * each glUniform1f or glUniform1i value is stored under that key. It also keeps the ids of deleted
 * framebuffers. The first test uses this to check a transition's progress, the ColorAdj values,
 * and the release of the old target on resize. The other tests cover a caller blocked in post
 * being freed when the render thread stops, and the factory picking the renderer class its
 * catalogue names.
 */
package com.torletro.cesar.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.effects.PixelTextureHandler;
import com.torletro.cesar.effects.TextureHandlerPool;
import com.torletro.cesar.glfxwrapper.ColorAdj;
import com.torletro.cesar.glfxwrapper.Default;
import com.torletro.cesar.glfxwrapper.PInPEffect;
import com.torletro.cesar.glfxwrapper.Rotation;
import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.cesar.renderengine.ResourceCacheManager;
import com.torletro.cesar.renderengine.TimelineRenderer;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentBuilder;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.timeline.Transition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The compositor builds and draws the render tree of a movie frame on the host's stand-in GL. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompositorTest.UniformRecorder.class)
public class CompositorTest {

    /**
     * GLES20 as Robolectric fakes it, the values uploaded under each program's uniform names, and
     * the framebuffers deleted.
     */
    @Implements(GLES20.class)
    public static class UniformRecorder extends ShadowGLES20 {
        /**
         * Each lookup appends a new key, and its index is the returned location, so looking up the
         * same name twice yields two locations. The methods are synchronized because the render
         * thread calls them.
         */
        static final List<String> locations = new ArrayList<String>();
        /**
         * Keyed by "program/name", so repeated uploads keep only the latest value. The Number is a
         * Float or an Integer, depending on which glUniform call stored it.
         */
        static final Map<String, Number> uniforms = new ConcurrentHashMap<String, Number>();
        /**
         * Only the first id of each glDeleteFramebuffers call is recorded.
         */
        static final List<Integer> deletedFramebuffers = new ArrayList<Integer>();

        @Implementation
        protected static synchronized int glGetUniformLocation(int program, String name) {
            locations.add(program + "/" + name);
            return locations.size() - 1;
        }

        @Implementation
        protected static synchronized void glUniform1f(int location, float value) {
            uniforms.put(locations.get(location), value);
        }

        @Implementation
        protected static synchronized void glUniform1i(int location, int value) {
            uniforms.put(locations.get(location), value);
        }

        @Implementation
        protected static synchronized void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
            deletedFramebuffers.add(framebuffers[offset]);
        }
    }

    /**
     * Writes a width x height PNG to a temp file and wraps it as an image MediaClip2 placed from
     * beginUs to endUs. outTimeUs is set to the clip's length.
     */
    private static TimelineClip imageClip(long beginUs, long endUs, int width, int height) throws Exception {
        File file = File.createTempFile("clip", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        MediaClip2 image = new MediaClip2(file.getPath());
        image.mimeType = "image/png";
        image.outTimeUs = endUs - beginUs;
        TimelineClip clip = new TimelineClip();
        clip.clip = image;
        clip.beginUs = beginUs;
        clip.endUs = endUs;
        return clip;
    }

    @Test
    public void drawsTransitionAndColorAdjustOfAMovieFrame() throws Exception {
        // Two 3 s pictures, the second upright; a 1 s transition (a Default renderer with the
        // transition's percentage) runs 2.5-3.5 s, and the second picture is brightened by 40.
        Timeline timeline = new Timeline();
        TimelineClip first = imageClip(0, 3000000, 64, 36);
        TimelineClip second = imageClip(3000000, 6000000, 36, 64);
        Effect fade = EffectRegistry.getEffect("private_", "Default");
        // The percentage parameter is built by hand and bound to the uniform name "progress" with
        // linear interpolation; the 0.75 asserted later is read back under that name.
        FloatParameter percentage = new FloatParameter(1, 0, 0);
        percentage.setLabel("IDS_Tr_Param_Percentage_Name");
        percentage.setUniformName("progress");
        percentage.setInterpolation("LINEAR");
        fade.addParameter(percentage);
        ((MediaClip2) first.clip).outTransition = new Transition(fade);
        ((MediaClip2) first.clip).outTransition.durationUs = 1000000;
        // Brightness is set by writing the parameter's value array directly. Saturation is left
        // alone, and 100 is later read for it.
        Effect adjust = EffectRegistry.getEffect("private_", "ColorAdj");
        ((IntParameter) adjust.getParameter("IDS_Co_Param_Brightness_Name")).value[0] = 40;
        ((MediaClip2) second.clip).colorAdjustment = new com.valmedex.actionvideo.timeline.Effect(adjust);
        timeline.insertClip(0, -1, first);
        timeline.insertClip(0, -1, second);
        Movie movie = timeline.buildSequence();
        Segment segment = null;
        // Picks, from the first track's segments, the one that contains 3.25 s.
        for (Segment s : SegmentBuilder.buildAllSegments(Arrays.asList(movie.mainTimeline, movie.overlayTimeline)).get(0)) {
            if (s.startTime <= 3250000 && 3250000 < s.endTime) segment = s;
        }
        // If no segment contained 3.25 s, segment is still null and this line throws a
        // NullPointerException.
        assertEquals(3500000, segment.endTime);

        TextureHandlerPool pool = new TextureHandlerPool();
        ResourceCacheManager cache = new ResourceCacheManager(App.getAppContext(), false);
        assertTrue(cache.loadSegment(segment, pool));
        GLDebug renderer = new GLDebug(pool);
        TimelineRenderer compiler = new TimelineRenderer();
        compiler.setSize(640, 360);
        List<GLRenderObj> nodes = compiler.compile(segment, cache, renderer);

        final Semaphore drawn = new Semaphore(0);
        renderer.listener = new GlRenderer.Listener() {
            public void onFrameTime(long timestamp) {}
            public void onFrameRendered(int width, int height, long timestamp) {}
            public void onFirstFrame() {}
            public void onRenderDone() { drawn.release(); }
        };
        renderer.setViewSize(640, 360);
        // The map is static and shared, so it is cleared before the thread starts and only this
        // draw's uploads are read.
        UniformRecorder.uniforms.clear();
        renderer.start();
        renderer.drawObjects(nodes, false);
        // Draws a single frame at 3,250,000 us; the semaphore wait confirms that onRenderDone
        // fired within 5 s.
        renderer.post(new DrawFrameTask(renderer, nodes, 3250000), false);
        renderer.requestRender();
        assertTrue(drawn.tryAcquire(5, TimeUnit.SECONDS));

        // One transition node fed by the first picture (frozen at its end) and the adjusted second.
        assertEquals(1, nodes.size());
        GLRenderObj transition = nodes.get(0);
        assertEquals(2, transition.children.size());
        GLRenderObj from = transition.children.get(0);
        GLRenderObj to = transition.children.get(1);
        // The second input is bound to sampler u_texture1.
        assertEquals("u_texture1", to.samplerName);
        assertTrue(from.fx instanceof Default);
        assertTrue(to.fx instanceof ColorAdj);
        GLRenderObj picture = to.children.get(0);
        assertTrue(picture.fx instanceof Rotation);
        assertTrue(picture.inputs.get(0) instanceof PixelTextureHandler);
        // The picture renders into its own framebuffer with a non-zero id; that id is what the
        // resize check expects to be freed.
        assertNotEquals(0, picture.frameBuffer);
        // The upright picture keeps its shape in the wide frame: its quad is narrowed.
        assertEquals(36F / 64 / (640F / 360), picture.fx.shapeAt(0).vertices[4], 1e-4);
        for (GLRenderObj node : Arrays.asList(transition, from, to, picture)) {
            // Each node's program must not be -1; the effect's resource name is the failure
            // message.
            assertNotEquals(node.effect.resourceName, -1, node.fx.mProgramObject);
        }
        // 3.25 s is three quarters into the transition; ColorAdj uploads brightness and saturation.
        assertEquals(0.75F, UniformRecorder.uniforms.get(transition.fx.mProgramObject + "/progress"));
        assertEquals(40, UniformRecorder.uniforms.get(to.fx.mProgramObject + "/u_brightness"));
        assertEquals(100, UniformRecorder.uniforms.get(to.fx.mProgramObject + "/u_saturation"));
        // At a new view size the picture gets a target of that size, and its old one is freed.
        int oldTarget = picture.frameBuffer;
        // Only the view size changes and a render is requested, with no new DrawFrameTask. The
        // redraw must give the picture a 320-wide target and put the old framebuffer id on the
        // deleted list.
        renderer.setViewSize(320, 180);
        renderer.requestRender();
        assertTrue(drawn.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(320, picture.frameWidth);
        assertTrue(UniformRecorder.deletedFramebuffers.contains(oldTarget));
        // Stops the render thread, waits up to 2 s for it, then stops the cache.
        renderer.interrupt();
        renderer.join(2000);
        cache.stop();
    }

    @Test
    public void aCallerWaitingOnATaskIsFreedWhenTheRenderThreadStops() throws Exception {
        final GlRenderer renderer = new GLDebug(new TextureHandlerPool());
        renderer.start();
        // Holds the first task on the render thread until the caller thread is blocked.
        final CountDownLatch stop = new CountDownLatch(1);
        // The first task holds the thread, then stops it while the caller's task is still queued.
        renderer.post(() -> {
            try {
                stop.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            renderer.interrupt();
        }, false);
        // post with true is the call that leaves the caller in the WAITING state the loop below
        // polls for; the task itself is empty.
        Thread caller = new Thread(() -> renderer.post(() -> {}, true));
        caller.start();
        // The first task is released only once the caller is WAITING, so the interrupt lands while
        // the caller's task is still queued.
        while (caller.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        stop.countDown();
        // Allows up to 5 s for the blocked post to return; a caller still alive after that was
        // never released.
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void factoryCreatesTheCataloguesRendererClass() {
        GlRenderer factory = new GLDebug(new TextureHandlerPool());
        // The PInPEffect entry from the private_ catalogue must yield a node whose fx is exactly
        // PInPEffect, not a subclass.
        GLRenderObj pip = factory.create(EffectRegistry.getEffect("private_", "PInPEffect"));
        assertSame(PInPEffect.class, pip.fx.getClass());
        // An effect whose catalogue entry names no renderer class gets no node.
        assertNull(factory.create(EffectRegistry.getEffect("Title", "Default_with_Fade")));
    }
}
