/*
 * Binds a framebuffer to GL_FRAMEBUFFER only while this object is open. GlBinding's constructor
 * saves GL_FRAMEBUFFER_BINDING through getBindingValue before binding, and close rebinds the saved
 * framebuffer.
 */
package com.torletro.media.opengl;

import android.opengl.GLES20;

/**
 * Represents the current framebuffer binding for the {@code target} parameter.
 */
public final class FramebufferBinding extends GlBinding {

    public FramebufferBinding(int framebuffer) {
        this(framebuffer, GLES20.GL_FRAMEBUFFER);
    }

    private FramebufferBinding(int framebuffer, int target) {
        super(framebuffer, target, GLES20.GL_FRAMEBUFFER_BINDING);
    }

    @Override
    protected int getBindingValue() {
        int[] labels = {0};
        GLES20.glGetIntegerv(bindingQuery, labels, 0);
        return labels[0];
    }

    @Override
    protected void bind(int framebuffer) {
        GLES20.glBindFramebuffer(target, framebuffer);
    }
}
