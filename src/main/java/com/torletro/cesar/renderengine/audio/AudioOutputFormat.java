/*
 * Holds the output PCM format as mutable public fields. Its DEFAULT constants also set the
 * AudioCutRenderer format fields and the AudioTrack setup in AudioRendererThread.
 */
package com.torletro.cesar.renderengine.audio;

/**
 * Audio output format: sample rate, sample size and channel count.
 */
public final class AudioOutputFormat {
    /**
     * With these defaults one second of audio is 48000 × 2 × 2 = 192000 bytes.
     */
    public final static int DEFAULT_SAMPLE_RATE = 48000;
    public final static int DEFAULT_BYTES_PER_SAMPLE = 2;
    public final static int DEFAULT_CHANNEL_COUNT = 2;

    public int outputSampleRate = DEFAULT_SAMPLE_RATE;
    public int outputSampleSize = DEFAULT_BYTES_PER_SAMPLE;
    public int outputChannelCount = DEFAULT_CHANNEL_COUNT;

    @Override
    public final String toString() {
        StringBuilder formatString = new StringBuilder();
        formatString.append("outputSampleRate:" + outputSampleRate + " ")
                .append("outputSampleSize:" + outputSampleSize + " ")
                .append("outputChannelCount:" + outputChannelCount);
        return formatString.toString();
    }
}
