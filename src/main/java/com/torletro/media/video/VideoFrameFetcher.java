/*
 * Decodes frames of a media source's first usable video track into Bitmaps at requested
 * timestamps. The constructor opens an extractor and records the video tracks with a positive
 * duration. start() selects the first of them and starts a decoder, sending output either to a
 * surface-based scaler or to a software scaler that is built once the output format is known.
 * getFrame() chooses between decoding onward from the last frame and seeking, then readBitmap()
 * scales the decoded buffer and may rotate or dither it. lastFrame, outputBuffer, the EOS flags
 * and lastExtractorTimeUs link these steps, and flushDecoder() resets them on every real seek, so
 * calls must go start(), getFrame() as often as needed, then release().
 */
package com.torletro.media.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import com.torletro.media.CLMediaFormat;
import com.torletro.media.ClipDecoder;
import com.torletro.media.ClipExtractor;
import com.torletro.media.MediaSource;
import com.torletro.media.SurfaceCodec;
import com.torletro.media.util.BitmapTransforms;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <code>VideoFrameFetcher</code> is a tool for extracting video frames as bitmap from media resource.
 * To create a VideoFrameFetcher, use {@link Builder} to build the fetcher, call {@link #start()}
 * before fetching frames and {@link #release()} when done.
 */
@TargetApi(16)
public final class VideoFrameFetcher {
    /**
     * Upper bounds for the output bitmap, in its final orientation; decodeNextFrame swaps them for
     * 90 and 270 degree rotations and fits the decoded size inside them without changing its
     * aspect ratio.
     */
    private final int targetWidth, targetHeight;
    private final Bitmap.Config outputConfig;
    private final boolean preferSoftwareCodec;
    private final boolean forceSoftwareScale;

    private ClipExtractor extractor;
    /**
     * Keyed by extractor track index and holding only video tracks with a positive duration;
     * SparseArray keeps keys ascending, so start() uses the lowest such index.
     */
    public final SparseArray<MediaFormat> trackFormats = new SparseArray<>();
    /**
     * Stays -1 until start() fully succeeds, which lets a failed start() be retried and makes a
     * second successful call throw.
     */
    public int selectedTrack = -1;
    private ClipDecoder clipDecoder;
    /**
     * Set in start() for the surface path, otherwise created on the first output format change;
     * readBitmap relies on it being set by the time a frame is returned.
     */
    private Scaler scaler;
    /**
     * Built together with paint on an output format change, and only when rotation or dithering is
     * needed.
     */
    private BitmapTransforms.BitmapTransform frameTransform;
    private SurfaceScaler surfaceScaler;
    private Paint paint;

    /**
     * The codec output buffer currently borrowed; it must be handed back through releaseOutput or
     * passed to the surface renderer before the next dequeue or flush.
     */
    private BufferHolder<ByteBuffer> outputBuffer;
    /**
     * Its timestamp decides whether getFrame steps forward or seeks; flushDecoder clears it.
     */
    private DecodedFrame lastFrame;
    private long durationUs;
    private int rotation;
    /**
     * inputEos stops feedInput after EOS has been queued once; outputEos makes decodeNextFrame
     * throw until a flush.
     */
    private boolean inputEos;
    private boolean outputEos;
    private boolean codecError = false;
    /**
     * Timestamp of the last sample queued to the decoder, or -1 after a flush; used to flag EOS on
     * output and to avoid re-decoding in seekExtractor.
     */
    private long lastExtractorTimeUs = -1;
    /**
     * Time of the last sample a seek actually landed on, reused as a fallback target when a later
     * seek past the end finds nothing.
     */
    private long lastSampleTimeUs;
    /**
     * Cleared once a seek well before the end finds no sample, and never set again; seekExtractor
     * then restricts how far it may jump.
     */
    private boolean seekable = true;

    /**
     * Results of a seek operation.
     */
    private static final class SeekResult {
        /**
         * SKIPPED means the extractor already feeds the decoder toward the target, so the caller
         * must not flush.
         */
        public static final int
            OK = 1,
            FAILED = 2,
            SKIPPED = 3;
        private static final int[] values = {OK, FAILED, SKIPPED};
    }

    /**
     * The seek behavior defined by <code>SeekMode</code>.
     */
    public enum SeekMode {
        /**
         * seekAndDecode replaces CLOSEST before any seek, so its value is never handed to the
         * extractor; CLOSEST means decoding forward from the previous sync frame.
         */
        PREVIOUS_SYNC(MediaExtractor.SEEK_TO_PREVIOUS_SYNC),
        NEXT_SYNC(MediaExtractor.SEEK_TO_NEXT_SYNC),
        CLOSEST_SYNC(MediaExtractor.SEEK_TO_CLOSEST_SYNC),
        CLOSEST(4);
        private final int syncValue;

        SeekMode(int syncValue) {
            this.syncValue = syncValue;
        }
    }

    /**
     * <code>Builder</code> is a helper to build <code>VideoFrameFetcher</code>. The default target
     * size of bitmap is limited to source video size. The default pixel format of bitmap is
     * {@link Bitmap.Config#ARGB_8888}.
     */
    public static final class Builder {
        final MediaSource source;
        /**
         * The MAX_VALUE defaults impose no limit, so the decoded size is kept.
         */
        public int targetWidth = Integer.MAX_VALUE, targetHeight = Integer.MAX_VALUE;
        public Bitmap.Config outputConfig = Bitmap.Config.ARGB_8888;
        public boolean preferSoftwareCodec;
        boolean forceSoftwareScale;

        /**
         * <code>Builder</code> constructs a <code>VideoFrameFetcher</code> by
         * {@link MediaSource}.
         * @param source the source to fetch frame.
         */
        public Builder(String source) {
            this(new MediaSource.Builder(source).build());
        }

        private Builder(MediaSource source) {
            this.source = source;
        }

        /**
         * Builds the <code>VideoFrameFetcher</code> with the current settings.
         * @return the new fetcher
         */
        public final VideoFrameFetcher build() {
            // The constructor opens the extractor at once, so a source with no qualifying video
            // track fails here with IllegalStateException.
            return new VideoFrameFetcher(this);
        }
    }

    /**
     * Creates a <code>VideoFrameFetcher</code> instance from the given builder and collects
     * the video tracks of its source.
     * @param builder the builder holding the settings
     */
    private VideoFrameFetcher(Builder builder) {
        targetWidth = builder.targetWidth;
        targetHeight = builder.targetHeight;
        outputConfig = builder.outputConfig;
        preferSoftwareCodec = builder.preferSoftwareCodec;
        forceSoftwareScale = builder.forceSoftwareScale;
        extractor = collectVideoTracks(builder.source);
    }

    /**
     * Tries ClipExtractor.open(source, true) first; any Throwable from opening or scanning
     * releases that extractor and retries with false, and a failure on the retry releases it and
     * rethrows.
     */
    private ClipExtractor collectVideoTracks(MediaSource source) {
        ClipExtractor ex = null;
        try {
            ex = ClipExtractor.open(source, true);
            addVideoTracks(ex);
        } catch (Throwable e) {
            if (ex != null)
                ex.release();
            ex = ClipExtractor.open(source, false);
            try {
                addVideoTracks(ex);
            } catch (RuntimeException e2) {
                ex.release();
                throw e2;
            }
        }
        return ex;
    }

    private void addVideoTracks(ClipExtractor clipExtractor) {
        for (int i = 0; i < clipExtractor.getTrackCount(); ++i) {
            MediaFormat format = clipExtractor.getTrackFormat(i);
            // The duration needs to be known
            boolean containsAvFrames = CLMediaFormat.isVideo(format)
                    && format.containsKey(MediaFormat.KEY_DURATION)
                    && format.getLong(MediaFormat.KEY_DURATION) > 0;
            if (containsAvFrames)
                trackFormats.put(i, format);
        }
        // Reached only when no track passed the video and positive duration checks.
        if (trackFormats.size() == 0)
            throw new IllegalStateException("Input media does not contain any video track.");
    }

    /**
     * Gets the duration of this media resource. We can call getFrame() with timestamp in range
     * [0, <code>getDurationUs()</code>] including the beginning and end of media.
     * @return duration in micro-second.
     */
    public final long getDurationUs() {
        checkStarted();
        return durationUs;
    }

    /**
     * Starts the VideoFrameFetcher to extract video frames.
     */
    public final void start() throws IOException {
        // Checked against selectedTrack rather than clipDecoder so that state is decided only by a
        // fully completed start().
        if (selectedTrack >= 0)
            throw new IllegalStateException("Already started!");

        int track = trackFormats.keyAt(0);
        MediaFormat format = trackFormats.valueAt(0);
        ClipDecoder decoder = null;
        Surface surface = null;
        try {
            extractor.selectTrack(track);
            // A selected track that yields no sample is rejected before any decoder is created.
            if (isExtractorAtEnd()) {
                throw new IllegalArgumentException("No sample in specified track.");
            }

            decoder = ClipDecoder.create(format.getString(MediaFormat.KEY_MIME), preferSoftwareCodec);
            // The surface path is taken only when the decoder delegates to a SurfaceCodec,
            // software scaling is not forced and the reported color format is not plain YUV; in
            // every other case surface stays null and the decoder writes to byte buffers.
            boolean softwareColorFormat = forceSoftwareScale;
            if (decoder.delegate instanceof SurfaceCodec) {
                if (!forceSoftwareScale) {
                    ClipDecoder.ColorFormat colorFormat = decoder.getColorFormat();
                    // An UNSET report is replaced by ClipDecoder's fallback format before the
                    // choice is made.
                    if (colorFormat == ClipDecoder.ColorFormat.UNSET) {
                        colorFormat = ClipDecoder.ColorFormat.fallback();
                    }
                    // Plain YUV formats force the software scaler. All others keep the surface
                    // path.
                    switch (colorFormat) {
                        case YUV420_PLANAR: case YUV420_SEMI_PLANAR:
                            softwareColorFormat = true;
                            break;
                        case SURFACE:
                            break;
                        default:
                            break;
                    }
                }
                if (!softwareColorFormat) {
                    surfaceScaler = new SurfaceScaler(
                            format.getInteger(MediaFormat.KEY_WIDTH),
                            format.getInteger(MediaFormat.KEY_HEIGHT));
                    scaler = surfaceScaler;
                    // The decoder is configured below to render into this surface, so it has to
                    // exist before configure().
                    surface = surfaceScaler.waitForSurface();
                }
            }
            decoder.configure(format, surface, 0);
            decoder.start();
        } catch (RuntimeException e) {
            if (decoder != null)
                decoder.release();
            // Unselecting the track on a runtime failure restores the not-started state, so
            // start() can run again.
            extractor.mediaExtractor.unselectTrack(track);
            throw e;
        }

        durationUs = format.getLong(MediaFormat.KEY_DURATION);
        // Only multiples of 90 are kept; for example 270 and -90 pass, while 45 is logged and
        // replaced by 0.
        if (format.containsKey("rotation")) {
            rotation = format.getInteger("rotation");
            if (rotation % 90 != 0) {
                Log.w("VideoFrameFetcher", "Rotate the video by " + rotation + " degrees is unsupported.");
                rotation = 0;
            }
        }

        // Assigned last, so checkStarted() and the already-started check see a fetcher only after
        // everything above has succeeded.
        this.selectedTrack = track;
        this.clipDecoder = decoder;
    }

    /**
     * Fetch bitmap from the video frame at <code>timeUs</code>.
     * @param timeUs presentation timestamp of frame
     * @param mode the seek behavior, one of <code>SeekMode</code>.
     * @return bitmap for the given frame.
     */
    public final Bitmap getFrame(long timeUs, SeekMode mode) {
        try {
            checkStarted();
            // After EOS the decoder yields nothing more until a flush, so only a seek can serve.
            if (lastFrame != null && !outputEos) {
                // A forward step never seeks, so it returns the next decoded frame rather than the
                // frame at timeUs. With the last frame at 2,000,000 and a PREVIOUS_SYNC request
                // for 2,500,000, the 500,000 gap is within SEEK_THRESHOLD_US and the call decodes
                // just one more frame.
                long lastFrameTimeUs = lastFrame.info.presentationTimeUs;
                if (lastFrameTimeUs == timeUs) {
                    // Re-get the frame: its buffer was handed back, so it is decoded again
                    seekAndDecode(timeUs, mode);
                } else if (lastFrameTimeUs < timeUs) {
                    if ((mode == SeekMode.PREVIOUS_SYNC || mode == SeekMode.CLOSEST_SYNC) &&
                            timeUs - lastFrameTimeUs <= SEEK_THRESHOLD_US) {
                        decodeNextFrame();
                    } else if (mode == SeekMode.CLOSEST && lastFrameTimeUs + SEEK_THRESHOLD_US / 5 >= timeUs) {
                        // With the last frame at 2,000,000, a CLOSEST request for 2,150,000 lies
                        // within 200,000 (a fifth of the threshold), so decoding continues from
                        // the current position until a timestamp reaches 2,150,000.
                        seekAndDecode(lastFrame, timeUs);
                    } else {
                        seekAndDecode(timeUs, mode);
                    }
                } else {
                    // A request behind the last frame is answered with the next decoded frame only
                    // for NEXT_SYNC or CLOSEST_SYNC within one second; every other backward
                    // request seeks.
                    if ((mode == SeekMode.NEXT_SYNC || mode == SeekMode.CLOSEST_SYNC) &&
                            lastFrameTimeUs - timeUs <= SEEK_THRESHOLD_US) {
                        decodeNextFrame();
                    } else {
                        seekAndDecode(timeUs, mode);
                    }
                }
            } else {
                seekAndDecode(timeUs, mode);
            }
            // readBitmap reads the outputBuffer left by whichever decode branch ran; the finally
            // block then hands that buffer back unless the surface path already took it.
            return readBitmap();
        } finally {
            // Runs on every exit, including exceptions, so the codec buffer is always handed back.
            // lastFrame stays for the next call's step checks.
            releaseOutput();
        }
    }

    /**
     * One second; forward and backward steps within it avoid a seek and flush.
     */
    private final static int SEEK_THRESHOLD_US = 1000000;
    private Bitmap readBitmap() {
        if (outputBuffer == null)
            throw new IllegalStateException("The video frame is unavailable. getBitmap() should be called upon getFrame() or next() returns.");
        ByteBuffer frameData = outputBuffer.get();
        // On the surface path the renderer takes the buffer, so outputBuffer is cleared to stop
        // the finally block in getFrame from releasing it a second time.
        if (surfaceScaler != null) {
            surfaceScaler.mRenderer.render(outputBuffer);
            outputBuffer = null;
        }
        Bitmap bitmap = scaler.scaleToBitmap(frameData);
        // Decoded video has no alpha channel, so the bitmap is marked opaque.
        bitmap.setHasAlpha(false);
        if (frameTransform != null) {
            Bitmap transformed;
            try {
                // The untransformed bitmap is recycled even if the transform throws, so it never
                // leaks.
                transformed = frameTransform.transform(bitmap, outputConfig, paint);
            } finally {
                bitmap.recycle();
            }
            bitmap = transformed;
        }
        return bitmap;
    }

    /**
     * Search windows in microseconds: 20 s for finding the last sync frame, 15 s near the last
     * decoded or found sample, and 10 s from the start of the media.
     */
    private static final int KEYFRAME_DETECTION_TIME_RANGE_US = 20000000;
    private static final int LAST_FRAME_SEEK_RANGE_US = 15000000;
    private static final int FALLBACK_FRAME_SEEK_RANGE_US = 10000000;

    private DecodedFrame seekAndDecode(long timeUs, SeekMode mode) {
        // Targets within 1 ms of the end count as the end; with durationUs 10,000,000, a request
        // for 9,999,500 decodes the final frame.
        boolean seekToLast = timeUs < 0 || timeUs + 1000 >= durationUs;
        if (mode == SeekMode.CLOSEST) {
            if (seekToLast || timeUs <= 0)
                mode = SeekMode.CLOSEST_SYNC;
            else
                return seekAndDecode(seekAndDecode(timeUs, SeekMode.PREVIOUS_SYNC), timeUs);
        }
        int result;
        if (seekToLast) {
            result = seekToLastSync();
        } else {
            // At time 0 there is no earlier sync frame, so CLOSEST_SYNC is used in its place.
            if (timeUs == 0 && mode == SeekMode.PREVIOUS_SYNC) {
                mode = SeekMode.CLOSEST_SYNC;
            }
            result = seekExtractor(timeUs, mode.syncValue);
        }

        // The decoder is flushed before a FAILED result throws, so its state is reset even when
        // the seek fails.
        if (result != SeekResult.SKIPPED)
            flushDecoder();
        if (result == SeekResult.FAILED) {
            throw new IllegalArgumentException("Could not seek to " + timeUs);
        }
        // The end case decodes through to EOS so that the final frame is returned, not the first
        // one after the sync point.
        return seekToLast ? decodeWithRetry() : decodeNextFrame();
    }

    /**
     * The borrowed output buffer is handed back before the codec flush, so no buffer index from
     * before the flush is released afterward.
     */
    private void flushDecoder() {
        inputEos = false;
        outputEos = false;
        lastExtractorTimeUs = -1;
        releaseOutput();
        lastFrame = null;
        clipDecoder.flush();
    }

    /**
     * Steps back one second at a time from the duration until a seek lands on a sample within [0,
     * durationUs]. With durationUs 2,500,000 it tries 2.5 s, 1.5 s, 0.5 s and then 0; the next
     * step goes below the 0 stop time and ends the loop with FAILED.
     */
    private int seekToLastSync() {
        long seekTimeUs = durationUs;
        long stopTimeUs = Math.max(seekTimeUs - KEYFRAME_DETECTION_TIME_RANGE_US, 0);
        while (seekTimeUs >= stopTimeUs) {
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long timeUs = extractor.getSampleTime();
            if (timeUs >= 0 && timeUs <= durationUs) {
                lastSampleTimeUs = timeUs;
                return SeekResult.OK;
            }
            if (seekTimeUs > 0 && seekTimeUs < 1000000) {
                seekTimeUs = 0;
            } else {
                seekTimeUs -= 1000000;
            }
        }
        return SeekResult.FAILED;
    }

    private int seekExtractor(long timeUs, int mode) {
        assert timeUs >= 0 : "Negative timeUs case should be handled by getFrame().";
        // Once content is unseekable, a target less than 15 s ahead of the last decoded frame is
        // reached by decoding on (SKIPPED), a target beyond 10 s fails, and any other target
        // restarts at the first sync frame.
        if (!seekable && timeUs > 0) {
            long lastDecodeTimeUs = lastFrame != null ? lastFrame.info.presentationTimeUs : lastExtractorTimeUs;
            if (timeUs > lastDecodeTimeUs && timeUs - lastDecodeTimeUs < LAST_FRAME_SEEK_RANGE_US) {
                return SeekResult.SKIPPED;
            } else if (timeUs > FALLBACK_FRAME_SEEK_RANGE_US) {
                return SeekResult.FAILED;
            } else {
                timeUs = 0;
                // Fall back to seek the first sync frame
                mode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
            }
        }
        extractor.seekTo(timeUs, mode);
        long sampleTimeUs = extractor.getSampleTime();
        if (sampleTimeUs < 0) {
            // The content may not support seeking
            if (seekable && timeUs < Math.max(FALLBACK_FRAME_SEEK_RANGE_US, durationUs - LAST_FRAME_SEEK_RANGE_US)) {
                Log.w("VideoFrameFetcher", "Detected unseekable content.");
                seekable = false;
            }
            // Provide the alternative last frame if available
            if (mode != MediaExtractor.SEEK_TO_NEXT_SYNC
                    && timeUs >= lastSampleTimeUs
                    && timeUs - lastSampleTimeUs < LAST_FRAME_SEEK_RANGE_US) {
                // Seek to the last found sample if user seek beyond the end of media
                timeUs = lastSampleTimeUs;
            } else if (timeUs > 0 && timeUs <= FALLBACK_FRAME_SEEK_RANGE_US) {
                // Try best to get the frame at beginning of media
                timeUs = 0;
            } else {
                return seekable && timeUs + LAST_FRAME_SEEK_RANGE_US >= durationUs
                        ? seekToLastSync() : SeekResult.FAILED;
            }
            // The recovery seek always uses CLOSEST_SYNC, because the target has just been moved
            // to a known sample or to 0.
            mode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
            extractor.seekTo(timeUs, mode);
            sampleTimeUs = extractor.getSampleTime();
            if (sampleTimeUs < 0)
                return SeekResult.FAILED;
        }
        lastSampleTimeUs = sampleTimeUs;

        // When the seek lands at or before the last queued sample and the target lies beyond it,
        // the extractor is walked forward to just after that sample instead of flushing, so the
        // decoder can carry on with what it already holds.
        if (sampleTimeUs <= lastExtractorTimeUs && lastExtractorTimeUs < timeUs) {
            // Keep the pace with lastExtractorTimeUs
            while (true) {
                if (sampleTimeUs == lastExtractorTimeUs) {
                    if (extractor.advance() && !isExtractorAtEnd())
                        return SeekResult.SKIPPED;
                    else
                        break; // The last sample is already consumed
                }
                if (!extractor.advance()) {
                    break;
                }
                sampleTimeUs = extractor.getSampleTime();
                if (sampleTimeUs < 0)
                    break;
                // A gap of more than 2 s during the walk makes the code seek again with the
                // original target and mode; the result is OK or FAILED, either of which leads the
                // caller to flush.
                if (sampleTimeUs - lastExtractorTimeUs > 2000000) { // The timestamp jumped too far
                    Log.w("VideoFrameFetcher", "The timestamp of this extractor is not stable!");
                    extractor.seekTo(timeUs, mode);
                    return isExtractorAtEnd() ? SeekResult.FAILED : SeekResult.OK;
                }
            }
            return SeekResult.FAILED;
        }
        return SeekResult.OK;
    }

    // Seek to the desired sample
    private DecodedFrame seekAndDecode(DecodedFrame frame, long timeUs) {
        // Each decodeNextFrame call hands back the previous frame's buffer, so only the returned
        // frame's buffer remains borrowed.
        while (frame.info.presentationTimeUs < timeUs && (frame.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            frame = decodeNextFrame();
        }
        return frame;
    }

    /**
     * Thrown when eight decode attempts produce no output frame.
     */
    public static final class FrameUnavailableException extends RuntimeException { }

    /**
     * Each of up to eight rounds refills input and then waits up to 0.5 s for output. Format
     * changes and other negative indices only use up a round, so a frame has to arrive within
     * those rounds.
     */
    private DecodedFrame decodeNextFrame() {
        releaseOutput();
        if (outputEos)
            throw new IllegalStateException("End of stream.");

        final long TIMEOUT_US = 500000;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int tryDecodeLimit = 8; tryDecodeLimit-- > 0; ) {
            feedInput();
            try {
                int index = clipDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // Marks EOS on a frame at or past the last queued sample once the extractor is
                    // exhausted, even if the decoder did not set the flag.
                    if (info.presentationTimeUs >= lastExtractorTimeUs && isExtractorAtEnd())
                        info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    outputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    ByteBuffer frameData = clipDecoder.outputBuffers[index];
                    outputBuffer = new CodecBufferHolder(clipDecoder, frameData, index);
                    lastFrame = new DecodedFrame(info, frameData);
                    // The copy shares the same BufferInfo and ByteBuffer references as lastFrame;
                    // the buffer stays valid only until it is released.
                    return new DecodedFrame(lastFrame);
                }

                // Check the decoder output format changed or not
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    checkStarted();
                    MediaFormat format = clipDecoder.getOutputFormat();

                    // Update the target size
                    final int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    final double aspectRatio = (double) width / height;
                    final boolean rotatedBy0or180 = rotation % 180 == 0;
                    // Example: 1920x1080 output, rotation 90, limits 720 wide by 1280 high; the
                    // limits swap to 1280x720, width becomes 1280, height round(1280 / 1.777...) =
                    // 720, which fits, and the rotation turns 1280x720 into 720x1280.
                    int validTargetWidth = rotatedBy0or180 ? targetWidth : targetHeight;
                    int validTargetHeight = rotatedBy0or180 ? targetHeight : targetWidth;
                    int targetWidth, targetHeight;
                    if (width > validTargetWidth) {
                        targetWidth = validTargetWidth;
                        targetHeight = (int) Math.round(validTargetWidth / aspectRatio);
                    } else {
                        targetWidth = width;
                        targetHeight = height;
                    }
                    if (targetHeight > validTargetHeight) {
                        targetWidth = (int) Math.round(validTargetHeight * aspectRatio);
                        targetHeight = validTargetHeight;
                    }

                    // On the surface path the resize is queued on the GL thread; otherwise a new
                    // software scaler converts from the codec's reported color format into
                    // outputConfig.
                    if (surfaceScaler != null) {
                        surfaceScaler.mRenderer.setInputFormat(format);
                        surfaceScaler.mGLRunner.queueEvent(
                                new SurfaceScaler.ResizeTask(surfaceScaler, targetWidth, targetHeight));
                    } else {
                        scaler = SoftwareScaler.create(width, height, format.getInteger(MediaFormat.KEY_COLOR_FORMAT),
                                targetWidth, targetHeight, ColorConverter.fromConfig(outputConfig));
                    }
                    Matrix matrix = null;
                    if (rotation != 0) {
                        matrix = new Matrix();
                        matrix.postRotate(rotation);
                    }
                    // The transform pass also runs, with dithering, when the surface path must
                    // produce a config other than ARGB_8888.
                    boolean needDither = surfaceScaler != null && outputConfig != Bitmap.Config.ARGB_8888;
                    if (matrix != null || needDither) {
                        // Sized with the pre-rotation target, so the matrix turns these dimensions
                        // into the final orientation.
                        frameTransform = new BitmapTransforms.MatrixTransform(targetWidth, targetHeight, matrix);
                        Paint paint = new Paint();
                        if (matrix != null && !matrix.isIdentity()) {
                            if (!matrix.rectStaysRect()) {
                                paint.setAntiAlias(true);
                                paint.setFilterBitmap(true);
                            } else {
                                // Check whether the matrix changes the scale of the bitmap
                                float[] value = new float[4];
                                // Maps the unit vectors (1,0) and (0,1); a 90 degree rotation
                                // turns them into (0,1) and (-1,0), both of length 1, so filtering
                                // stays off unless a length differs from 1 by more than 0.001.
                                matrix.mapVectors(value, new float[] { 1, 0, 0, 1});
                                float error = 0.001F;
                                boolean hasFraction =
                                        Math.abs(PointF.length(value[0], value[1]) - 1) > error ||
                                        Math.abs(PointF.length(value[2], value[3]) - 1) > error;
                                if (hasFraction)
                                    paint.setFilterBitmap(true);
                            }
                        }
                        paint.setDither(needDither);
                        this.paint = paint;
                    }
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from the codec sets codecError, so release() skips
                // stop() and only calls release().
                codecError = true;
                throw e;
            }
        }
        throw new FrameUnavailableException();
    }

    /**
     * If decoding to EOS yields no frame while the last found sample time is positive and the
     * extractor is exhausted, the code repositions at the sync frame before the last sync sample
     * and decodes to the end once more.
     */
    private DecodedFrame decodeWithRetry() {
        FrameUnavailableException unavailable;
        try {
            return decodeUntilEnd();
        } catch (FrameUnavailableException e) {
            unavailable = e;
        }
        if (lastSampleTimeUs <= 0 || !isExtractorAtEnd())
            throw unavailable;
        try {
            if (seekToLastSync() != SeekResult.OK ||
                    seekExtractor(lastSampleTimeUs - 1, MediaExtractor.SEEK_TO_PREVIOUS_SYNC) != SeekResult.OK)
                throw unavailable;
        } finally {
            // Runs whether or not the retry seek worked, so the decoder never keeps state from
            // before that seek.
            flushDecoder();
        }
        return decodeUntilEnd();
    }

    /**
     * Returns the frame that carries EOS; its buffer stays borrowed for readBitmap.
     */
    private DecodedFrame decodeUntilEnd() {
        DecodedFrame frame;
        do {
            frame = decodeNextFrame();
        } while (!outputEos);
        return frame;
    }

    private void releaseOutput() {
        if (outputBuffer != null) {
            outputBuffer.releaseWithoutRender();
            outputBuffer = null;
        }
    }

    /**
     * Fills as many input buffers as are free right now (zero timeout) and stops early once EOS is
     * queued.
     */
    private void feedInput() {
        while (!inputEos) {
            int index = clipDecoder.dequeueInputBuffer(0);
            if (index < 0)
                break;
            int sampleSize = extractor.readSampleData(clipDecoder.inputBuffers[index]);
            // Read before advance(), so it is the timestamp of the sample just copied.
            lastExtractorTimeUs = extractor.getSampleTime();
            boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
            int flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            // The last available sample carries the EOS flag, so EOS is submitted exactly once. An
            // extractor that reads no sample (-1) before reporting its end gets the EOS in an empty buffer.
            if (sampleSize < 0 || !extractor.advance() || isExtractorAtEnd()) {
                // Submit the EOS only once
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                inputEos = true;
            }
            clipDecoder.queueInputBuffer(index, 0, Math.max(sampleSize, 0),
                    lastExtractorTimeUs, flags);
        }
    }

    private boolean isExtractorAtEnd() {
        return extractor.getSampleTrackIndex() < 0;
    }

    /**
     * Release the <code>VideoFrameFetcher</code>.
     */
    public final void release() {
        // Each field is nulled after release, so a second call does nothing; the borrowed buffer
        // is handed back before the codec stops.
        if (clipDecoder != null) {
            releaseOutput();
            if (!codecError) {
                clipDecoder.stop();
            }
            clipDecoder.release();
            clipDecoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (scaler != null) {
            scaler.release();
            scaler = null;
            surfaceScaler = null;
        }
    }

    /**
     * <code>DecodedFrame</code> contains the information of current frame.
     */
    public static final class DecodedFrame {
        /**
         * Holds references only; the buffer belongs to the codec and is valid only until its index
         * is released.
         */
        public final MediaCodec.BufferInfo info;
        public final ByteBuffer buffer;

        public DecodedFrame(MediaCodec.BufferInfo info, ByteBuffer buffer) {
            this.info = info;
            this.buffer = buffer;
        }

        public DecodedFrame(DecodedFrame frame) {
            this.info = frame.info;
            this.buffer = frame.buffer;
        }
    }

    /**
     * clipDecoder is set only at the end of start() and cleared by release(), so this fails both
     * before start() and after release().
     */
    public final void checkStarted() {
        if (clipDecoder == null)
            throw new IllegalStateException("VideoFrameFetcher is not started.");
    }
}
