/*
 * Turns one decoded audio segment of a cut into output PCM, optionally changing its playback
 * speed. setSegment records the segment and derives its start and end times. render resamples the
 * segment through the native AudioResampler into inBuffer and rewinds that buffer for reading, and
 * seekTo then moves inBuffer's read offset to a given time. The resampler field must be assigned
 * and a segment set before render runs. The in* format fields must be set before setSegment,
 * because they fix the segment's duration.
 */
package com.torletro.cesar.renderengine.audio;

import com.torletro.cesar.imaging.TransitionTiming;
import com.torletro.cesar.codec.Sample.AudioSample;
import com.torletro.cesar.timeline.Cut;

import java.util.Arrays;

class AudioCutRenderer {
    private static final String TAG = AudioCutRenderer.class.getSimpleName();

    Cut cut = null;
    SampleBuffer inBuffer = null;
    SampleBuffer outBuffer = null;
    AudioResampler resampler = null;
    AudioSample segment = null;

    /**
     * Format of the decoded input; setSegment and the frame counts in render are computed with
     * these.
     */
    int inSampleRate = AudioOutputFormat.DEFAULT_SAMPLE_RATE;
    int inChannels = AudioOutputFormat.DEFAULT_CHANNEL_COUNT;
    int inSampleSize = AudioOutputFormat.DEFAULT_BYTES_PER_SAMPLE;

    /**
     * Format the resampler writes; seekTo converts time to bytes with these because inBuffer holds
     * resampled data once render has run.
     */
    int outSampleRate = AudioOutputFormat.DEFAULT_SAMPLE_RATE;
    int outChannels = AudioOutputFormat.DEFAULT_CHANNEL_COUNT;
    int outSampleSize = AudioOutputFormat.DEFAULT_BYTES_PER_SAMPLE;

    /**
     * Time span of the current segment in microseconds, -1 for both ends when no segment is set.
     */
    long startUs = -1L;
    long endUs = -1L;

    /**
     * Speed the resampler is currently configured for; starting at 1.0 means a first setSpeed(1.0)
     * leaves the resampler untouched.
     */
    private Double speed = 1.0;

    int lastPosition = -1;

    AudioCutRenderer(Cut cut) {
        this.cut = cut;
        // Allocate audio buffers
        inBuffer = new SampleBuffer();
        outBuffer = new SampleBuffer();
        // Reset segment buffer
        setSegment(null);
    }

    /**
     * Frees the native resampler once: mInstance is zeroed after nativeRelease so a repeated call
     * skips it, and the field is dropped so configureResampler becomes a no-op.
     */
    final void release() {
        if (resampler != null) {
            if (resampler.mInstance != 0L) {
                resampler.nativeRelease(resampler.mInstance);
                resampler.mInstance = 0L;
            }
            resampler = null;
        }
    }

    final void configureResampler() {
        if (resampler != null) {
            // Input frequency scaled by the speed, rounded down to an even number
            final int sampleRate = ((int) (inSampleRate * speed)) & 0xfffffffe;
            resampler.nativeSetInFreq(resampler.mInstance, sampleRate);
            resampler.nativeSetInCh(resampler.mInstance, inChannels);
            resampler.nativeSetInByPS(resampler.mInstance, inSampleSize);
            resampler.nativeSetOutFreq(resampler.mInstance, outSampleRate);
            resampler.nativeSetOutCh(resampler.mInstance, outChannels);
            resampler.nativeSetOutByPS(resampler.mInstance, outSampleSize);
            // nativeInit is called only after all six setters have passed the new parameters.
            resampler.nativeInit(resampler.mInstance);
        }
    }

    final void setSegment(AudioSample segment) {
        this.segment = segment;
        if (this.segment != null) {
            final long us = segment.info.presentationTimeUs;
            // Duration is bytes over byte rate: at 48000 Hz, 2 channels and 2 bytes per sample the
            // rate is 192000 bytes/s, so 19200 bytes give endUs = startUs + 100000.
            final int rate = inSampleRate * inChannels * inSampleSize;
            startUs = us;
            endUs = us + ((segment.info.size * 1000000L) / rate);
        } else {
            startUs = -1L;
            endUs = -1L;
        }
    }

