package com.torletro.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Mixes N tracks of 16-bit PCM frames into one, each track with its volume and linear fades.
 * Fade bounds and input times are timeline milliseconds.
 */
public final class AudMixer {
    private int sampleRate = 48000;
    private int channels = 2;

    private int[] volumes = new int[0];
    private int[][] fadeIns = new int[0][];
    private int[][] fadeOuts = new int[0][];
    private int[] mix = new int[0];

    public void setFormat(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Resets every track to full volume and no fades.
     */
    public void setInputCount(int count) {
        volumes = new int[count];
        fadeIns = new int[count][];
        fadeOuts = new int[count][];
        for (int i = 0; i < count; i++) {
            volumes[i] = 100;
        }
    }

    public void setVolume(int track, int percent) {
        volumes[track] = percent;
    }

    public void setFadeIn(int track, int startMs, int endMs) {
        fadeIns[track] = new int[] {startMs, endMs};
    }

    public void setFadeOut(int track, int startMs, int endMs) {
        fadeOuts[track] = new int[] {startMs, endMs};
    }

    /**
     * Adds frameSamples frames of the track, read from the buffer's start, at timeline time timeMs.
     */
    public void input(int track, ByteBuffer pcm, int frameSamples, int timeMs) {
        int count = frameSamples * channels;
        if (mix.length != count) {
            mix = new int[count];
        }
        ByteBuffer in = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        count = Math.min(count, in.capacity() / 2);
        for (int i = 0; i < count; i++) {
            double ms = timeMs + (i / channels) * 1000.0 / sampleRate;
            mix[i] += (int) (in.getShort(i * 2) * gain(track, ms));
        }
    }

    /**
     * Writes the mix of the inputs since the last output, clipped to 16 bits, and starts a new one.
     */
    public void output(ByteBuffer out) {
        ByteBuffer dest = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int count = Math.min(mix.length, dest.capacity() / 2);
        for (int i = 0; i < count; i++) {
            dest.putShort(i * 2, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i])));
            mix[i] = 0;
        }
    }

    private double gain(int track, double ms) {
        double gain = volumes[track] / 100.0;
        int[] in = fadeIns[track];
        if (in != null) {
            gain *= ramp(ms, in[0], in[1]);
        }
        int[] out = fadeOuts[track];
        if (out != null) {
            gain *= 1.0 - ramp(ms, out[0], out[1]);
        }
        return gain;
    }

    // 0 before start, 1 from end on, linear in between
    private static double ramp(double ms, int start, int end) {
        if (ms < start) {
            return 0.0;
        }
        if (ms >= end) {
            return 1.0;
        }
        return (ms - start) / (end - start);
    }
}
