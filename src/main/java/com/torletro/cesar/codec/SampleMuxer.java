/*
 * Runs a video encoder, an audio encoder or both, and writes their encoded output into a single
 * file through MediaMuxerWrapper. The constructor creates an encoder for each non-null format and
 * treats a missing track as already ended and format-ready. drainEncoders polls each live encoder.
 * The first INFO_OUTPUT_FORMAT_CHANGED adds that track to the muxer, and the muxer is started once
 * every present track has its format. writeAudio feeds raw PCM into the audio encoder and drains
 * output whenever no input buffer is free. Both are synchronized on the instance, so draining and
 * audio input never interleave.
 */
package com.torletro.cesar.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.torletro.media.MediaMuxerWrapper;

import java.nio.ByteBuffer;

/** Muxes the output of the video and audio encoders, falling back to a software muxer when needed. */
class SampleMuxer {
    private static final String TAG = SampleMuxer.class.getSimpleName();

    final MediaMuxerWrapper muxer;

    MediaEncoder.VideoEncoder videoEncoder;
    MediaEncoder.AudioEncoder audioEncoder;
    private int sampleRate;
    private int channelCount;
    private final Object lock = new Object();
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean videoEnded = false;
    private boolean audioEnded = false;
    private long lastVideoPts = -1;
    private long lastAudioPts = -1;
    private boolean rotate;
    /**
     * Set once by startMuxerIfReady. Until then samples are drained only to learn each track's
     * output format.
     */
    volatile boolean started;
    private volatile boolean videoFormatReady;
    private volatile boolean audioFormatReady;

