package com.torletro.cesar.effects;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.torletro.media.video.ColorConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The texture a video decoder draws into: an external (OES) texture behind the decoder's output
 * Surface, or, when the decoder hands out byte buffers (setUseFrameBuffer), a 2D texture the
 * decoded pictures are converted to RGBA and uploaded into. GL calls run on the render thread.
 */
public class ExternalTextureHandler {

    /** How long a decoder waits for its frame to reach the texture. */
    private static final long FRAME_TIMEOUT_MS = 500;

    private final TextureHandlerPool pool;
    private final int[] texture = new int[] { 0 };
    private final int[] frameTexture = new int[] { 0 };
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private volatile boolean useFrameBuffer = false;

    private int width, height, viewWidth, viewHeight;
    private RectF cropRect = new RectF(0, 0, 1, 1);

    private int bufferWidth, bufferHeight, colorFormat;
    private ByteBuffer rgba;

    private final Object frameLock = new Object();
    private int framesArrived, framesLatched, framesExpected;
    private boolean waitForFrame = false;

    ExternalTextureHandler(TextureHandlerPool pool) {
        this.pool = pool;
    }

    /** Makes the OES texture and the decoder surface (GL thread). */
    void create() {
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(texture[0]);
        // A null handler delivers the callback on an arbitrary thread, so a waiting decoder is
        // woken whatever the GL thread is doing.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                synchronized (frameLock) {
                    framesArrived++;
                    frameLock.notifyAll();
                }
            }
        }, null);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public void setUseFrameBuffer(boolean useFrameBuffer) {
        this.useFrameBuffer = useFrameBuffer;
    }

    public boolean isUseFrameBuffer() {
        return useFrameBuffer;
    }

    public int getTextureId() {
        return useFrameBuffer ? frameTexture[0] : texture[0];
    }

    /** Coded size, display size and the part of the picture shown (0..1). */
    public synchronized void setGeometry(int width, int height, int displayWidth, int displayHeight, RectF crop) {
        this.width = width;
        this.height = height;
        this.viewWidth = displayWidth;
        this.viewHeight = displayHeight;
        this.cropRect = crop;
    }

    public synchronized int getViewWidth() {
        return viewWidth;
    }

    public synchronized int getViewHeight() {
        return viewHeight;
    }

    public synchronized RectF getCropRect() {
        return cropRect;
    }

    /** The decoder will (or will not) render its next output buffer to the surface. */
    public void setWaitForFrame(boolean wait) {
        synchronized (frameLock) {
            waitForFrame = wait;
            framesExpected = framesArrived + 1;
        }
    }

    /** Blocks until the frame the decoder rendered has reached the texture's queue. */
    public void awaitTextureUpdated() {
        synchronized (frameLock) {
            if (!waitForFrame || useFrameBuffer) {
                return;
            }
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            long remaining = FRAME_TIMEOUT_MS;
            while (framesArrived < framesExpected && remaining > 0) {
                try {
                    frameLock.wait(remaining);
                } catch (InterruptedException e) {
                    break;
                }
                remaining = deadline - System.currentTimeMillis();
            }
            waitForFrame = false;
        }
    }

    /** Latches the newest decoder frame into the texture (GL thread, once per drawn frame). */
    public void updateTexture() {
        if (useFrameBuffer) {
            return;
        }
        synchronized (frameLock) {
            if (framesArrived == framesLatched) {
                return;
            }
            framesLatched = framesArrived;
        }
        surfaceTexture.updateTexImage();
    }

    /** The decoder's byte-buffer output changed size or format (GL thread). */
    public void setBufferChanged(int width, int height, int colorFormat) {
        bufferWidth = width;
        bufferHeight = height;
        this.colorFormat = colorFormat;
        rgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        bindFrameTexture();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    /** Uploads one decoded picture from the decoder's byte buffer (GL thread). */
    public void setMediaBuffer(ByteBuffer buffer) {
        if (rgba == null || !toRgba(buffer)) {
            return;
        }
        bindFrameTexture();
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bufferWidth, bufferHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
    }

    /** YUV 4:2:0 (planar for formats 19 and 20, else semi-planar) or RGBA into rgba; false when the buffer is short. */
    private boolean toRgba(ByteBuffer src) {
        int w = bufferWidth, h = bufferHeight, frame = w * h, base = src.position();
        rgba.clear();
        if (colorFormat == ColorConverter.COLOR_FormatRGBA8888) {
            if (src.remaining() < frame * 4) {
                return false;
            }
            ByteBuffer pixels = src.duplicate();
            pixels.limit(base + frame * 4);
            rgba.put(pixels);
        } else {
            if (src.remaining() < frame * 3 / 2) {
                return false;
            }
            boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int luma = src.get(base + y * w + x) & 0xff;
                    int u, v;
                    if (planar) {
                        int c = (y / 2) * (w / 2) + x / 2;
                        u = src.get(base + frame + c) & 0xff;
                        v = src.get(base + frame + frame / 4 + c) & 0xff;
                    } else {
                        int c = base + frame + (y / 2) * w + (x & ~1);
                        u = src.get(c) & 0xff;
                        v = src.get(c + 1) & 0xff;
                    }
                    u -= 128;
                    v -= 128;
                    rgba.put(clamp(luma + (1436 * v >> 10)));
                    rgba.put(clamp(luma - (352 * u + 731 * v >> 10)));
                    rgba.put(clamp(luma + (1815 * u >> 10)));
                    rgba.put((byte) 255);
                }
            }
        }
        rgba.position(0);
        return true;
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }

    protected void bindFrameTexture() {
        if (frameTexture[0] == 0) {
            GLES20.glGenTextures(1, frameTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
    }

    /** Back to the pool once its cut is unloaded (GL thread). */
    public void recycle() {
        useFrameBuffer = false;
        pool.recycle(this);
    }

    /** Frees the textures and the surface (GL thread). */
    public void release() {
        if (surface != null) {
            surface.release();
            surfaceTexture.release();
            surface = null;
            surfaceTexture = null;
        }
        if (texture[0] != 0) {
            GLES20.glDeleteTextures(1, texture, 0);
            texture[0] = 0;
        }
        if (frameTexture[0] != 0) {
            GLES20.glDeleteTextures(1, frameTexture, 0);
            frameTexture[0] = 0;
        }
    }
}
