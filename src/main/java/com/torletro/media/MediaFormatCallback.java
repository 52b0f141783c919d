package com.torletro.media;

import android.media.MediaFormat;

/**
 * The interface has a single method, so it can be implemented by a lambda or method reference.
 */
public interface MediaFormatCallback {
    /**
     * Notify actual output MediaFormat changing to the listener.
     * @param format Specify MediaFormat to change to
     */
    void onOutputFormatChanged(MediaFormat format);
}
