/*
 * Plays a clip backwards into an MPEG-4 file. run() opens the input through a ClipExtractor, picks
 * the video and audio tracks, clamps the requested time ranges, and sets up an AVC encoder fed
 * through an input surface, plus a muxer. It then walks the clip from its end towards its start in
 * chunks sized from free heap. Each chunk is decoded by a MediaDecodeThread that reports formats
 * back through onFormatChanged and onAudioFormatChanged, and those reports trigger creation of the
 * frame converter and the AAC encoder. Decoded frames get mirrored timestamps, audio samples are
 * flipped by reverseAudioChunks, and encoder output is queued and written to the muxer once every
 * chosen track has been added. Progress and the final status go to the listener after codecs,
 * surface and muxer have been released.
 */
package com.torletro.transcode;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;

import com.torletro.media.ClipExtractor;
import com.torletro.media.LicenseException;
import com.torletro.media.MediaSource;
import com.torletro.util.Log2;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

/**
 * Transcodes a video clip into an mp4 file with its video and audio played backwards.
 * <pre>{@code
 *     Transcoder transcoder = new Transcoder();
 *
 *     // optional: set transcode options
 *     // transcoder.hwAccelerated = true;
 *     // transcoder.targetWidth = 1280;
 *     // transcoder.targetHeight = 720;
 *
 *     transcoder.inputPath = inputFile.getAbsolutePath();
 *     transcoder.outputPath = outputFile.getAbsolutePath();
 *     transcoder.listener = new Transcoder.TranscodeListener() {
 *         @Override
 *         public void onProgress(int percent) {
 *         }
 *
 *         @Override
 *         public void onComplete(Transcoder t) {
 *             if (TranscodeStatus.STATUS_SUCCESS == t.status) {
 *                 // Success!
 *             } else {
 *                 // Failed! Handle t.status for further information.
 *             }
 *         }
 *     };
 *     transcoder.start();
 * }</pre>
 *
 */
public class Transcoder extends Thread implements MediaDecodeThread.DecodeListener {
    /**
     * Log tag taken from the simple class name; log() passes it to Log2.error.
     */
    private static final String TAG = Transcoder.class.getSimpleName();
    /**
     * 128 MiB (134,217,728 bytes). A maximum heap at or below this selects the SMALL_HEAP ratios
     * when the first chunk is sized.
     */
    private static long LARGE_HEAP_BYTES = 128 * 1024 * 1024;
    /**
     * Share of the maximum heap that one chunk may use on large heaps. With a 256 MiB heap this
     * allows about 179.2 MiB.
     */
    private static float LARGE_HEAP_INPUT_RATIO = 0.7f;
    /**
     * Same share for heaps of 128 MiB or less. For example, 0.4 × 128 MiB is about 51 MiB.
     */
    private static float SMALL_HEAP_INPUT_RATIO = 0.4f;
    /**
     * Share of the currently available heap (free memory plus room still left to grow) that one
     * chunk may use on large heaps. The chunk budget is the smaller of this amount and the input
     * share.
     */
    private static float LARGE_HEAP_OUTPUT_RATIO = 0.8f;
    private static float SMALL_HEAP_OUTPUT_RATIO = 0.5f;
    /**
     * Amount both ratios drop after a chunk decoder reports OUT_OF_MEMORY, so the next attempt
     * plans a shorter chunk.
     */
    private static float RATIO_STEP = 0.1f;
    /**
     * Lower bound for the output ratio. Once a drop takes the ratio below this value, the
     * transcode stops with STATUS_ERROR_OUT_OF_MEMORY.
     */
    private static float MIN_OUTPUT_RATIO = 0.4f;

    /**
     * Formats with Locale.US so numbers render the same under every device locale. It logs through
     * Log2 at error level whatever the message is.
     */
    protected static void log(String format, Object... args) {
        Log2.error(TAG, String.format(Locale.US, format, args));
    }

    /**
     * Only prepares Log2; every transcode setting is a public field assigned before start().
     */
    public Transcoder() {
        Log2.init();
    }

    /**
     * Values held in status. PENDING holds before run() and briefly at its start, TRANSCODING
     * holds during the loop, and SUCCESS means both encoders reached end of stream with their
     * queues drained. Each error value names the step that failed. A failure while releasing an
     * encoder or the muxer overwrites any earlier value, including SUCCESS.
     */
    public enum TranscodeStatus {
        STATUS_SUCCESS,
        STATUS_PENDING,
        STATUS_TRANSCODING,
        STATUS_ERROR_UNSUPPORTED_SDK_VERSION,
        STATUS_ERROR_INVALID_INPUT,
        STATUS_ERROR_CREATING_EXTRACTOR,
        STATUS_ERROR_SETTING_EXTRACTOR_SOURCE,
        STATUS_ERROR_CREATING_MUXER,
        STATUS_ERROR_CONFIGURING_MUXER,
        STATUS_ERROR_RELEASING_MUXER,
        STATUS_ERROR_UNSUPPORTED_OPERATION_VIDEO_DECODER_OUTPUT_BUFFER,
        STATUS_ERROR_CREATING_VIDEO_ENCODER,
        STATUS_ERROR_CONFIGURING_VIDEO_ENCODER,
        STATUS_ERROR_FORMAT_CHANGED_VIDEO_ENCODER,
        STATUS_ERROR_RELEASING_VIDEO_ENCODER,
        STATUS_ERROR_CREATING_AUDIO_ENCODER,
        STATUS_ERROR_CONFIGURING_AUDIO_ENCODER,
        STATUS_ERROR_FORMAT_CHANGED_AUDIO_ENCODER,
        STATUS_ERROR_RELEASING_AUDIO_ENCODER,
        STATUS_ERROR_INSUFFICIENT_LICENSE,
        STATUS_ERROR_STORAGE_FULL,
        STATUS_ERROR_REVERSE_DECODER_ERROR,
        STATUS_ERROR_OUT_OF_MEMORY,
        STATUS_ERROR_RUNTIME_EXCEPTION,
        STATUS_ERROR_UNKNOWN
    }

    /**
     * Carries the TranscodeStatus to report; the catch block in run() copies it into status. Both
     * constructors log the message as soon as the exception is built, before it is thrown.
     */
    private final class TranscodeException extends RuntimeException {
        TranscodeStatus status;

        public TranscodeException(String message, TranscodeStatus status) {
            super(message);
            log(message);
            this.status = status;
        }

        public TranscodeException(String message, TranscodeStatus status, Exception exception) {
            // The cause's message is appended in braces, so statusMessage ends up holding both
            // texts.
            super(message + " {" + exception.getMessage() + "}");
            log(message);
            log("Extra information: %s", exception.getMessage());
            this.status = status;
        }
    }

    /**
     * Copied into each chunk decoder's softwareFallback flag when that decoder is created.
     */
    public boolean allowSoftwareFallback = false;
    /**
     * Both stream switches start on and are not changed in this class. They gate track selection
     * and the per-second byte estimate used to size chunks.
     */
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;

    // user settings
    public String inputPath = null;
    /**
     * Output mp4 path. run() keeps its parent directory in outputDir for the free-space check made
     * during progress updates.
     */
    public String outputPath = null;

