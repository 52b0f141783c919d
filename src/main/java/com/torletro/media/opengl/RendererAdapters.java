package com.torletro.media.opengl;

import android.opengl.GLSurfaceView;

import com.torletro.media.video.RenderSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Provides implementations of the {@link GlRenderer} interface to support other rendering schemes.
 */
public final class RendererAdapters {

    /**
     * A partial implementation of {@link GlRenderer} to directly adapt subclasses of {@link android.opengl.GLSurfaceView.Renderer}.
     * @param <E> The type of the renderer slot
     */
    private static class BaseRendererAdapter<E extends GLSurfaceView.Renderer> implements GlRenderer {

        /**
         * Every callback passes null for the GL10 argument, so a wrapped renderer must not use it.
         */
        final E renderer;

        public BaseRendererAdapter(E renderer) {
            this.renderer = renderer;
        }

        @Override
        public final void onSurfaceCreated(EglSurfaceBase surface) {
            // Only an EGL10 EGLConfig is forwarded; any other config type, such as
            // android.opengl.EGLConfig, arrives as null.
            final Object config = surface.getConfig();
            this.renderer.onSurfaceCreated(
                    null,
                    config instanceof EGLConfig ? (EGLConfig)config : null);
        }

        /**
         * GLSurfaceView.Renderer has no teardown callback, so the base adapter does nothing here.
         */
        @Override
        public void onSurfaceDestroyed() {
        }

        @Override
        public final void resize(int width, int height) {
            this.renderer.onSurfaceChanged(
                    null,
                    width,
                    height);
        }

        @Override
        public final void drawFrame() {
            this.renderer.onDrawFrame(null);
        }
    }


    /**
     * An adapter for FrameRenderer.
     */
    public static final class RendererAdapter extends BaseRendererAdapter<RenderSurfaceView.FrameRenderer> {
        public RendererAdapter(RenderSurfaceView.FrameRenderer renderer) {
            super(renderer);
        }

        @Override
        public final void onSurfaceDestroyed() {
            // Runs while the surface still exists, because RenderThread calls this before
            // releasing it.
            renderer.onRenderingStopped();
        }
    }

}
