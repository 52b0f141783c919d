/*
 * Supplies PCM buffers to the renderer thread and receives playback callbacks.
 */
package com.torletro.cesar.renderengine.audio;

public interface AudioDataSource
{
    SampleBuffer nextBuffer();

    void onEndOfStream();

    void onPlaybackPosition();
}
