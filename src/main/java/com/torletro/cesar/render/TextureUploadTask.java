package com.torletro.cesar.render;

import com.torletro.cesar.effects.ExternalTextureHandler;

/**
 * Gives the texture handler of an unloaded cut back on the render thread.
 */
public final class TextureUploadTask implements Runnable {
    private final GlRenderer engine;
    private final ExternalTextureHandler texture;

    public TextureUploadTask(GlRenderer engine, ExternalTextureHandler texture) {
        this.engine = engine;
        this.texture = texture;
    }

    @Override
    public void run() {
        engine.recycleTexture(texture);
    }
}
