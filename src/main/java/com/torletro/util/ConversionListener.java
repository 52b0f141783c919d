package com.torletro.util;

/**
 * Receives the outcome of a video conversion on the UI thread.
 */
public interface ConversionListener {
    void onConverted(String path);

    void onProgress(int progress);

    /** code is one of the converter service's error codes. */
    void onError(int code);
}
