package com.torletro.media.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * <code>RenderSurfaceView</code> is a <code>SurfaceView</code> for OpenGL rendering. It is a
 * {@link GLSurfaceView} which could wrap the renderer as a {@link FrameRenderer} to support
 * <code>FrameRenderer</code> which requires notification on rendering stopped.
 */
public final class RenderSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private FrameRenderer renderer;
    private boolean surfaceReady;

    /**
     * <code>FrameRenderer</code> is a {@link com.torletro.media.video.RenderSurfaceView.Renderer} which
     * gets notification on rendering stopped.
     */
    public interface FrameRenderer extends Renderer {
        /**
         * Rendering to surface is stopped. After this notification, we could recycle resources
         * associated with the GL context previously passed to onSurfaceCreated(GL10, EGLConfig).
         */
        void onRenderingStopped();
    }

    RenderSurfaceView(Context context) {
        super(context);
    }

    @Override
    public final void setRenderer(Renderer renderer) {
        if (renderer instanceof FrameRenderer) {
            this.renderer = (FrameRenderer) renderer;
            // Registers itself so calls are forwarded and onRenderingStopped can be delivered.
            // Plain renderers are set directly.
            super.setRenderer(this);
        } else {
            this.renderer = null;
            super.setRenderer(renderer);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Called before the superclass handling so the stop task is queued first.
        stopRendering();
        super.surfaceDestroyed(holder);
    }

    @Override
    public final void onPause() {
        stopRendering();
        super.onPause();
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Renderer callbacks run on the GL thread while pause and destroy come from the UI thread,
        // hence the lock.
        synchronized (this) {
            surfaceReady = true;
        }
        if (renderer != null)
            renderer.onSurfaceCreated(gl, config);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        if (renderer != null)
            renderer.onSurfaceChanged(gl, width, height);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        if (renderer != null)
            renderer.onDrawFrame(gl);
    }

    private void stopRendering() {
        synchronized (this) {
            // Pause and surface destruction can both occur. The flag limits it to one notification
            // per created surface.
            if (!surfaceReady)
                return;
            surfaceReady = false;
        }
        if (renderer != null)
            queueEvent(stopRenderingTask);
    }

    private final Runnable stopRenderingTask = new Runnable() {
        @Override
        public final void run() {
            if (renderer != null)
                renderer.onRenderingStopped();
        }
    };
}
