/*
 * Produces bitmaps by drawing a GL renderer's current frame on a private render thread and reading
 * its pixels back. The constructor builds the renderer, registers this object for its surface
 * callbacks, starts a HandlerThread and queues the GL setup. Surface callbacks publish or clear
 * the surface under this object's lock, and waitForSurface blocks on that lock for up to five
 * seconds. release unregisters the callbacks, releases the renderer and stops the thread.
 * scaleToBitmap must not run after release, because mRenderer is then null.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.opengl.EglSurfaceBase;
import com.torletro.media.opengl.RenderThread;
import com.torletro.media.opengl.RenderThreadSetup;
import com.torletro.media.opengl.RendererAdapters;

import java.nio.ByteBuffer;

final class SurfaceScaler implements SurfaceHolder.Callback, Scaler {
    
    SurfaceScaler(int targetWidth, int targetHeight) {
        this(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
    }
    
    private SurfaceScaler(int targetWidth, int targetHeight, Bitmap.Config targetConfig) {
        mTargetConfig = targetConfig;
        
        mGLRunner = new RenderThread();
        mRenderer = GLVideoRenderer.create(mGLRunner, CLVideoView.TextureType.EGL_IMAGE_EXTERNAL);
        mRenderer.scalerMode = true;
        mRenderer.getHolder().addCallback(this);

        // Start the GL thread with a surface of the target size.
        RenderThread runner = mGLRunner;
        // The GL surface is configured with the target size, so readBitmap returns frames of that
        // size.
        EglSurfaceBase.ConfigBuilder config = new EglSurfaceBase.ConfigBuilder(targetWidth, targetHeight);
        config.tag = "GLScaler";
        runner.renderer = new RendererAdapters.RendererAdapter(mRenderer);
        runner.thread = new HandlerThread("GLRunner<" + config.tag + ">");
        runner.thread.start();
        // The handler is bound to the new thread's looper, so its messages are handled on that
        // thread by runner.handlerCallback.
        runner.handler = new Handler(runner.thread.getLooper(), runner.handlerCallback);
        runner.queueEvent(new RenderThreadSetup(runner, config));
        runner.handler.sendEmptyMessage(1);
    }

    @Override
    public final Bitmap scaleToBitmap(ByteBuffer srcData) {
        // The srcData argument is not used; the frame comes from whatever the renderer currently
        // holds.
        mRenderer.drawFrame();
        return mRenderer.readBitmap(mTargetConfig);
    }
    
    @Override
    public final void release() {
        if (mRenderer != null) {
            // The callback is removed first, so surface events stop reaching this scaler before
            // the renderer is torn down.
            mRenderer.getHolder().removeCallback(this);
            mRenderer.release();
            mRenderer = null;
        }
        
        if (mGLRunner != null) {
            mGLRunner.stop();
            mGLRunner = null;
        }
    }
    
    final Surface waitForSurface() {
        Surface surface = null;
        // 5,000,000,000 ns is a five-second deadline.
        long waitTime = 5000000000L;
        long startTime = System.nanoTime();
        long endTime = startTime + waitTime;

        synchronized (this) {
            long now = startTime;
            while (    mSurface == null              // Not available yet?
                    && now < endTime) {                    // Not timed out?
                try {
                    // This converts the remaining nanoseconds to milliseconds. A remainder of
                    // 400,000 ns rounds to 0, and max raises it to 1, because wait(0) would block
                    // with no timeout.
                    wait(Math.max(1L, (endTime - now) / 1000000)); // Wait with timeout.
                } catch (InterruptedException e) {
                }
                now = System.nanoTime();
            }
            // This is null if the deadline passed or the surface was destroyed.
            surface = mSurface;                            // Return whatever we got.
        }
        
        return surface;
    }
    
    @Override
    public final synchronized void surfaceCreated(SurfaceHolder holder) {
        mSurface = holder.getSurface();
        notifyAll();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final synchronized void surfaceDestroyed(SurfaceHolder holder) {
        mSurface = null;
        notifyAll();
    }

    private Surface mSurface;
    GLVideoRenderer mRenderer;
    private final Bitmap.Config mTargetConfig;
    RenderThread mGLRunner;

    /**
     * Forwards a new size to the renderer's onSurfaceChanged with a null GL argument. It reads
     * scaler.mRenderer only when run, so it must run before release clears that field.
     */
    static final class ResizeTask implements Runnable {
    
        ResizeTask(SurfaceScaler scaler, int width, int height) {
            this.scaler = scaler;
            this.width = width;
            this.height = height;
        }
    
        @Override
        public final void run() {
            scaler.mRenderer.onSurfaceChanged(null, width, height);
        }
    
        final SurfaceScaler scaler;
        final int width;
        final int height;
    }
}
