package com.torletro.media.opengl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * An independent rendering thread that implements {@link RenderHost}.
 */
public final class RenderThread implements RenderHost {

    private final Runnable renderTask = new Runnable() {
        @Override
        public void run() {
            // start drawing on the surface
            renderer.drawFrame();

            // show the frame
            surface.swapBuffers();
        }
    };

    public GlRenderer renderer;
    public HandlerThread thread;
    EglSurfaceBase surface;
    public Handler handler;
    public final RenderHandler handlerCallback = new RenderHandler();

    /**
     * Posts a command to this render thread to trigger a new frame rendering cycle.
     */
    @Override
    public void requestRender() {
        // Every request posts its own message, so repeated requests each produce a frame. Throws
        // NullPointerException if handler is null, as it is after stop().
        handler.sendEmptyMessageDelayed(MessageCode.UPDATE_SURFACE, 0);
    }

    /**
     * Runs the supplied Runnable on the render thread and waits for it to finish before returning.
     * If it fails, the render thread is stopped and the failure is rethrown.
     * <p>Calling this method from the render thread will result in a deadlock.</p>
     *
     * @param event The event Runnable to be processed
     */
    public void runAndWait(final Runnable event) {
        // queueEvent drops the task when handler is null, and then future.get() never returns.
        // Call this only while the thread runs.
        try {
            final FutureTask<?> future = new FutureTask<Object>(
                    Executors.callable(event));

            queueEvent(future);
            future.get();
        } catch (Throwable cause) {
            // stop the render thread before rethrowing
            stop();

            if (cause instanceof ExecutionException) {
                // Unwraps the ExecutionException so the caller sees the event's own exception. An
                // InterruptedException is rethrown as is.
                cause = cause.getCause();
            }
            // rethrow never returns; the throw keyword only satisfies the compiler.
            throw RenderThread.<RuntimeException>rethrow(cause);
        }
    }

    // Throws the given throwable unchanged, even if it is a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked exceptions pass through without wrapping.
        throw (T) thrown;
    }

    // [START implementation of RenderHost]
    @Override
    public void queueEvent(final Runnable event) {
        // Events queued before the handler exists or after stop() are silently dropped.
        if (handler != null) {
            handler.post(event);
        }
    }
    // [END implementation of RenderHost]

    /**
     * Stops the render thread and waits for it to finish.
     */
    public void stop() {
        if (thread != null) {
            if (handler != null) {
                // Stopping by message lets the render thread release the surface on its own
                // thread. Without a handler the looper is quit directly.
                handler.sendEmptyMessage(MessageCode.STOP_RENDERING);
            } else {
                thread.quit();
            }
            try {
                // Waits until the looper exits after STOP_RENDERING quits it. Called from the
                // render thread, this join would never return.
                thread.join();
                thread = null;
            } catch (InterruptedException ex) {
                // should never happen
                throw new AssertionError(ex);
            }
            // Cleared only after the join, so queueEvent keeps posting until the thread is gone.
            handler = null;
        }
    }


    public final class RenderHandler implements Handler.Callback {
        private RenderHandler() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returning true for known codes keeps the Handler from processing them again.
            boolean result = false;

            switch (msg.what) {

                case MessageCode.UPDATE_SURFACE:
                    // start drawing on the surface
                    renderer.drawFrame();

                    // show the frame
                    surface.swapBuffers();
                    result = true;
                    break;

                case MessageCode.STOP_RENDERING:
                    // stop rendering and release resources
                    if (handler != null) {
                        if (surface != null) {
                            // The renderer is told before the surface is released, so it can free
                            // GL objects while the context is still current.
                            renderer.onSurfaceDestroyed();
                            surface.release();
                            surface = null;
                        }
                        thread.quit();
                    }
                    result = true;
                    break;

                case MessageCode.SURFACE_CREATED:
                    // create rendering resources and determine rendering size
                    renderer.onSurfaceCreated(surface);
                    renderer.resize(
                            surface.getWidth(),
                            surface.getHeight());
                    result = true;
                    break;

                default:
                    break;
            }

            return result;
        }
    }

    // message codes for the render thread
    private static final class MessageCode {
        public static final int UPDATE_SURFACE = 3;
        public static final int STOP_RENDERING = 2;
        public static final int SURFACE_CREATED = 1;
    }

}
