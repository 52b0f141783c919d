package com.torletro.transcode;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.FloatBuffer;

/**
 * The Surface a video decoder renders into: a SurfaceTexture on an external-OES texture of the
 * GL context current when it is built. After the decoder releases a buffer with render=true,
 * awaitNewImage() latches that frame and drawImage() draws it over the viewport.
 */
final class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final long FRAME_TIMEOUT_MS = 2500;

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            // The quad puts t = 0 at the top; SurfaceTexture's matrix expects it at the bottom.
            "    vTexCoord = (uTexMatrix * vec4(aTexCoord.x, 1.0 - aTexCoord.y, 0.0, 1.0)).xy;\n" +
            "}\n";


    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private final float[] texMatrix = new float[16];
    private final int program;
    private final int texture;
    private final FloatBuffer quad;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    OutputSurface() {
        program = GlPrograms.createProgram(VERTEX_SHADER, GlPrograms.EXTERNAL_FRAGMENT_SHADER);
        texture = GlPrograms.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        quad = GlPrograms.createQuad();
        surfaceTexture = new SurfaceTexture(texture);
        // This thread has no Looper, so the callback arrives on the main thread.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    Surface getSurface() {
        return surface;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /** Waits for the next decoded frame and latches it into the texture. */
    void awaitNewImage() {
        synchronized (frameLock) {
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long waitMs = deadline - System.currentTimeMillis();
                if (waitMs <= 0) {
                    throw new RuntimeException("Timed out waiting for a decoded frame");
                }
                try {
                    frameLock.wait(waitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted waiting for a decoded frame", e);
                }
            }
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
    }

    void drawImage() {
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GlPrograms.drawQuad(program, quad);
    }

    void release() {
        surface.release();
        surfaceTexture.release();
        GlPrograms.delete(program, texture);
        surface = null;
        surfaceTexture = null;
    }
}