    private File outputDir = null;
    /**
     * Output writer. Each track is added when its encoder first reports an output format, and
     * writing starts only after every chosen track exists.
     */
    private MediaMuxer muxer = null;
    private MediaCodec videoEncoder = null;
    private FrameConverter decoder = null;
    private MediaCodec audioEncoder = null;
    /**
     * Length of the selected range in microseconds, or -1 when no such track was chosen. Progress
     * divides the last written timestamp by it.
     */
    private long audioClipUs = -1;
    private long videoClipUs = -1;
    /**
     * Requested range in source microseconds; an end of -1 means the end of the track. run()
     * clamps the end to the track duration and the start to the end, so after a run these fields
     * hold the clamped values.
     */
    public long audioStartUs = 0;
    public long audioEndUs = -1;
    public long videoStartUs = 0;
    public long videoEndUs = -1;
    /**
     * Timestamp of the last sample written to the muxer for each stream, used for progress. It is
     * set to the full clip length on success and to 0 on failure.
     */
    private long lastAudioPtsUs = -1;
    private long lastVideoPtsUs = -1;

    /**
     * Visible picture size. It comes first from the track format and is then replaced by the crop
     * rectangle the decoder reports.
     */
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Row pitch and rows per plane of decoded buffers, which can exceed the visible size. Both are
     * handed to FrameConverter.
     */
    private int stride;
    private int sliceHeight;
    private int colorFormat;
    /**
     * Stays 30 when neither the track format nor the metadata supply a rate. It selects the
     * bitrate tier and feeds the per-second memory estimate.
     */
    private float frameRate = 30.f;
    /**
     * Set by onFormatChanged; run() waits for it before building the frame converter.
     */
    private boolean videoFormatReady = false;
    /**
     * Copied into each chunk decoder's matching flag at creation; nothing else here reads it.
     */
    public boolean hwAccelerated = false;

    // Audio format
    private int audioSampleRate = 48000;
    /**
     * Not read from any format, so 16 bits is what both the memory estimate and reverseAudioChunks
     * use.
     */
    private int audioBitsPerSample = 16;
    private int audioChannels = 2;
    /**
     * Decoder output buffer size from onAudioFormatChanged. When it is 0, the encoder's maximum
     * input size is left to the codec.
     */
    private int audioMaxInputSize = 0;
    private boolean audioFormatReady = false;

    /**
     * Requested output size. If either value is -1, the source size is used for both.
     */
    public int targetWidth = -1;
    public int targetHeight = -1;

    /**
     * Input used instead of inputPath when inputPath is null. Its start offset and length bound
     * the readable region for the extractor, the retriever and each chunk decoder.
     */
    private AssetFileDescriptor inputAssetFd = null;

    /**
     * Set once the loop and its catch are done. status can still change afterwards if releasing an
     * encoder or the muxer fails.
     */
    public boolean finished = false;
    /**
     * Highest percent passed to onProgress. The listener is called only when the rounded value
     * rises, so each percent is reported at most once per run.
     */
    private int lastProgress = -1;
    public TranscodeStatus status = TranscodeStatus.STATUS_PENDING;
    private String statusMessage = "Pending.";
    /**
     * Wall time from before validation to the end of the loop, appended to the success message.
     */
    private long elapsedMs = -1;
    /**
     * When true, each chunk decoder gets a Handler and Log2 is routed through it. The handler
     * field supplies that Handler, or a new one is made on this thread when the field is null.
     */
    private boolean useCallbackHandler = false;
    private Handler handler = null;
    public TranscodeListener listener = null;
    /**
     * Chunk budget ratios, -1 until the first chunk picks them by heap size. run() does not reset
     * them, so cuts made after OUT_OF_MEMORY carry over to a later run on the same object.
     */
    private float inputMemRatio = -1;
    private float outputMemRatio = -1;

    /**
     * Both callbacks are invoked from run(): onProgress with a rising percent from 0 to 100, then
     * onComplete once, after every resource has been released.
     */
    public interface TranscodeListener {
        void onProgress(int percent);

        void onComplete(Transcoder transcoder);
    }

    /**
     * Receives the decoded video format from the chunk decoder, for which this object is the
     * listener. The crop rectangle is inclusive, so width is right − left + 1: crop-left 0 and
     * crop-right 1919 give 1920. Without crop keys the plain width and height are used. Stride and
     * slice-height fall back to width and height when absent or not positive. videoFormatReady is
     * set last so run() builds the frame converter on its next pass. A null format changes
     * nothing.
     */
    @Override
    public final void onFormatChanged(MediaFormat format) {
        if (format == null) {
            return;
        }

        colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);

