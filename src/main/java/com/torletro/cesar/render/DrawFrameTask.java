package com.torletro.cesar.render;

import java.util.List;

/**
 * Sets the nodes and timeline time of the frame that the next render draws.
 */
public final class DrawFrameTask implements Runnable {
    private final GlRenderer engine;
    private final List<GLRenderObj> renderObjects;
    private final long timeUs;

    public DrawFrameTask(GlRenderer engine, List<GLRenderObj> renderObjects, long timeUs) {
        this.engine = engine;
        this.renderObjects = renderObjects;
        this.timeUs = timeUs;
    }

    @Override
    public void run() {
        engine.setFrame(renderObjects, timeUs);
    }
}
