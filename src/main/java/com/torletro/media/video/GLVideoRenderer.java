/*
 * Decodes into a Surface backed by a SurfaceTexture, then draws and reads back each frame on a GL
 * thread. The GL callbacks build the program, external texture, SurfaceTexture and Surface in
 * onSurfaceCreated and free them in onRenderingStopped, telling Holder's callbacks on each side so
 * clients know when the Surface is usable. Per frame the caller runs render, which releases a
 * codec buffer into the Surface and blocks until onFrameAvailable flags it, then drawFrame and
 * readBitmap, which run their GL work through host.runAndWait. surfaceTexture, surface and the
 * viewport size are written on the GL thread and read from others.
 */
package com.torletro.media.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.opengl.RenderThread;
import com.torletro.transcode.GlPrograms;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the frames a decoder renders into its Surface (a SurfaceTexture on an external OES
 * texture) with GLES on a {@link RenderThread}, and reads them back as bitmaps. The Surface is
 * handed out through {@link #getHolder()}'s callbacks once the GL side exists.
 */
@TargetApi(16)
public final class GLVideoRenderer implements RenderSurfaceView.FrameRenderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "GLVideoRenderer";
    /**
     * How long render() waits for the decoder's frame to reach the SurfaceTexture.
     */
    private static final long FRAME_WAIT_MS = 2500;

    /**
     * Positions pass through unchanged; texture coordinates go through the SurfaceTexture's
     * transform matrix, so the frame's crop and orientation are applied.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * Triangle strip covering all of clip space: bottom-left, bottom-right, top-left, top-right;
     * QUAD_FLIPPED swaps top and bottom so texture row 0 lands at the top.
     */
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] QUAD_FLIPPED = {-1, 1, 1, 1, -1, -1, 1, -1};
    private static final float[] TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};

    /**
     * In scaler mode the picture is drawn upside down, so glReadPixels (bottom row first) gives
     * the rows top first, as a Bitmap wants them.
     */
    public boolean scalerMode;

    private final RenderThread host;
    private final Holder holder = new Holder();
    /**
     * Refilled from the SurfaceTexture on every draw.
     */
    private final float[] texMatrix = new float[16];
    /**
     * Guards frameAvailable, which onFrameAvailable sets and render clears.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;

    /**
     * These are null before onSurfaceCreated and after onRenderingStopped.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int texture;
    private int program;
    private int viewportWidth, viewportHeight;

    private GLVideoRenderer(RenderThread host) {
        this.host = host;
    }

    public static GLVideoRenderer create(RenderThread host, CLVideoView.TextureType type) {
        return new GLVideoRenderer(host);
    }

    public SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * Uses the decoder's output size as the default buffer size of the Surface.
     */
    public void setInputFormat(MediaFormat format) {
        // Read into a local once, since the GL thread can null the field between the check and the
        // use.
        SurfaceTexture st = surfaceTexture;
        if (st != null)
            st.setDefaultBufferSize(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /**
     * Renders the codec buffer into the Surface and waits until the frame has arrived.
     */
    public void render(BufferHolder<ByteBuffer> buffer) {
        // Cleared before the buffer is released, so the flag can only be set by this frame;
        // clearing it afterwards could wipe this frame's own signal.
        synchronized (frameLock) {
            frameAvailable = false;
        }
        buffer.renderAndRelease();
        // A fixed deadline keeps early wakeups from stretching the total wait: waking after 1000
        // ms leaves 1500 ms to wait.
        long end = System.currentTimeMillis() + FRAME_WAIT_MS;
        synchronized (frameLock) {
            long now;
            // The loop re-checks the flag after each wakeup, and the now < end test keeps the wait
            // argument above zero, since wait(0) would block with no limit.
            while (!frameAvailable && (now = System.currentTimeMillis()) < end) {
                try {
                    frameLock.wait(end - now);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // A timeout does not throw; the next draw shows whatever frame the SurfaceTexture
            // holds.
            if (!frameAvailable)
                Log.w(TAG, "The frame did not arrive in time.");
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Runs on whatever thread the SurfaceTexture reports on; notifyAll wakes a render call
        // blocked above.
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Draws the latest frame on the GL thread and waits for it.
     */
    public void drawFrame() {
        host.runAndWait(new Runnable() {
            @Override
            public void run() {
                // onDrawFrame does not use its GL10 argument, so null is passed.
                onDrawFrame(null);
            }
        });
    }

    /**
     * Reads the drawn viewport back from the GL thread.
     */
    public Bitmap readBitmap(final Bitmap.Config config) {
        final Bitmap[] result = new Bitmap[1];
        host.runAndWait(new Runnable() {
            @Override
            public void run() {
                // Four bytes per pixel at the size from the last onSurfaceChanged: 1280x720 needs
                // 3686400 bytes.
                ByteBuffer pixels = ByteBuffer.allocateDirect(viewportWidth * viewportHeight * 4).order(ByteOrder.nativeOrder());
                // glReadPixels returns the bottom row first; only a scalerMode draw makes these
                // rows come out top first.
                GLES20.glReadPixels(0, 0, viewportWidth, viewportHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                // An ARGB_8888 bitmap stores R, G, B, A in memory, the same order as GL_RGBA, so
                // the bytes copy straight in.
                Bitmap bitmap = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(pixels);
                if (config != Bitmap.Config.ARGB_8888) {
                    Bitmap converted = bitmap.copy(config, false);
                    bitmap.recycle();
                    bitmap = converted;
                }
                result[0] = bitmap;
            }
        });
        // Filled inside the block; this read depends on runAndWait returning only after the block
        // has run.
        return result[0];
    }

    /**
     * Stops the callbacks; the GL objects go in onRenderingStopped on the GL thread.
     */
    public void release() {
        // With the list empty, the later onRenderingStopped has no one to send surfaceDestroyed
        // to.
        holder.callbacks.clear();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GlPrograms.createProgram(VERTEX_SHADER, GlPrograms.EXTERNAL_FRAGMENT_SHADER);
        // The texture comes first because the SurfaceTexture is bound to its name; the listener is
        // set before the Surface exists so no frame goes unsignalled, and callbacks run last so
        // getSurface already returns the new Surface.
        texture = GlPrograms.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        for (SurfaceHolder.Callback callback : holder.callbacks)
            callback.surfaceCreated(holder);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // This size also sets the readBitmap size and getSurfaceFrame.
        viewportWidth = width;
        viewportHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null)
            return;
        // Latches the newest frame into the external texture; this must run on the thread whose GL
        // context owns it.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // The flipped quad is chosen per draw, so changing scalerMode affects the next frame.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, floats(scalerMode ? QUAD_FLIPPED : QUAD));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, floats(TEX_COORDS));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Blocks until drawing has finished, so a readBitmap right after reads a complete frame.
        GLES20.glFinish();
    }

    @Override
    public void onRenderingStopped() {
        if (surfaceTexture == null)
            return;
        // Clients hear surfaceDestroyed while the Surface is still valid; the Surface is then
        // released before the SurfaceTexture behind it.
        for (SurfaceHolder.Callback callback : holder.callbacks)
            callback.surfaceDestroyed(holder);
        surface.release();
        surfaceTexture.release();
        surface = null;
        surfaceTexture = null;
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        GLES20.glDeleteProgram(program);
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is reset for GL to read from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * The holder of the decoder's Surface.
     */
    private final class Holder implements SurfaceHolder {
        /**
         * Copy-on-write lets the GL thread iterate while other threads add or remove callbacks.
         */
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            // Same local copy as setInputFormat, for the same reason.
            SurfaceTexture st = surfaceTexture;
            if (st != null)
                st.setDefaultBufferSize(width, height);
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            Surface s = surface;
            // Null when no Surface exists, outside the onSurfaceCreated to onRenderingStopped
            // window.
            return s != null ? s.lockCanvas(dirty) : null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            surface.unlockCanvasAndPost(canvas);
        }

        @Override
        public Rect getSurfaceFrame() {
            // 0 by 0 until the first onSurfaceChanged.
            return new Rect(0, 0, viewportWidth, viewportHeight);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