        // crop
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            int cropLeft = format.getInteger("crop-left");
            int cropRight = format.getInteger("crop-right");
            sourceWidth = cropRight - cropLeft + 1;
            // Only the span is used; a non-zero left offset is logged and not passed on.
            if (cropLeft != 0) {
                log("Unexpected cropLeft %d", cropLeft);
            }
        } else {
            sourceWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        }
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            int cropTop = format.getInteger("crop-top");
            int cropBottom = format.getInteger("crop-bottom");
            sourceHeight = cropBottom - cropTop + 1;
            if (cropTop != 0) {
                log("Unexpected cropTop %d", cropTop);
            }
        } else {
            sourceHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        // stride & slice-height
        if (format.containsKey("stride") && format.getInteger("stride") > 0) {
            stride = format.getInteger("stride");
        } else {
            stride = format.getInteger(MediaFormat.KEY_WIDTH);
        }

        if (format.containsKey("slice-height") && format.getInteger("slice-height") > 0) {
            sliceHeight = format.getInteger("slice-height");
        } else {
            sliceHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        videoFormatReady = true;
    }

    /**
     * Takes sample rate and channel count from the decoded audio format. It also keeps the
     * decoder's output buffer size so the AAC encoder's input buffers can be sized to hold a whole
     * decoded buffer. audioFormatReady makes run() create that encoder on its next pass; a null
     * format changes nothing.
     */
    @Override
    public final void onAudioFormatChanged(MediaFormat format, int outputBufferSize) {
        if (format == null) {
            return;
        }

        audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        audioChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        audioMaxInputSize = outputBufferSize;

        audioFormatReady = true;
    }

    /**
     * Runs the whole transcode on the calling thread: validate and open, configure per track, then
     * loop until both encoders end or the thread is interrupted, and finally release everything
     * and call onComplete. Failures inside the loop are caught and turned into status. An
     * interrupt ends the loop without touching status, so status is still STATUS_TRANSCODING when
     * onComplete runs.
     */
    @Override
    public void run() {
        // MediaMuxer and encoder input surfaces need API 18. Returning here skips onComplete and
        // leaves finished false.
        if (Build.VERSION.SDK_INT < 18) {
            status = TranscodeStatus.STATUS_ERROR_UNSUPPORTED_SDK_VERSION;
            statusMessage = "Unsupported SDK version " + Build.VERSION.SDK_INT;
            return;
        }

        // initialize
        audioClipUs = -1;
        // Resets per-run state so the same object can run again; the start/end fields and the
        // memory ratios are left as they are.
        videoClipUs = -1;
        lastAudioPtsUs = -1;
        lastVideoPtsUs = -1;
        finished = false;
        lastProgress = -1;
        status = TranscodeStatus.STATUS_PENDING;
        statusMessage = "Transcoding...";
        elapsedMs = -1;

        videoFormatReady = false;
        audioFormatReady = false;
        // These local flags record what was started, so the cleanup after the loop stops only
        // those parts.
        boolean videoEncoderStarted = false;
        boolean muxerStarted = false;
        InputSurface encoderInputSurface = null;
        FrameConverter frameConverter = null;
        boolean audioEncoderStarted = false;
        int audioTrack = -1;
        int videoTrack = -1;

        status = TranscodeStatus.STATUS_TRANSCODING;
        long startMs = System.currentTimeMillis();
        try {
            // A path or an asset descriptor is required, and so is an output path.
            if ((inputPath == null && inputAssetFd == null) || outputPath == null) {
                throw new TranscodeException("Input/Output files are not set!", TranscodeStatus.STATUS_ERROR_INVALID_INPUT);
            }
            MediaSource inputSource = null;
            ClipExtractor clipExtractor = null;

            // extractor
            try {
                // inputPath takes precedence over the asset descriptor, here and everywhere the
                // input is reopened.
                if (inputPath != null) {
                    inputSource = new MediaSource.Builder(inputPath).build();
                } else if (inputAssetFd != null) {
                    MediaSource.Builder builder = new MediaSource.Builder(inputAssetFd.getFileDescriptor());
                    builder.offset = inputAssetFd.getStartOffset();
                    builder.length = inputAssetFd.getLength();
                    inputSource = builder.build();
                }
                clipExtractor = ClipExtractor.create(inputSource);
            } catch (Exception e) {
                if (inputPath != null) {
                    throw new TranscodeException("Extractor, failed to set data source! (input file: " + inputPath + ")", TranscodeStatus.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                } else if (inputAssetFd != null) {
                    throw new TranscodeException("Extractor, failed to set data source! (input mAssetFileDescriptor: " + inputAssetFd + ")", TranscodeStatus.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                }
            }

            // Covers create() returning null without throwing.
            if (clipExtractor == null) {
                throw new TranscodeException("Cannnot create extractor!", TranscodeStatus.STATUS_ERROR_CREATING_EXTRACTOR);
            }

            try {
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception e) {
                throw new TranscodeException("Cannnot create muxer! (output file: " + outputPath + ")", TranscodeStatus.STATUS_ERROR_CREATING_MUXER, e);
            }
            if (muxer == null) {
                throw new TranscodeException("Cannnot create muxer! (output file: " + outputPath + ")", TranscodeStatus.STATUS_ERROR_CREATING_MUXER);
            }
            // Parent directory for the free-space check. It is null for a bare file name, in which
            // case that check is skipped.
            outputDir = new File(outputPath).getParentFile();

            // rotation goes to the muxer as an orientation hint. The two duration values act as
            // cursors for the end of the next chunk to decode and move backwards as chunks
            // complete.
            int rotation = 0;
            long audioDurationUs = -1;
            long videoDurationUs = -1;
            boolean audioOutputEnded = false;

            // Only the first video track is used. Each audio track found replaces the previous
            // audioTrack, so the last one wins.
            for (int i = 0; i < clipExtractor.getTrackCount(); i++) {
                MediaFormat format = clipExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                boolean needRetrieveRotation = false;
                boolean needRetrieveFrameRate = false;
                if (videoEnabled && mime.startsWith("video/") && -1 == videoTrack) {
                    sourceWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    sourceHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    long clipDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                    // Clamp example: an end of -1 on a 12,000,000 µs track becomes 12,000,000. A
                    // start of 15,000,000 is then pulled down to 12,000,000, and the clip length
                    // becomes 0.
                    if (-1 == videoEndUs || videoEndUs > clipDurationUs) {
                        videoEndUs = clipDurationUs;
                    }
                    if (videoStartUs > videoEndUs) {
                        videoStartUs = videoEndUs;
                    }
                    videoClipUs = videoEndUs - videoStartUs;
                    videoDurationUs = videoEndUs;

                    // rotation-degrees is read and then set to 0 in this format. The rotation
                    // reaches the output only through the muxer hint.
                    if (format.containsKey("rotation-degrees")) {
                        rotation = format.getInteger("rotation-degrees");
                        format.setInteger("rotation-degrees", 0);
                    } else if(format.containsKey("rotation")) {
                        rotation = format.getInteger("rotation");
                    } else {
                        needRetrieveRotation = true;
                    }

                    // the frame rate may be stored as float or as integer
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        try {
                            frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                        } catch (Exception floatException) {
                            try {
                                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                            } catch (Exception integerException) {
                                needRetrieveFrameRate = true;
                            }
                        }
                    } else {
                        needRetrieveFrameRate = true;
                    }

                    // The retriever opens the input a second time only when the format lacked a
                    // rate or a rotation. The finally block releases it even if parsing a metadata
                    // string throws; that exception then reaches the outer catch as a runtime
                    // error.
                    if (needRetrieveFrameRate || needRetrieveRotation) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            if (inputPath != null) {
                                retriever.setDataSource(inputPath);
                            } else if (inputAssetFd != null) {
                                retriever.setDataSource(inputAssetFd.getFileDescriptor(), inputAssetFd.getStartOffset(), inputAssetFd.getLength());
                            }

                            if (needRetrieveRotation) {
                                String strRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                if (strRotation != null) {
                                    rotation = Integer.parseInt(strRotation);
                                }
                            }

                            if (needRetrieveFrameRate) {
                                String strFrameRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                                if (strFrameRate != null) {
                                    frameRate = Float.parseFloat(strFrameRate);
                                }
                            }
                        } finally {
                            retriever.release();
                        }
                    }

                    // The output is always AVC, whatever the source codec.
                    videoEncoder = MediaCodec.createEncoderByType("video/avc");
                    if (videoEncoder == null) {
                        throw new TranscodeException("Cannot create videoEncoder!", TranscodeStatus.STATUS_ERROR_CREATING_VIDEO_ENCODER);
                    }

                    // video output format
                    int outputWidth = this.targetWidth;
                    int outputHeight = this.targetHeight;
                    if (-1 == targetWidth || -1 == targetHeight) {
                        outputWidth = sourceWidth;
                        outputHeight = sourceHeight;
                    }
                    MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC,
                            outputWidth,
                            outputHeight);
                    // The cast truncates, so 29.97 fps counts as 29. Bitrate is chosen by output
                    // height and rate: 720 rows at 30 fps get 5,000,000 bit/s, 1080 rows at 60 fps
                    // get 20,000,000, and anything above 60 fps takes the top value of its height
                    // band.
                    int iFps = (int) frameRate;
                    // transcode settings for high quality videos
                    int videoBitRate;
                    if (outputHeight <= 480) {
                        if (iFps <= 30) {
                            videoBitRate = 1500000;
                        } else if (iFps <= 60) {
                            videoBitRate = 4000000;
                        } else {
                            videoBitRate = 8000000;
                        }
                    } else if (outputHeight <= 720) {
                        if (iFps <= 30) {
                            videoBitRate = 5000000;
                        } else if (iFps <= 60) {
                            videoBitRate = 9000000;
                        } else {
                            videoBitRate = 16000000;
                        }
                    } else {
                        if (iFps <= 30) {
                            videoBitRate = 12000000;
                        } else if (iFps <= 60) {
                            videoBitRate = 20000000;
                        } else {
                            videoBitRate = 34000000;
                        }
                    }
                    // The encoder is told 30 fps and one key frame per second, whatever the source
                    // rate. The surface color format is used because frames arrive through the
                    // input surface, not through byte buffers.
                    outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
                    outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

                    try {
                        videoEncoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (Exception e) {
                        throw new TranscodeException("VideoEncoder, failed to configure!", TranscodeStatus.STATUS_ERROR_CONFIGURING_VIDEO_ENCODER, e);
                    }

                    // createInputSurface must come after configure and before start. The surface
                    // is made current on this thread, which later draws and swaps every frame into
                    // it.
                    encoderInputSurface = new InputSurface(videoEncoder.createInputSurface());
                    encoderInputSurface.makeCurrent();
                    // Setting videoTrack also keeps any later video track from being picked.
                    videoTrack = i;
                } else if (audioEnabled && mime.startsWith("audio/")) {
                    long clipDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                    if (-1 == audioEndUs || audioEndUs > clipDurationUs) {
                        audioEndUs = clipDurationUs;
                    }
                    if (audioStartUs > audioEndUs) {
                        audioStartUs = audioEndUs;
                    }
                    audioClipUs = audioEndUs - audioStartUs;
                    audioDurationUs = audioEndUs;

                    audioTrack = i;
                }
            }

            // A file with neither usable track ends here with STATUS_ERROR_INVALID_INPUT.
            if (-1 == videoTrack && -1 == audioTrack) {
                throw new TranscodeException("Not a valid video clip", TranscodeStatus.STATUS_ERROR_INVALID_INPUT);
            }

            MediaCodec.BufferInfo outputInfo = null;
            int videoEncoderOutputBufferCount = 0;
            ByteBuffer[] videoEncoderOutputBuffers = null;
            FrameQueue videoEncodedFrameQueue = null;
            // without a video encoder there is no video to wait for
            boolean videoEncodedDone = true;
            // Output buffer indices from dequeueOutputBuffer index into this array. The
            // encoded-frame queue is capped at the array length.
            if (null != videoEncoder) {
                videoEncoder.start();
                videoEncoderStarted = true;
                videoEncodedDone = false;

                videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                videoEncoderOutputBufferCount = videoEncoderOutputBuffers.length;

                outputInfo = new MediaCodec.BufferInfo();

                videoEncodedFrameQueue = new FrameQueue<>("VideoEncodedFrame");
                videoEncodedFrameQueue.setCapacity(videoEncoderOutputBufferCount);
            }

            // Becomes true once both encoders have signalled end of stream and both queues are
            // drained.
            boolean bothFinished = false;

            // chunkDecoder is the chunk currently planned or decoding; heldChunkDecoder keeps a
            // finished one whose frames are still being consumed. A new chunk is planned only when
            // both are null, so at most one chunk of decoded frames is held at a time.
            MediaDecodeThread chunkDecoder = null;
            MediaDecodeThread heldChunkDecoder = null;

            DecodedFrameBuffer decodedVideoFrames = null;
            boolean decodedVideoFramesPending = false;
            // Time span of the current video chunk, plus a running offset so each chunk's output
            // timestamps start where the previous chunk's output ended.
            long videoFramesStartUs = -1;
            long videoFramesEndUs = -1;
            long videoPtsOffsetUs = 0;
            long lastVideoOutputPtsUs = -1;
            boolean videoEosSignaled = false;
            int videoEncoderTrack = -1;

            DecodedFrameBuffer decodedAudioFrames = null;
            boolean decodedAudioFramesPending = false;
            long audioFramesStartUs = -1;
            long audioFramesEndUs = -1;
            long audioPtsOffsetUs = 0;
            long lastAudioOutputPtsUs = -1;

            int audioEncoderOutputBufferCount = 0;
            ByteBuffer[] audioEncoderInputBuffers = null;
            ByteBuffer[] audioEncoderOutputBuffers = null;
            FrameQueue audioEncodedFrameQueue = null;
            // without an audio encoder there is no audio to wait for
            boolean audioEncodedDone = true;
            MediaCodec.BufferInfo audioInfo = null;
            int audioEncoderTrack = -1;

            // Becomes true once the chunk reaching the requested starts has been decoded or
            // nothing more can be decoded. After that, the last frames carry end of stream.
            boolean reverseCodecHasConsumedAllData = false;

            while (!isInterrupted()) {
                // decode the next chunk, from the end of the clip backwards
                if (!reverseCodecHasConsumedAllData) {
                    if (null == chunkDecoder && null == heldChunkDecoder) {
                        // Available heap is free memory plus the room the heap may still grow.
                        // With max 256 MiB, total 100 MiB and free 40 MiB, that is 196 MiB.
                        Runtime runtime = Runtime.getRuntime();
                        long availableMemBytes = runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory());
                        if (outputMemRatio < 0) {
                            if (runtime.maxMemory() <= LARGE_HEAP_BYTES) {
                                inputMemRatio = SMALL_HEAP_INPUT_RATIO;
                                outputMemRatio = SMALL_HEAP_OUTPUT_RATIO;
                            } else {
                                inputMemRatio = LARGE_HEAP_INPUT_RATIO;
                                outputMemRatio = LARGE_HEAP_OUTPUT_RATIO;
                            }
                        }

                        // The budget is the smaller of inputMemRatio × max heap and outputMemRatio
                        // × available heap. Example: max 256 MiB and available 196 MiB on a large
                        // heap give min(179.2, 156.8) = 156.8 MiB.
                        float maxMemUsage = runtime.maxMemory();
                        float availableMemBytesUsage = availableMemBytes;
                        float inputMemBytes = maxMemUsage * inputMemRatio;
                        float outputMemBytes = availableMemBytesUsage * outputMemRatio;
                        float usageBytes = inputMemBytes > outputMemBytes ? outputMemBytes : inputMemBytes;

                        // Decoded bytes per second: 1.5 bytes per pixel per frame for video, and
                        // integer bytes per sample × channels × rate for audio. 1280×720 at 30 fps
                        // gives 41,472,000, and 16-bit stereo at 48 kHz gives 192,000. A budget of
                        // 156.8 MiB (164,416,716.8 bytes) therefore lasts about 3.95 s, which
                        // becomes decodeDurationUs.
                        float bytePerVideoSecond = videoEnabled ? sourceWidth * sourceHeight * (1.5f) * frameRate : 0;
                        float bytePerAudioSecond = audioEnabled ? (audioBitsPerSample + 7) / 8 * audioChannels * audioSampleRate : 0;
                        float totalBytePerSecond = bytePerAudioSecond + bytePerVideoSecond;
                        long decodeDurationUs = (long) (usageBytes / totalBytePerSecond * 1000000.f);

                        // The chunk spans [cursor − decodeDurationUs, cursor] and never starts
                        // before the requested start. For a track that was not chosen, the cursor
                        // stays -1 while the start is raised to the requested start (0 by
                        // default), so the test below counts that track as done.
                        long videoDecodeStartUs = videoDurationUs - decodeDurationUs;
                        if (videoDecodeStartUs < videoStartUs) { // reset decode start time to prevent negative value
                            videoDecodeStartUs = videoStartUs;
                        }
                        long audioDecodeStartUs = audioDurationUs - decodeDurationUs;
                        if (audioDecodeStartUs < audioStartUs) {
                            audioDecodeStartUs = audioStartUs;
                        }

                        if (videoDecodeStartUs >= videoDurationUs && audioDecodeStartUs >= audioDurationUs) {
                            reverseCodecHasConsumedAllData = true;
                        } else {
                            // The decoder gets this object as its listener, which is how the
                            // format callbacks set the ready flags checked further down.
                            chunkDecoder = new MediaDecodeThread();
                            chunkDecoder.listener = this;
                            chunkDecoder.audioEnabled = audioEnabled;
                            chunkDecoder.videoEnabled = videoEnabled;
                            chunkDecoder.softwareFallback = allowSoftwareFallback;
                            chunkDecoder.useFfmpeg = hwAccelerated;
                            chunkDecoder.useCallbackHandler = useCallbackHandler;
                            Log2.enableHandler(chunkDecoder.useCallbackHandler);
                            // Log2 is pointed at the decoder's handler, which is either the
                            // supplied one or a new one made on this thread.
                            if (chunkDecoder.useCallbackHandler) {
                                Log2.setTag(MediaDecodeThread.logTag);
                                if (handler == null) {
                                    chunkDecoder.handler = new Handler();
                                } else {
                                    chunkDecoder.handler = handler;
                                }
                                Log2.setHandler(chunkDecoder.handler);
                            }

                            if (inputPath != null) {
                                chunkDecoder.inputPath = inputPath;
                            } else if (inputAssetFd != null) {
                                chunkDecoder.inputDescriptor = inputAssetFd;
                            }
                            chunkDecoder.videoTrack = videoTrack;
                            chunkDecoder.audioTrack = audioTrack;

                            // Video and audio windows are passed separately because the two tracks
                            // can differ in duration and start.
                            chunkDecoder.startTimeUs = videoDecodeStartUs;
                            chunkDecoder.endTimeUs = videoDurationUs;
                            chunkDecoder.audioStartTimeUs = audioDecodeStartUs;
                            chunkDecoder.audioEndTimeUs = audioDurationUs;

                            // run() is called directly, so it executes on this thread. Its
                            // finished flag is checked on a later pass of the loop.
                            chunkDecoder.run();
                        }
                    } else if (chunkDecoder != null && heldChunkDecoder == null && chunkDecoder.finished) {
                        // On out of memory, both ratios drop by RATIO_STEP and the decoder is
                        // discarded, so the next pass plans a shorter chunk over the same window.
                        // The cursors only move after a successful chunk. System.gc() asks the VM
                        // to reclaim the failed chunk before that retry.
                        if (MediaDecodeThread.DecodeStatus.OUT_OF_MEMORY == chunkDecoder.status) {
                            inputMemRatio -= RATIO_STEP;
                            outputMemRatio -= RATIO_STEP;
                            if (outputMemRatio < MIN_OUTPUT_RATIO) {
                                throw new TranscodeException("ReverseDecoder error: Out of memory", TranscodeStatus.STATUS_ERROR_OUT_OF_MEMORY);
                            }
                            System.gc();
                            chunkDecoder = null;
                        } else {
                            if (MediaDecodeThread.DecodeStatus.SUCCESS != chunkDecoder.status) {
                                String statusMsg = "ReverseDecoder error: " + chunkDecoder.statusMessage;
                                TranscodeStatus status;
                                // A MEDIA_ERROR from the decoder is reported as an insufficient
                                // license; any other non-success status is reported as a reverse
                                // decoder error.
                                switch (chunkDecoder.status) {
                                    case MediaDecodeThread.DecodeStatus.MEDIA_ERROR:
                                        status = TranscodeStatus.STATUS_ERROR_INSUFFICIENT_LICENSE;
                                        break;
                                    default:
                                        status = TranscodeStatus.STATUS_ERROR_REVERSE_DECODER_ERROR;
                                        break;
                                }
                                throw new TranscodeException(statusMsg, status);
                            }

                            decodedVideoFrames = chunkDecoder.videoBuffer;
                            decodedAudioFrames = chunkDecoder.audioBuffer;

                            // An empty successful chunk is treated as the end of the source. All
                            // pending state is cleared and no further chunks are planned.
                            if (decodedVideoFrames.size() <= 0 && decodedAudioFrames.size() <= 0) {
                                log("Uncertain source EOS case");
                                chunkDecoder = null;
                                heldChunkDecoder = null;
                                decodedVideoFramesPending = false;
                                decodedVideoFrames = null;
                                decodedAudioFramesPending = false;
                                decodedAudioFrames = null;
                                reverseCodecHasConsumedAllData = true;
                            } else {
                                videoFramesStartUs = decodedVideoFrames.getStartTimeUs();
                                videoFramesEndUs = decodedVideoFrames.getEndTimeUs();

                                audioFramesStartUs = decodedAudioFrames.getStartTimeUs();
                                audioFramesEndUs = decodedAudioFrames.getEndTimeUs();

                                // The chunk that started at or before both requested starts is the
                                // last one.
                                if (chunkDecoder.startTimeUs <= videoStartUs && chunkDecoder.audioStartTimeUs <= audioStartUs) {
                                    reverseCodecHasConsumedAllData = true;
                                }

                                // The cursor moves to the first decoded timestamp rather than the
                                // planned start, so the next chunk ends exactly where this chunk's
                                // data began.
                                if (decodedVideoFrames.size() > 0) {
                                    decodedVideoFramesPending = true;
                                    videoDurationUs = videoFramesStartUs;
                                } else {
                                    decodedVideoFramesPending = false;
                                    decodedVideoFrames = null;
                                }

                                if (decodedAudioFrames.size() > 0) {
                                    decodedAudioFramesPending = true;
                                    audioDurationUs = audioFramesStartUs;
                                } else {
                                    decodedAudioFramesPending = false;
                                    decodedAudioFrames = null;
                                }

                                // keep the finished decoder until its frames are consumed
                                heldChunkDecoder = chunkDecoder;
                                chunkDecoder = null;
                            }
                        }
                    }
                }

                // Built once, after the decoder has reported its output layout. An
                // UnsupportedOperationException gets its own status; other exceptions go to the
                // general catch.
                if (videoFormatReady && frameConverter == null) {
                    try {
                        frameConverter = new FrameConverter(colorFormat, sourceWidth, sourceHeight, stride, sliceHeight);
                    } catch (Exception exception) {
                        if (exception instanceof UnsupportedOperationException) {
                            throw new TranscodeException("Unsupported operation from VideoDecoder output buffer!", TranscodeStatus.STATUS_ERROR_UNSUPPORTED_OPERATION_VIDEO_DECODER_OUTPUT_BUFFER, exception);
                        } else {
                            throw exception;
                        }
                    }
                }

                // The AAC encoder is created lazily, once the decoder has reported the sample rate
                // and channel count that the output must match.
                if (audioFormatReady && null == audioEncoder) {
                    try {
                        audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                    } catch (Exception e) {
                        throw new TranscodeException("AudioEncoder, failed to create!", TranscodeStatus.STATUS_ERROR_CREATING_AUDIO_ENCODER, e);
                    }

                    if (audioEncoder == null) {
                        throw new TranscodeException("Can't create audioEncoder!", TranscodeStatus.STATUS_ERROR_CREATING_AUDIO_ENCODER);
                    }

                    MediaFormat outputAudioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioSampleRate, audioChannels);

                    // 64 kbit/s up to 22,050 Hz and 128 kbit/s above; for example, 44,100 Hz gets
                    // 128,000.
                    int audioBitRate = audioSampleRate <= 22050 ? 64000 : 128000;

                    outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
                    // Lets one decoded buffer fit into one encoder input buffer. The value stays 0
                    // only if no format callback supplied a size.
                    if (0 != audioMaxInputSize) {
                        outputAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioMaxInputSize);
                    }

                    try {
                        audioEncoder.configure(outputAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (Exception e) {
                        throw new TranscodeException("AudioEncoder, failed to configure!", TranscodeStatus.STATUS_ERROR_CONFIGURING_AUDIO_ENCODER, e);
                    }

                    audioEncoder.start();
                    audioEncoderStarted = true;

                    audioEncoderInputBuffers = audioEncoder.getInputBuffers();

                    audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                    audioEncoderOutputBufferCount = audioEncoderOutputBuffers.length;

                    audioInfo = new MediaCodec.BufferInfo();

                    audioEncodedFrameQueue = new FrameQueue<>("AudioEncodedFrame");
                    audioEncodedFrameQueue.setCapacity(audioEncoderOutputBufferCount);
                    // Only from this point does the loop wait for audio output.
                    audioEncodedDone = false;
                }

                if (!videoEncodedDone) {
                    // decoded -> encoder -> muxer
                    if (null != decodedVideoFrames && decodedVideoFrames.hasNext()) {
                        Frames.DecodedFrame inputFrame = decodedVideoFrames.next();
                        // mirror the frame inside its chunk and append the chunk after the previous ones
                        long reversedPtsUs = videoPtsOffsetUs + videoFramesEndUs - (inputFrame.presentationTimeUs + inputFrame.durationUs);
                        // Example of the timestamp above: a chunk spanning 6,000,000 to 10,000,000
                        // µs with offset 0 maps its last frame (9,966,667 + 33,333) to 0 and its
                        // first frame (6,000,000) to 3,966,667. The next chunk then uses offset
                        // 4,000,000.
                        ByteBuffer decodedContent = inputFrame.data;

                        // Empty frames are not drawn but still advance through the chunk.
                        if (decodedContent.remaining() > 0) {
                            frameConverter.drawFrame(decodedContent);
                            // The presentation time is scaled by 1000, from microseconds to
                            // nanoseconds.
                            encoderInputSurface.setPresentationTime(1000L * reversedPtsUs);
                            encoderInputSurface.swapBuffers();
                        }

                        // After a chunk's last frame the offset grows by the chunk span. If no
                        // more chunks will come, this is also the end of the video input.
                        if (!decodedVideoFrames.hasNext()) {
                            decodedVideoFramesPending = false;
                            decodedVideoFrames = null;
                            videoPtsOffsetUs = videoFramesEndUs - videoFramesStartUs + videoPtsOffsetUs;
                            if (reverseCodecHasConsumedAllData) {
                                videoEosSignaled = true;
                                videoEncoder.signalEndOfInputStream();
                            }
                        }
                    } else if (reverseCodecHasConsumedAllData) {
                        // End of stream is sent once, including when the final chunk had no video
                        // frames left.
                        if (null == decodedVideoFrames && !videoEosSignaled) {
                            videoEosSignaled = true;
                            videoEncoder.signalEndOfInputStream();
                        }
                    }

                    // pull out video encoded data
                    int index = videoEncoder.dequeueOutputBuffer(outputInfo, 1000);
                    // A buffer-set change refreshes the array and the queue cap. The first format
                    // change adds the video track and sets the rotation hint; a second one fails
                    // the run. A timeout does nothing.
                    switch (index) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                            videoEncoderOutputBufferCount = videoEncoderOutputBuffers.length;
                            videoEncodedFrameQueue.setCapacity(videoEncoderOutputBufferCount);
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            if (-1 != videoEncoderTrack) {
                                throw new TranscodeException("VideoEncoder, format changed twice", TranscodeStatus.STATUS_ERROR_FORMAT_CHANGED_VIDEO_ENCODER);
                            }
                            MediaFormat videoOutputFormat = videoEncoder.getOutputFormat();
                            try {
                                videoEncoderTrack = muxer.addTrack(videoOutputFormat);
                                muxer.setOrientationHint(rotation);
                            } catch (Exception e) {
                                throw new TranscodeException("Muxer, failed to add video track!", TranscodeStatus.STATUS_ERROR_CONFIGURING_MUXER, e);
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            // Only strictly increasing timestamps, or a timestamp of 0, are
                            // queued; other buffers are released without rendering. The
                            // end-of-stream flag marks video done even when its buffer was
                            // dropped.
                            if (videoEncodedFrameQueue.hasRoom()) {
                                long presentationTimeUs = outputInfo.presentationTimeUs;
                                boolean endOfStream = hasFlag(outputInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                if (presentationTimeUs - lastVideoOutputPtsUs > 0 || 0 == presentationTimeUs) {
                                    Frames.VideoFrame outputFrame = new Frames.VideoFrame(index, outputInfo);
                                    videoEncodedFrameQueue.put(outputFrame);
                                    lastVideoOutputPtsUs = presentationTimeUs;
                                } else {
                                    videoEncoder.releaseOutputBuffer(index, false);
                                }
                                if (endOfStream) {
                                    videoEncodedDone = true;
                                    videoEncodedFrameQueue.setEnded();
                                }
                            }
                    }
                }

                if (!audioEncodedDone) {
                    if (null != decodedAudioFrames && decodedAudioFrames.hasNext()) {
                        decodedAudioFramesPending = true;
                        // Waits up to 1 ms for an input buffer. If none is free, the same frame is
                        // taken on a later pass.
                        int audioEncoderInputBufferIndex = audioEncoder.dequeueInputBuffer(1000);
                        if (audioEncoderInputBufferIndex >= 0) {
                            Frames.DecodedFrame inputFrame = decodedAudioFrames.next();
                            int syntheticFlags = inputFrame.flags;
                            // input
                            ByteBuffer decodedContent = inputFrame.data;
                            long reversedPtsUs = audioPtsOffsetUs + audioFramesEndUs - (inputFrame.presentationTimeUs + inputFrame.durationUs);
                            // Any end-of-stream flag from the source frame is cleared; only the
                            // last frame of the last chunk gets that flag, below.
                            syntheticFlags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;

                            if (!decodedAudioFrames.hasNext()) {
                                decodedAudioFramesPending = false;
                                decodedAudioFrames = null;
                                audioPtsOffsetUs += audioFramesEndUs - audioFramesStartUs;
                                if (reverseCodecHasConsumedAllData) {
                                    audioOutputEnded = true;
                                    syntheticFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                }
                            }
                            // queue for swap
                            if (decodedContent.remaining() > 0) {
                                // The samples inside the frame are reversed. A null result, for a
                                // sample size other than 1 or 2 bytes, skips the frame. The queued
                                // size is the reversed buffer's capacity, which equals the frame's
                                // remaining bytes.
                                ByteBuffer reversedBuffer = reverseAudioChunks(decodedContent, audioBitsPerSample, audioChannels);
                                if (reversedBuffer != null) {
                                    audioEncoderInputBuffers[audioEncoderInputBufferIndex].clear();
                                    audioEncoderInputBuffers[audioEncoderInputBufferIndex].put(reversedBuffer);
                                    audioEncoder.queueInputBuffer(audioEncoderInputBufferIndex, 0, reversedBuffer.capacity(), reversedPtsUs, syntheticFlags);
                                }
                            }
                        }
                    } else if (reverseCodecHasConsumedAllData) {
                        // If the last chunk ended without carrying the flag, an empty
                        // end-of-stream buffer is queued one microsecond after the last output
                        // timestamp.
                        if (null == decodedAudioFrames && !audioOutputEnded) {
                            int audioEncoderInputBufferIndex = audioEncoder.dequeueInputBuffer(1000);
                            if (audioEncoderInputBufferIndex >= 0) {
                                audioOutputEnded = true;
                                audioEncoder.queueInputBuffer(audioEncoderInputBufferIndex, 0, 0, 1 + lastAudioOutputPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        }
                    }

                    // pull out audio encoded data
                    int index = audioEncoder.dequeueOutputBuffer(audioInfo, 1000);
                    // Same handling as the video output above, without a rotation hint.
                    switch (index) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                            audioEncoderOutputBufferCount = audioEncoderOutputBuffers.length;
                            audioEncodedFrameQueue.setCapacity(audioEncoderOutputBufferCount);
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            if (-1 != audioEncoderTrack) {
                                throw new TranscodeException("AudioEncoder, format changed twice", TranscodeStatus.STATUS_ERROR_FORMAT_CHANGED_AUDIO_ENCODER);
                            }
                            MediaFormat audioOutputFormat = audioEncoder.getOutputFormat();
                            try {
                                audioEncoderTrack = muxer.addTrack(audioOutputFormat);
                            } catch (Exception e) {
                                throw new TranscodeException("Muxer, failed to add audio track!", TranscodeStatus.STATUS_ERROR_CONFIGURING_MUXER, e);
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            if (audioEncodedFrameQueue.hasRoom()) {
                                long presentationTimeUs = audioInfo.presentationTimeUs;
                                boolean endOfStream = hasFlag(audioInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                if (presentationTimeUs - lastAudioOutputPtsUs > 0 || 0 == presentationTimeUs) {
                                    Frames.AudioFrame outputFrame = new Frames.AudioFrame(index, audioInfo);
                                    audioEncodedFrameQueue.put(outputFrame);
                                    lastAudioOutputPtsUs = presentationTimeUs;
                                } else {
                                    audioEncoder.releaseOutputBuffer(index, false);
                                }
                                if (endOfStream) {
                                    audioEncodedFrameQueue.setEnded();
                                    audioEncodedDone = true;
                                }
                            }
                    }
                }

                // Once neither stream has pending frames, the held decoder is dropped, which lets
                // the next pass plan a new chunk.
                if (!decodedVideoFramesPending && !decodedAudioFramesPending) {
                    heldChunkDecoder = null;
                }

                if (!bothFinished) {
                    if (!muxerStarted) {
                        // Each chosen track must have its encoder track added before the muxer
                        // starts, since MediaMuxer accepts no tracks after start().
                        if ((-1 == audioTrack || -1 != audioEncoderTrack) && (-1 == videoTrack || -1 != videoEncoderTrack)) {
                            muxer.start();
                            muxerStarted = true;
                        }
                    }
                    // At most one audio sample and one video sample are written per pass, which
                    // keeps the two streams interleaved.
                    int writtenSamples = 0;
                    if (muxerStarted) {
                        Frames.Frame outputFrame = null;
                        // encoded audio frame -> muxer
                        if (null != audioEncodedFrameQueue && audioEncodedFrameQueue.hasItems()) {
                            outputFrame = (Frames.Frame) audioEncodedFrameQueue.take();
                            if (outputFrame != null) {
                                ByteBuffer encodedBuffer = audioEncoderOutputBuffers[outputFrame.index];
                                if (null != encodedBuffer) {
                                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                    bufferInfo.set(outputFrame.offset, outputFrame.size, outputFrame.presentationTimeUs, outputFrame.flags);
                                    // Codec config buffers are not written as samples; the muxer
                                    // already received that data through the track format.
                                    if (hasFlag(bufferInfo.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                                        bufferInfo.size = 0;
                                    }
                                    if (0 != bufferInfo.size) {
                                        encodedBuffer.position(bufferInfo.offset);
                                        encodedBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                        muxer.writeSampleData(audioEncoderTrack, encodedBuffer, bufferInfo);
                                        lastAudioPtsUs = bufferInfo.presentationTimeUs;
                                        ++writtenSamples;
                                    }
                                }
                                // The output buffer goes back to the encoder whether or not data
                                // was written.
                                audioEncoder.releaseOutputBuffer(outputFrame.index, false);
                                outputFrame = null;
                            }
                        }

                        // encoded video frame -> muxer
                        if (null != videoEncodedFrameQueue && videoEncodedFrameQueue.hasItems()) {
                            outputFrame = (Frames.Frame) videoEncodedFrameQueue.take();
                            if (outputFrame != null) {
                                ByteBuffer encodedBuffer = videoEncoderOutputBuffers[outputFrame.index];
                                if (null != encodedBuffer) {
                                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                    bufferInfo.set(outputFrame.offset, outputFrame.size, outputFrame.presentationTimeUs, outputFrame.flags);
                                    if (hasFlag(bufferInfo.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                                        bufferInfo.size = 0;
                                    }
                                    if (0 != bufferInfo.size) {
                                        encodedBuffer.position(bufferInfo.offset);
                                        encodedBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                        muxer.writeSampleData(videoEncoderTrack, encodedBuffer, bufferInfo);
                                        lastVideoPtsUs = bufferInfo.presentationTimeUs;
                                    }
                                    ++writtenSamples;
                                }
                                videoEncoder.releaseOutputBuffer(outputFrame.index, false);
                                outputFrame = null;
                            }
                        }

                        // progress
                        if (0 != writtenSamples) {
                            if (null != listener) {
                                double audioProgress = 0.f;
                                double videoProgress = 0.f;
                                double progress = 0.f;
                                // Progress per stream is the last written timestamp over the clip
                                // length, capped at 1; with both streams, the slower one counts.
                                // Example: audio at 2,500,000 of 10,000,000 gives 0.25 and video
                                // gives 0.3, so 25 is reported.
                                if (this.audioClipUs > 0 && lastAudioPtsUs > 0) {
                                    audioProgress = (double) lastAudioPtsUs / this.audioClipUs;
                                    if (audioProgress > 1.0) {
                                        audioProgress = 1.0;
                                    }
                                }
                                if (videoClipUs > 0 && lastVideoPtsUs > 0) {
                                    videoProgress = (double) lastVideoPtsUs / videoClipUs;
                                    if (videoProgress > 1.0) {
                                        videoProgress = 1.0;
                                    }
                                }
                                if (this.audioClipUs > 0 && videoClipUs > 0) {
                                    progress = audioProgress < videoProgress ? audioProgress : videoProgress;
                                } else if (this.audioClipUs > 0) {
                                    progress = audioProgress;
                                } else {
                                    progress = videoProgress;
                                }

                                // Truncation means 0.999 reports 99; 100 is reached only when a
                                // stream's written timestamp reaches its clip length.
                                int roundedProgress = (int) (progress * 100.f);
                                if (lastProgress < roundedProgress) {
                                    lastProgress = roundedProgress;
                                    listener.onProgress(lastProgress);
                                    // Free space is checked only when progress advances. Zero
                                    // usable bytes ends the run with STATUS_ERROR_STORAGE_FULL.
                                    if (null != this.outputDir) {
                                        if (this.outputDir.getUsableSpace() <= 0) {
                                            throw new TranscodeException("Device ran out of storage space.", TranscodeStatus.STATUS_ERROR_STORAGE_FULL);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The run is complete only when both done flags are set and both queues are
                    // empty; a missing queue counts as empty.
                    if (videoEncodedDone && (null == videoEncodedFrameQueue || videoEncodedFrameQueue.isEmpty())) {
                        if (audioEncodedDone && (null == audioEncodedFrameQueue || audioEncodedFrameQueue.isEmpty())) {
                            bothFinished = true;
                        }
                    }
                }

                // On success, the last written timestamps are set to the full clip lengths before
                // the loop exits.
                if (bothFinished && audioEncodedDone && videoEncodedDone) {
                    lastVideoPtsUs = videoClipUs;
                    lastAudioPtsUs = audioClipUs;
                    status = TranscodeStatus.STATUS_SUCCESS;
                    statusMessage = "Transcoded successfully.";
                    break;
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also catches errors such as OutOfMemoryError. Those are not
            // RuntimeExceptions, so they map to STATUS_ERROR_UNKNOWN.
            e.printStackTrace();

            if (e instanceof TranscodeException) {
                status = ((TranscodeException) e).status;
            } else if (e instanceof LicenseException) {
                status = TranscodeStatus.STATUS_ERROR_INSUFFICIENT_LICENSE;
            } else if (e instanceof RuntimeException) {
                status = TranscodeStatus.STATUS_ERROR_RUNTIME_EXCEPTION;
            } else {
                status = TranscodeStatus.STATUS_ERROR_UNKNOWN;
            }

            statusMessage = e.getMessage();
            lastVideoPtsUs = 0;
            lastAudioPtsUs = 0;
        }

        // Set before the releases below, so a release failure can still change status after
        // finished is true.
        finished = true;
        elapsedMs = System.currentTimeMillis() - startMs;

        if (TranscodeStatus.STATUS_SUCCESS == status) {
            statusMessage += (" Spent " + elapsedMs + " ms.");
        }

        // Release runs after success, failure or interrupt, in this order: surface and converter,
        // then each encoder (stopped only if started), then the muxer (stopped only if started).
        if (null != encoderInputSurface) {
            encoderInputSurface.release();
        }

        if (null != frameConverter) {
            frameConverter.release();
        }

        if (null != videoEncoder) {
            try {
                if (videoEncoderStarted) {
                    videoEncoder.stop();
                }
                videoEncoder.release();
            } catch (Exception e) {
                log("VideoEncoder, failed to stop/release VideoEnocder");
                status = TranscodeStatus.STATUS_ERROR_RELEASING_VIDEO_ENCODER;
                statusMessage = "VideoEncoder, failed to stop/release VideoEnocder";
            }
            videoEncoder = null;
        }

        if (null != audioEncoder) {
            try {
                if (audioEncoderStarted) {
                    audioEncoder.stop();
                }
                audioEncoder.release();
            } catch (Exception e) {
                log("AudioEncoder, failed to stop/release AudioEnocder");
                status = TranscodeStatus.STATUS_ERROR_RELEASING_AUDIO_ENCODER;
                statusMessage = "AudioEncoder, failed to stop/release AudioEnocder";
            }
            audioEncoder = null;
        }

        if (null != muxer) {
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            } catch (Exception e) {
                log("Muxer, failed to stop/release muxer");
                status = TranscodeStatus.STATUS_ERROR_RELEASING_MUXER;
                statusMessage = "Muxer, failed to stop/release muxer";
            }
            muxer = null;
        }

        // onComplete follows all releases, so when the listener sees success the muxer has already
        // been stopped and the file finalized.
        if (null != listener) {
            listener.onComplete(this);
        }

        // Undoes the Log2 routing set up for the chunk decoders.
        if (useCallbackHandler) {
            Log2.setHandler((Handler) null);
            Log2.setEnabled(false);
        }
    }

    /**
     * True only if every bit of the mask is set. Flags 0b0110 with mask 0b0100 give true; with
     * mask 0b0011 they give false.
     */
    private static boolean hasFlag(int flags, int flagBitMask) {
        return (flags & flagBitMask) == flagBitMask;
    }

    /**
     * Returns a new buffer with the interleaved PCM frames in reverse order, keeping the channel
     * order inside each frame. Stereo 16-bit [L0 R0 L1 R1 L2 R2] becomes [L2 R2 L1 R1 L0 R0]:
     * index 0 reads from 6−0−2 = 4, index 2 reads from 2, and index 4 reads from 0. Only 1- or
     * 2-byte samples are handled; other sizes are logged and give null. The new buffer is direct
     * exactly when the source is.
     */
    private static ByteBuffer reverseAudioChunks(ByteBuffer buffer, int bitsPerChannelSample, int noOfChannels) {
        ByteBuffer reversedBuffer = null;

        int bytePerChannelSample = (bitsPerChannelSample + 7) / 8;
        if (1 == bytePerChannelSample || 2 == bytePerChannelSample) {
            int size = buffer.remaining();
            if (buffer.isDirect()) {
                reversedBuffer = ByteBuffer.allocateDirect(size);
            } else {
                reversedBuffer = ByteBuffer.allocate(size);
            }
            if (2 == bytePerChannelSample) {
                // Both short views use the same byte order, so each 2-byte sample is moved
                // unchanged. The views start at the buffer's position and span its remaining
                // bytes.
                ShortBuffer sourceBuffer = buffer.asShortBuffer();
                ShortBuffer targetBuffer = reversedBuffer.asShortBuffer();
                int capacity = sourceBuffer.capacity();
                int oppositeIdx;
                short val;
                for (int index = 0; index < capacity; index += noOfChannels) {
                    oppositeIdx = capacity - index - noOfChannels;
                    for (int subIndex = 0; subIndex < noOfChannels; ++subIndex) {
                        val = sourceBuffer.get(oppositeIdx + subIndex);
                        targetBuffer.put(val);
                    }
                }
            } else if (1 == bytePerChannelSample) {
                int capacity = buffer.capacity();
                int oppositeIdx;
                byte val;
                for (int index = 0; index < capacity; index += noOfChannels) {
                    oppositeIdx = capacity - index - noOfChannels;
                    for (int subIndex = 0; subIndex < noOfChannels; ++subIndex) {
                        val = buffer.get(oppositeIdx + subIndex);
                        reversedBuffer.put(val);
                    }
                }
            }
            // Writes through the short view leave the byte buffer's position at 0, while the byte
            // loop moves it to the end. Resetting position and limit makes either result ready for
            // the caller's put.
            reversedBuffer.position(0);
            reversedBuffer.limit(size);
        } else {
            log("revertAudioBuffer, unsupported bytesPerSample %d", bytePerChannelSample);
        }
        return reversedBuffer;
    }
}
