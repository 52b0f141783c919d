/*
 * Implements RenderHost by forwarding both calls to a GLSurfaceView, whose own GL thread then runs
 * the queued events and frames.
 */
package com.torletro.media.opengl;

import android.opengl.GLSurfaceView;

public final class SurfaceViewHost implements RenderHost {
    public final GLSurfaceView surfaceView;

    public SurfaceViewHost(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }


    @Override
    public final void requestRender() {
        this.surfaceView.requestRender();
    }

    @Override
    public final void queueEvent(Runnable event) {
        this.surfaceView.queueEvent(event);
    }

}
