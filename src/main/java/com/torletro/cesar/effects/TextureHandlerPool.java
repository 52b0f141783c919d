package com.torletro.cesar.effects;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * The decoder-surface textures. A handler is made on the GL thread (executor, set by the
 * renderer) when none is free, and comes back with recycle once its cut is unloaded.
 */
public class TextureHandlerPool {

    /** Runs a task on the GL thread; the calling thread until a renderer sets it. */
    public Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private final List<ExternalTextureHandler> free = new ArrayList<ExternalTextureHandler>();
    private final List<ExternalTextureHandler> all = new ArrayList<ExternalTextureHandler>();

    /** Blocks until the GL thread has made the handler's texture and surface. */
    public ExternalTextureHandler acquire() {
        synchronized (this) {
            if (!free.isEmpty()) {
                return free.remove(free.size() - 1);
            }
        }
        final ExternalTextureHandler handler = new ExternalTextureHandler(this);
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                handler.create();
            }
        }, null);
        executor.execute(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create texture handler", e);
        }
        synchronized (this) {
            all.add(handler);
        }
        return handler;
    }

    /** A handler for decoded pictures (bitmaps), not taken from the pool. */
    public static PixelTextureHandler createPixelHandler() {
        return new PixelTextureHandler();
    }

    synchronized void recycle(ExternalTextureHandler handler) {
        free.add(handler);
    }

    /** Frees every handler made (GL thread). */
    public synchronized void release() {
        for (ExternalTextureHandler handler : all) {
            handler.release();
        }
        all.clear();
        free.clear();
    }
}
