package com.torletro.media.opengl;

/**
 *
 * An object that can process {@link Runnable Runnables} in a thread that has a GL context current.
 * Additionally, an implementation may trigger a call to {@link GlRenderer#drawFrame()} when requested.
 *
 */
public interface RenderHost {

    /**
     * Tells this host to trigger a new frame rendering cycle.
     * Invocation of this method only implies that a new rendering will start at some future time.<br>
     * The timing of the render thread preparation is implementation-defined.
     * This method may be invoked multiple times without corresponding {@link GlRenderer#drawFrame()} calls.
     */
    void requestRender();

    /**
     * Queues a {@link Runnable} for execution in the desired thread.
     * <p><strong>Note:</strong></p> It is implementation-specific whether the event is queued for immediate processing
     * or for processing at the beginning of the next frame.
     *
     * @param event The {@link Runnable} to be processed
     */
    void queueEvent(Runnable event);

}
