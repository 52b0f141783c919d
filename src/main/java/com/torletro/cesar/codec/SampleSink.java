package com.torletro.cesar.codec;

import android.media.MediaFormat;
import android.view.Surface;

/**
 * Receives |Sample| data for processing.
 */
public interface SampleSink {
    /**
     * The Surface this sink exposes, separate from the samples passed to writeSample.
     */
    Surface getInputSurface();

    /**
     * Sets the expected output format of this sink.
     */
    void setOutputFormat(final MediaFormat format);

    /**
     * Write the sample to this sink.
     */
    void writeSample(final Sample sample);

    /**
     * Start drain works.
     */
    void drain(boolean restart);

    /** Stop the processing of this sink */
    void stop();
}
