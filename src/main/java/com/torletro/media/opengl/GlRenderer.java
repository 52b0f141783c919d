package com.torletro.media.opengl;

/**
 * An interface describing the rendering methods invoked from the {@link RenderThread} class.
 */
public interface GlRenderer {
    /**
     * Called by the render thread when the surface has been created.
     *
     * @param surface The new surface on which rendering will happen
     */
    void onSurfaceCreated(EglSurfaceBase surface);

    /**
     * Called by the render thread before the existing surface is released.
     */
    void onSurfaceDestroyed();

    /**
     * Called by the render thread with the size of the surface.
     *
     * @param width The new surface width
     * @param height The new surface height
     */
    void resize(int width, int height);

    /**
     * Called by the render thread when the frame should be rendered.
     */
    void drawFrame();
}
