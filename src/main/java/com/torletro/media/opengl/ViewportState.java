/*
 * Sets the viewport to (0, 0, width, height) and puts the previous rectangle back on close.
 */
package com.torletro.media.opengl;

import android.opengl.GLES20;

import java.nio.IntBuffer;

public final class ViewportState implements GlResource {
    private final IntBuffer savedViewport;

    public ViewportState(int width, int height) {
        IntBuffer previousRect = IntBuffer.allocate(4);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT,
                previousRect);

        savedViewport = previousRect;
        GLES20.glViewport(0, 0, width, height);
    }


    @Override
    public final void close() {
        // IntBuffer.allocate makes an array-backed buffer, so array() holds the four values
        // written by glGetIntegerv: x, y, width and height.
        int[] values = savedViewport.array();
        GLES20.glViewport(values[0], values[1], values[2], values[3]);
    }
}
