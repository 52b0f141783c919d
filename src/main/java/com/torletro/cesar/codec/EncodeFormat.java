/*
 * Holds the target settings for an encoded output file: video size, frame rate and bitrate with a
 * fixed "video/avc" MIME type and key-frame interval, plus audio sample rate and channel count
 * with a fixed "audio/mp4a-latm" MIME type and bitrate. The constructor clamps the sample rate
 * into 8000 to 48000 Hz and caps the channel count at 2, logging a warning for each adjustment.
 * toString gives a one-line summary of the settings.
 */
package com.torletro.cesar.codec;

import android.util.Log;

/**
 * EncodeFormat defines output encoding format.
 */
public final class EncodeFormat {
    final static String TAG = "ProductioNFormat";

    public int width;
    public int height;
    public int frameRate;
    public int bitrate;
    final public String mimeVideo = "video/avc";
    final public int keyFrameInterval = 1;

    final public String mimeAudio = "audio/mp4a-latm";
    final public int minSampleRate = 8000;
    final public int maxSampleRate = 48000;
    public int sampleRate;
    public int channelCount;
    final public int audioBitrate = 128*1000;

    public String outputPath;

    public EncodeFormat(final int wd, final int ht, final int fps, final int bitrate, final int smpRate, final int channelCount, final String outputPath) {
        this.width  = wd;
        this.height = ht;
        this.frameRate = fps;

        this.sampleRate = smpRate;
        // A rate below the minimum is raised and one above the maximum is lowered, so 4000 becomes
        // 8000 and 96000 becomes 48000.
        if (this.sampleRate < minSampleRate) {
            this.sampleRate = minSampleRate;
            Log.w(TAG, "Audio Sample rate is 8 to 48kHz");
        }
        if (this.sampleRate > maxSampleRate) {
            this.sampleRate = maxSampleRate;
            Log.w(TAG, "Audio Sample rate is 8 to 48kHz");
        }

        this.channelCount = channelCount;
        // Only an upper bound is applied here, so 6 becomes 2 while any value of 2 or less is kept
        // as given.
        if (this.channelCount > 2) {
           this.channelCount = 2;
           Log.w(TAG, "Audio Channel count is 1 to 2 only");
        }

        this.outputPath = outputPath;
        this.bitrate = bitrate;
    }

    @Override
    public final String toString() {
        // With 1280, 720, 30, 4000000, 44100 and 2 this yields "1280x720 30FPS 4000000bps 44100Hz
        // 2ch".
        return (width + "x" + height) + " " + frameRate + "FPS " + bitrate + "bps " + sampleRate + "Hz " + channelCount +"ch";
    }
}
