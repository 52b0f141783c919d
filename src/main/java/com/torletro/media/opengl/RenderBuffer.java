package com.torletro.media.opengl;

import android.opengl.GLES20;

/**
 * An offscreen render target: a framebuffer with an RGBA texture of a given size. Create and
 * release it with a GL context current.
 */
public final class RenderBuffer {
    public final int width;
    public final int height;
    public int framebuffer;
    public int texture;

    public RenderBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        texture = names[0];
        try (TextureBinding ignored = new TextureBinding(texture)) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glGenFramebuffers(1, names, 0);
        framebuffer = names[0];
        try (FramebufferBinding ignored = new FramebufferBinding(framebuffer)) {
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture, 0);
        }
    }

    /**
     * @param contextLost true when the GL context is gone; the names are then only forgotten.
     */
    public void release(boolean contextLost) {
        if (!contextLost) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
        framebuffer = 0;
        texture = 0;
    }
}