    SampleMuxer(final String outputFile, final MediaFormat videoFormat, final boolean rotate, final MediaFormat audioFormat) {
        this.rotate = rotate;
        if (videoFormat != null) {
            videoFormatReady = false;
            videoEncoder = MediaEncoder.createVideoEncoder(videoFormat);
        } else {
            // An absent track counts as format-ready and ended, so startMuxerIfReady waits only on
            // the tracks that exist and drainEncoders skips the absent one.
            videoFormatReady = true;
            this.videoEnded = true;
        }
        if (audioFormat != null) {
            audioFormatReady = false;
            // writeAudio uses these two values to size PCM frames and to compute per-chunk
            // timestamps.
            sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            audioEncoder = MediaEncoder.createAudioEncoder(audioFormat);
        } else {
            audioFormatReady = true;
            this.audioEnded = true;
        }

        //Create MediaMuxer
        MediaMuxerWrapper muxer;
        // If the platform muxer cannot be created, the constructor falls back to the legacy muxer
        // for the same path.
        try {
            muxer = MediaMuxerWrapper.createMuxer(outputFile);
        } catch (final IllegalStateException e) {
            // create backup software muxer
            muxer = MediaMuxerWrapper.createLegacyMuxer(outputFile);
            Log.i(TAG, "Create backup software muxer successfully");
        }
        this.muxer = muxer;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    /**
     * Both encoders are stopped before either is released. The fields are then nulled, so a later
     * call, such as the one from finalize, does nothing.
     */
    final void release() {
        if (videoEncoder != null) {
            videoEncoder.stop();
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
    }

    /**
     * Returns true while the video track is still running or the audio track still has output
     * pending.
     */
    public final boolean drainOutput(final long videoPts, final long audioPts, final boolean sync) {
        return drainEncoders(sync);
    }

    /**
     * The result is true if drainVideo did not see end of stream during this call or if audio is
     * still pending. Once both tracks have ended it returns false.
     */
    private synchronized boolean drainEncoders(final boolean sync) {
        boolean result = false;
        if (!videoEnded) {
            result |= drainVideo(sync);
        }
        if (!audioEnded) {
            boolean pending = true;
            // Drains only when the muxer is running or this track still lacks its format. Once
            // audio is ready but the muxer still waits for video, nothing is drained and pending
            // stays true.
            if (started || !audioFormatReady) {
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                final int index = audioEncoder.drainOutput(info, sync);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    final MediaFormat newFormat = audioEncoder.getOutputFormat();
                    // A format change is accepted once per track, because the track can be added
                    // to the muxer only once.
                    if (audioFormatReady) {
                        throw new RuntimeException ("format changed twice");
                    }
                    if (audioTrack == -1) {
                        audioTrack = muxer.addTrack(newFormat);
                    }
                    audioFormatReady = true;
                    startMuxerIfReady();
                } else if (index >= 0) {
                    // Codec-config buffers are not written as samples; the encoder's output format
                    // given to addTrack carries that data.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size > 0) {
                        // Only strictly increasing timestamps are written. With lastAudioPts at
                        // 1000, a buffer stamped 1000 is dropped, but it is still released below.
                        if (info.presentationTimeUs > lastAudioPts) {
                            lastAudioPts = info.presentationTimeUs;
                            final ByteBuffer buffer = audioEncoder.getOutputBuffer(index);
                            muxer.writeSampleData(audioTrack, buffer, info);
                        }
                    }
                    audioEncoder.releaseOutputBuffer(index);
                    // End of stream sets audioEnded and clears pending, so later calls skip audio
                    // entirely.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                          if (sync) {
                              info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                          }
                          audioEnded = true;
                          pending = false;
                    }
                }
            }
            result |= pending;
        }
        return result;
    }

    // Drain encoded video data and muxing
    private boolean drainVideo(final boolean sync) {
        // Stays true unless end of stream is seen during this call.
        boolean result = true;
        if (started || !videoFormatReady) {
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            final int index = videoEncoder.drainOutput(info, sync);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat newFormat = videoEncoder.getOutputFormat();
                if (videoFormatReady) {
                    throw new RuntimeException("format changed twice");
                }
                if (videoTrack == -1) {
                    videoTrack = muxer.addTrack(newFormat);
                    if (rotate) {
                        muxer.muxer.setOrientationHint(90);
                    }
                }
                videoFormatReady = true;
                startMuxerIfReady();
            } else {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                // Negative indexes, such as the encoder's other status codes, write nothing. Empty
                // and codec-config buffers are skipped as well.
                if ((index >= 0)
                         && ((info.size > 0) || videoEnded)
                         ) {
                    final ByteBuffer buffer = videoEncoder.getOutputBuffer(index);
                    // The most recent video timestamp is stored under its own lock, separate from
                    // the instance monitor.
                    synchronized(lock) {
                        lastVideoPts = info.presentationTimeUs;
                    }
                    muxer.writeSampleData(videoTrack, buffer, info);
                }
                videoEncoder.releaseOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                      videoEnded = true;
                      result = false;
                }
            }
        }
        return result;
    }

    /**
     * Splits info.size bytes, starting at bufferOffset, across as many encoder input buffers as
     * needed. Each chunk is stamped with the base timestamp advanced by the frames already queued.
     */
    final synchronized void writeAudio(final byte[] buffer, final int bufferOffset, final MediaCodec.BufferInfo info) {
        // bytes per frame: two per channel
        final int bytePerUnit = channelCount * 2;

        int offset = 0;
        do {
            ByteBuffer buf;
            {
                buf = audioEncoder.dequeueInputBuffer();
                final long start = System.nanoTime() / 1000L;
                // While no input buffer is free, output is drained without sync to make room.
                // After 10 000 000 µs, which is 10 seconds, it throws.
                while (buf == null) {
                    // Unable to get input buffer, maybe timeout.
                    drainEncoders(false);
                    buf = audioEncoder.dequeueInputBuffer();
                    // Give up after 10 seconds without an input buffer
                    if (System.nanoTime() / 1000L - start >= 10000000L) {
                        final String msg = "AudioEncoder failed! InputBuffer is unavailable";
                        throw new RuntimeException(msg);
                    }
                }
            }

            // A null array marks the end of input. The dequeued buffer is queued with size 0 and
            // the end-of-stream flag, and the loop stops.
            if (buffer == null) {
                audioEncoder.queueInputBuffer(0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            }

            final int remaining = buf.remaining();
            final int delta = info.size - offset;
            final int size = Math.min(remaining, delta);
            // Each chunk should hold whole frames. This is checked only when assertions are
            // enabled.
            assert size % bytePerUnit == 0;

            buf.put(buffer,
                    bufferOffset + offset,
                    size);

            // With stereo input the frame is 4 bytes. At 44100 Hz and offset 8192, that is 2048
            // frames, so 2048 * 1000000 / 44100 adds 46439 µs after long integer division.
            final long pts = info.presentationTimeUs + (offset/bytePerUnit) * 1000000L / sampleRate;
            audioEncoder.queueInputBuffer(size, pts, info.flags);
            offset += size;
        } while (offset < info.size);
    }

    // startMuxer if all encoder ready
    private void startMuxerIfReady() {
        // Starts the muxer at most once, as soon as every present track has reported its output
        // format.
        if (!started && videoFormatReady && audioFormatReady){
            muxer.muxer.start();
            started = true;
        }
    }
}
