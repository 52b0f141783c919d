/*
 * Composes each frame in an offscreen framebuffer of the view size, then draws its texture onto
 * the default framebuffer through a FrameRotate program sized with width and height swapped.
 * beginFrame must run before finishFrame, since it creates and clears the framebuffer that
 * finishFrame samples.
 */
package com.torletro.cesar.render;

import android.opengl.GLES20;

import com.torletro.cesar.effects.TextureHandlerPool;

/**
 * Rotated portrait output: the tree is composed in an FBO of the view size (the caller swaps
 * width and height), then FrameRotate turns it a quarter onto the output surface.
 */
public class PortraitRenderer extends GlRenderer {

    private FrameRotate rotate;
    private int[] frame;
    private int frameWidth, frameHeight;

    public PortraitRenderer(TextureHandlerPool pool) {
        super(pool);
    }

    @Override
    protected int beginFrame() {
        // The framebuffer is rebuilt only when the view size differs from the size it was made
        // for.
        if (frame == null || frameWidth != viewWidth || frameHeight != viewHeight) {
            if (frame != null) {
                // frame[0] holds the framebuffer name and frame[1] its colour texture, hence the
                // two offsets.
                GLES20.glDeleteFramebuffers(1, frame, 0);
                GLES20.glDeleteTextures(1, frame, 1);
            }
            frame = createFrameBuffer(viewWidth, viewHeight);
            frameWidth = viewWidth;
            frameHeight = viewHeight;
            // The rotate program was sized for the old view, so it is dropped here and rebuilt in
            // finishFrame.
            if (rotate != null) {
                GLES20.glDeleteProgram(rotate.program);
                rotate = null;
            }
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0]);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0F, 0F, 0F, 1F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        return frame[0];
    }

    @Override
    protected void finishFrame() {
        if (rotate == null) {
            // Swapped dimensions: a 1280x720 view gives a 720x1280 output viewport.
            rotate = new FrameRotate(viewHeight, viewWidth);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, rotate.width, rotate.height);
        GLES20.glUseProgram(rotate.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frame[1]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(rotate.program, "sTexture"), 0);
        rotate.vertexBuffer.position(0);
        // Each vertex is 5 floats (20 bytes): position at float 0, texture coordinate at float 3.
        GLES20.glVertexAttribPointer(rotate.aPositionLocation, 3, GLES20.GL_FLOAT, false, 20, rotate.vertexBuffer);
        GLES20.glEnableVertexAttribArray(rotate.aPositionLocation);
        rotate.vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(rotate.aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 20, rotate.vertexBuffer);
        GLES20.glEnableVertexAttribArray(rotate.aTextureCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        FrameRotate.checkGlError("draw rotated frame");
    }
}