    /**
     * Call after render, which resets the offset to 0. Example: 500000 µs past startUs at 48000 Hz
     * stereo 16-bit is 24000 frames, or 96000 bytes; times at or before startUs map to byte 0.
     */
    final void seekTo(long positionUs) {
        int position = 0;
        final long deltaUs = positionUs - startUs;
        if (deltaUs > 0) {
            final long framePosition = (deltaUs * outSampleRate) / 1000000L;
            position = ((int) framePosition) * outChannels * outSampleSize;
        }

        // Seeking audio input stream
        inBuffer.offset = position;
        // A target at or past the end is clamped to capacity so remaining() reports 0 rather than
        // a negative count.
        if (inBuffer.remaining() <= 0) {
            inBuffer.offset = inBuffer.capacity;
        }
    }

    /**
     * Boxed values are compared with equals, so only a different value reconfigures the resampler.
     */
    private void setSpeed(Double speed) {
        if (!this.speed.equals(speed)) {
            this.speed = speed;
            configureResampler();
        }
    }

    /**
     * Fills inBuffer with the resampled segment. With a base speed other than 1.0 and a nonzero
     * ease-in or ease-out length, the segment is split into ease-in, linear and ease-out parts by
     * where they fall in the cut's timing, each resampled at its own speed; otherwise the whole
     * segment is resampled at the base speed.
     */
    final void render() {
        final TransitionTiming time = cut.computeTiming();
        if (!Double.valueOf(time.baseSpeed).equals(1.0) //
                && (0L != time.easeInLength || 0L != time.easeOutLength)) {
            int i = 0;
            // Resampling incoming audio with ease-in/out speeds
            final SampleBuffer inBuf = inBuffer;
            final AudioSample audioInput = segment;
            // Frame count of the segment, e.g. 19200 bytes of stereo 16-bit audio is 4800 frames.
            final long sampleIn = audioInput.info.size / inChannels / inSampleSize;
            long sampleInEaseIn = 0L;
            {
                // Frames of this segment lying before the end of the ease-in span in media time,
                // converted at inSampleRate and capped at sampleIn; e.g. a segment starting at the
                // media start with a 250000 µs ease-in at 48000 Hz gives 12000 frames.
                final long endInEaseIn = time.easeInSpan + cut.getMediaStart();
                if (startUs < endInEaseIn) {
                    sampleInEaseIn = ((endInEaseIn - startUs) * inSampleRate) / 1000000L;
                    if (sampleInEaseIn > sampleIn) {
                        sampleInEaseIn = sampleIn;
                    }
                }
            }
            long sampleInEaseOut = 0L;
            {
                // Likewise, the frames after the start of the ease-out span, measured back from
                // endUs.
                final long startInEaseOut = time.easeInSpan + time.linearSpan + cut.getMediaStart();
                if (endUs > startInEaseOut) {
                    sampleInEaseOut = ((endUs - startInEaseOut) * inSampleRate) / 1000000L;
                    if (sampleInEaseOut > sampleIn) {
                        sampleInEaseOut = sampleIn;
                    }
                }
            }
            // Frames in neither eased part are played at the base speed.
            final long sampleInLinear = sampleIn - sampleInEaseIn - sampleInEaseOut;

            int sizeInEaseIn = 0;
            byte[] rawInEaseIn = null;
            byte[] rawOutEaseIn = null;
            int sizeInLinear = 0;
            byte[] rawInLinear = null;
            byte[] rawOutLinear = null;
            int sizeInEaseOut = 0;
            byte[] rawInEaseOut = null;
            byte[] rawOutEaseOut = null;

            if (sampleInEaseIn > 0) {
                // Ease-in uses the mean of base and start speeds as one constant rate for the
                // whole part; base 2.0 and start 1.0 give 1.5.
                setSpeed((time.baseSpeed + time.startSpeed) / 2);
                sizeInEaseIn = (int) (sampleInEaseIn * inChannels * inSampleSize);
                // With a zero offset the source array is passed whole; resample is told
                // sizeInEaseIn bytes, so only the leading bytes are read.
                rawInEaseIn = (audioInput.info.offset != 0) ? //
                        Arrays.copyOfRange(audioInput.data, audioInput.info.offset, audioInput.info.offset + sizeInEaseIn) : //
                        audioInput.data;

                // Create buffer for output samples
                rawOutEaseIn = new byte[resampler.estimateOutputSize(sizeInEaseIn)];
                // Resample input audio
                sizeInEaseIn = resampler.resample(rawInEaseIn, sizeInEaseIn, rawOutEaseIn);

                // i is the input byte offset, relative to info.offset, where the next part starts;
                // sizeInEaseIn now holds the output byte count, so it cannot serve for this.
                i += sampleInEaseIn * inChannels * inSampleSize;
            }

            if (sampleInLinear > 0) {
                setSpeed(time.baseSpeed);
                sizeInLinear = (int) (sampleInLinear * inChannels * inSampleSize);
                // The linear part begins right after the ease-in bytes.
                final int linearOffset = audioInput.info.offset + i;
                rawInLinear = Arrays.copyOfRange(audioInput.data, linearOffset, linearOffset + sizeInLinear);

                // Create buffer for output samples
                rawOutLinear = new byte[resampler.estimateOutputSize(sizeInLinear)];
                // Resample input audio
                sizeInLinear = resampler.resample(rawInLinear, sizeInLinear, rawOutLinear);

                i += sampleInLinear * inChannels * inSampleSize;
            }
            if (sampleInEaseOut > 0) {
                // Ease-out likewise uses the mean of base and end speeds.
                setSpeed((time.baseSpeed + time.endSpeed) / 2);
                sizeInEaseOut = (int) (sampleInEaseOut * inChannels * inSampleSize);
                rawInEaseOut = Arrays.copyOfRange(audioInput.data, audioInput.info.offset + i, i + audioInput.info.offset + sizeInEaseOut);

                // Create buffer for output samples
                rawOutEaseOut = new byte[resampler.estimateOutputSize(sizeInEaseOut)];
                // Resample input audio
                sizeInEaseOut = resampler.resample(rawInEaseOut, sizeInEaseOut, rawOutEaseOut);
            }

            // Total resampled bytes; the parts are appended in time order into a buffer of exactly
            // this size.
            final int sampleOutAll = sizeInEaseIn + sizeInLinear + sizeInEaseOut;

            // allocate sets the offset to 0 and each append advances it, so the offset is rewound
            // to 0 afterwards to expose the whole output for reading.
            inBuf.allocate(sampleOutAll);
            if (sizeInEaseIn > 0) {
                inBuf.append(rawOutEaseIn, 0, sizeInEaseIn);
            }
            if (sizeInLinear > 0) {
                inBuf.append(rawOutLinear, 0, sizeInLinear);
            }
            if (sizeInEaseOut > 0) {
                inBuf.append(rawOutEaseOut, 0, sizeInEaseOut);
            }

            // Seeking audio output stream
            inBuf.offset = 0;

        } else {
            // Resampling incoming audio without speed modification
            final SampleBuffer inBuf = inBuffer;
            final AudioSample audioInput = segment;
            // Set speed
            setSpeed(cut.computeTiming().baseSpeed);
            // Create buffer for output samples
            final int estimateSize = resampler.estimateOutputSize(audioInput.info.size);
            byte[] outByData = new byte[estimateSize];

            // Resample input audio
            int newSize;
            // resample takes no start index, so a nonzero info.offset needs the slice copied out;
            // a copy failure is rethrown with the array length, range and segment label.
            if (audioInput.info.offset != 0) {
                try {
                    byte[] byData = Arrays.copyOfRange(audioInput.data, audioInput.info.offset, audioInput.info.offset + audioInput.info.size);
                    newSize = resampler.resample(byData, audioInput.info.size, outByData);
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new ArrayIndexOutOfBoundsException(
                            "copyOfRange: length=" + audioInput.data.length //
                                    + "; from=" + audioInput.info.offset //
                                    + "; to=" + (audioInput.info.offset + audioInput.info.size) //
                                    + "; hint=" + audioInput.label);
                }

                if (newSize > estimateSize) {
                    outByData = Arrays.copyOf(outByData, newSize);
                }
            } else {
                // With a zero offset the data array is resampled directly, using info.size as
                // length.
                newSize = resampler.resample(audioInput.data, audioInput.info.size, outByData);
            }
            // Create buffer for output samples
            inBuf.allocate(newSize);
            // Fill the buffer with the output samples
            inBuf.append(outByData, 0, newSize);
            // Seeking audio output stream
            inBuf.offset = 0;
        }
    }
}
