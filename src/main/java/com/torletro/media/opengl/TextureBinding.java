/*
 * Binds a texture to GL_TEXTURE_2D on the active texture unit. It saves GL_TEXTURE_BINDING_2D
 * first and rebinds the saved texture on close.
 */
package com.torletro.media.opengl;

import android.opengl.GLES20;

/**
 * Represents the current texture binding for the {@code target} parameter.
 */
public final class TextureBinding extends GlBinding {

    public TextureBinding(int texture) {
        this(texture, GLES20.GL_TEXTURE_2D);
    }

    private TextureBinding(int texture, int target) {
        super(texture, target, GLES20.GL_TEXTURE_BINDING_2D);
    }

    @Override
    protected int getBindingValue() {
        int[] labels = {0};
        GLES20.glGetIntegerv(bindingQuery, labels, 0);
        return labels[0];
    }

    @Override
    protected void bind(int texture) {
        GLES20.glBindTexture(target, texture);
    }
}
