package com.torletro.media.opengl;

/* package */interface EglSurface {
    /**
     * Typed as Object, so callers cast to their binding's config type.
     */
    Object getConfig();

    void swapBuffers();

    void release();

    // Returns Surface width, in pixels.
    int getWidth();

    // Returns Surface height, in pixels.
    int getHeight();
}
