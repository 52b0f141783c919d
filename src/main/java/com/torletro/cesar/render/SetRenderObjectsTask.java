package com.torletro.cesar.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Frees the GL resources of the nodes of an unloaded segment. The list is copied here, since the
 * caller clears its own right after posting.
 */
public final class SetRenderObjectsTask implements Runnable {
    private final GlRenderer engine;
    private final List<GLRenderObj> renderObjects;

    public SetRenderObjectsTask(GlRenderer engine, List<GLRenderObj> renderObjects) {
        this.engine = engine;
        this.renderObjects = new ArrayList<GLRenderObj>(renderObjects);
    }

    @Override
    public void run() {
        engine.releaseObjects(renderObjects);
    }
}
