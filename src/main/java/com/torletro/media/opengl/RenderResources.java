package com.torletro.media.opengl;

/**
 * A simple wrapper to define custom resources for rendering.
 */
public final class RenderResources {
    /**
     * The rendering resources for OpenGL
     */
    public RenderBuffer glResources;
    /**
     * The rendering resources for a video encoder
     */
    public com.torletro.media.video.EncoderFactory videoTarget;

    /**
     * Creates a new instance with empty OpenGL resources of given size.
     * @param width The requested default buffer width
     * @param height The requested default buffer height
     */
    public RenderResources(int width, int height) {
        glResources = new RenderBuffer(width, height);
    }

    /**
     * Releases all the existing rendering resources.
     */
    public final void release() {
        // Each resource is released and then nulled, so a second release() call skips it.
        if (glResources != null) {
            glResources.release(false);
            glResources = null;
        }
        if (videoTarget != null) {
            videoTarget.release(false);
            videoTarget = null;
        }
    }

}
