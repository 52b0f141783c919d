package com.torletro.media.opengl;

import android.annotation.TargetApi;

/**
 * Marks an object that needs to be cleaned up after use.
 */
@TargetApi(19)
public interface GlResource extends AutoCloseable {
    /** {@link Runnable#run()}-like method to do the teardown work. */
    @Override
    void close();
}
