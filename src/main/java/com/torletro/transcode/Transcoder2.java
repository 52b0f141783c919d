/*
 * Transcodes one media file into an MPEG-4 file on a worker thread, re-encoding its first video
 * track to AVC and its first audio track to AAC. run() sets up an extractor, a muxer and the
 * codecs, then polls every stage once per pass of a single loop: extractor samples reach the
 * decoders directly or through sample queues, decoded frames reach the encoders through bounded
 * queues, and encoded buffers reach the muxer. End-of-stream markers follow the same path until
 * both encoders and the muxer finish. Callers set the public fields, then read status,
 * elapsedMillis and finished, or receive Listener callbacks.
 */
package com.torletro.transcode;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.torletro.media.ClipDecoder;
import com.torletro.media.ClipExtractor;
import com.torletro.media.LicenseException;
import com.torletro.media.MediaSource;
import com.torletro.util.Log2;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * As a Thread, the job runs when start() is called; java.lang.Thread can be started only once, so
 * a second start() on the same instance throws IllegalThreadStateException even though run()
 * resets its per-run state.
 */
public class Transcoder2 extends Thread
{
    // --------------------------------------------------------------------------------
    // Configurable members
    // --------------------------------------------------------------------------------
    /** If true, another video decoder is tried when the default one fails to configure. */
    public boolean allowFallbackDecoder = false;

    /** Input file path; either this or inputFileDescriptor must be set. */
    public String inputPath = null;

    /**
     * Set in run() from inputPath or inputFileDescriptor, then released and set back to null in
     * run()'s finally block whether or not the release succeeds.
     */
    private ClipExtractor extractor = null;
    /**
     * Decoder for the first video track; during setup it may be replaced by a fallback decoder. It
     * is stopped only if it was started, then released in run()'s finally block.
     */
    private ClipDecoder videoDecoder = null;
    /**
     * Chosen each time the video decoder starts, from the decoder's name, so a value from an
     * earlier run never carries over.
     */
    private boolean dropBadFrames = false; // Drops decoded video frames whose timestamp goes backwards.
    /**
     * Starts true, so the first video decoder is always given an OutputSurface; only the fallback
     * path changes it, to the fallback decoder's supportsSurfaceOutput(). When false, decoded
     * buffers are drawn through a FrameConverter instead. resetState() does not restore it.
     */
    private boolean decodeToSurface = true;
    /**
     * Decoder for the first audio track, always created with ClipDecoder.create(mime, true) and
     * configured without a surface.
     */
    private ClipDecoder audioDecoder = null;

    /**
     * Destination of the MPEG-4 muxer; if it is null when run() starts, the run ends with
     * STATUS_ERROR_INVALID_INPUT.
     */
    public String outputPath = null;
    /**
     * Parent directory of outputPath, used only for the free-space check when progress rises; it
     * is null when the path has no parent, which skips that check.
     */
    private File outputDir = null;
    /**
     * Created per run with MPEG-4 output; stop() is called on it only if it was started.
     */
    private MediaMuxer muxer = null;

    /**
     * AVC encoder fed through an input surface, created while the video track is set up.
     */
    private MediaCodec videoEncoder = null;
    /**
     * AAC encoder, created only when the audio decoder first reports its output format, because
     * its sample rate and channel count are taken from that format.
     */
    private MediaCodec audioEncoder = null;
    /**
     * Durations come from each selected track's durationUs; progress values hold the presentation
     * time of the last sample written to the muxer for that track. A negative duration makes
     * getProgress() treat the track as absent, and a negative progress with a known duration
     * counts as zero.
     */
    private long audioDurationUs = -1;
    private long videoDurationUs = -1;
    private long audioProgressUs = -1;
    private long videoProgressUs = -1;
    /**
     * Source frame rate, from the track format or the metadata retriever, otherwise the value
     * already held (30 on a first run); it is passed into each decoded Frames.VideoFrame.
     */
    private float frameRate = 30;
    /**
     * Sample rate and channel count are replaced from the audio decoder's output format before the
     * audio encoder is built; the sample size stays at 16 bits. All three are passed into each
     * decoded Frames.AudioFrame.
     */
    private int sampleRate = 48000;
    private int sampleSizeBits = 16;
    private int channelCount = 2;
    /**
     * A value of -1 in either target dimension makes the encoder use the source track's width and
     * height; setTargetSize() sets both at once.
     */
    private int targetWidth = -1;
    private int targetHeight = -1;
    /**
     * Only used as the encoder's frame-rate key; the loop passes decoded frames on with their own
     * timestamps and neither drops nor repeats frames to match this rate.
     */
    public int targetFrameRate = 30;

    /** Use either inputPath or inputFileDescriptor */
    public AssetFileDescriptor inputFileDescriptor = null;

    /**
     * Set to true at the very end of run()'s finally block, after every release attempt, and back
     * to false by resetState(); it is not touched when run() returns early for an unsupported SDK.
     */
    public boolean finished = false;

    /**
     * Last percent sent to onProgress; starting at -1 lets the first computed value, even 0, be
     * reported.
     */
    private int lastProgressPercent = -1;

    /**
     * Starts as STATUS_PENDING, becomes STATUS_TRANSCODING while running, then STATUS_SUCCESS or an error status.
     */
    public Status status = Status.STATUS_PENDING;

    /**
     * Text that goes with status: an exception message, a release failure, or the success text
     * with the elapsed time appended.
     */
    private String statusMessage = "Pending.";
    /**
     * Wall-clock duration of the run in milliseconds, set in the finally block; -1 until then.
     */
    public long elapsedMillis = -1;
    /**
     * Set by setDebugMode(); when true, run() detaches the log handler and turns logging off as it
     * finishes.
     */
    private boolean debugMode = false;

    // --------------------------------------------------------------------------------
    // Subclasses / interfaces / enums
    // --------------------------------------------------------------------------------
    public interface Listener
    {
        /**
         * Called when transcoding progresses.
         *
         * @param progress Transcoding progress between 0 and 100
         */
        public void onProgress(int progress);


        /**
         * Called when transcoding finishes.
         *
         * @param transcoder
         *            The transcoder that has finished
         */
        public void onFinished(Transcoder2 transcoder);
    }

    /**
     * Outcome of a run. Setup and loop failures take their status from the TranscodeException that
     * was thrown, other exceptions map to the insufficient-license, runtime-exception or unknown
     * values, and a failure while releasing a component in the finally block replaces whatever
     * status was set before, success included.
     */
    public enum Status
    {
        STATUS_SUCCESS,
        STATUS_PENDING,
        STATUS_TRANSCODING,
        STATUS_ERROR_UNSUPPORTED_SDK_VERSION,
        STATUS_ERROR_INVALID_INPUT,
        STATUS_ERROR_CREATING_EXTRACTOR,
        STATUS_ERROR_SETTING_EXTRACTOR_SOURCE,
        STATUS_ERROR_RELEASING_EXTRACTOR,
        STATUS_ERROR_CREATING_MUXER,
        STATUS_ERROR_CONFIGURING_MUXER,
        STATUS_ERROR_RELEASING_MUXER,
        STATUS_ERROR_CREATING_VIDEO_DECODER,
        STATUS_ERROR_CONFIGURING_VIDEO_DECODER,
        STATUS_ERROR_FORMAT_CHANGED_VIDEO_DECODER,
        STATUS_ERROR_RELEASING_VIDEO_DECODER,
        STATUS_ERROR_CREATING_AUDIO_DECODER,
        STATUS_ERROR_CONFIGURING_AUDIO_DECODER,
        STATUS_ERROR_FORMAT_CHANGED_AUDIO_DECODER,
        STATUS_ERROR_RELEASING_AUDIO_DECODER,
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
        STATUS_ERROR_RUNTIME_EXCEPTION,
        STATUS_ERROR_UNKNOWN
    }

    /**
     * Tag for every log line, the class's simple name.
     */
    private static final String TAG = Transcoder2.class.getSimpleName();

    /**
     * Created only by setDebugMode(true) and handed to Log2.
     */
    private Handler handler = null;

    /**
     * Both callbacks run on the transcoding thread, not on the thread that called start().
     */
    public Listener listener = null;


    /**
     * Formats with Locale.US, so numbers such as %f always use a dot as the decimal separator
     * whatever the device locale.
     */
    protected static void logError(final String pFormat, final Object... pArgs)
    {
        Log2.error(TAG, String.format(Locale.US, pFormat, pArgs));
    }


    private static void logDebug(final String pFormat, final Object... pArgs)
    {
        Log2.debug(TAG, String.format(Locale.US, pFormat, pArgs));
    }


    /**
     * Only initialises Log2; all transcoding work happens in run().
     */
    public Transcoder2()
    {
        Log2.init();
    }


    /**
     * new Handler() attaches to the calling thread's Looper and throws if that thread has none, so
     * enable debug mode from a thread that has one. Disabling only turns logging off and leaves
     * any installed handler in place.
     */
    public final void setDebugMode(final boolean pDebugMode)
    {
        debugMode = pDebugMode;
        Log2.setEnabled(debugMode);
        if (debugMode)
        {
            Log2.setTag(TAG);
            handler = new Handler();
            Log2.setHandler(handler);
        }
    }


    /**
     * Both values must differ from -1 for the encoder to use them, and they go to the encoder as
     * given. For example, setTargetSize(1280, 720) yields a 5000000 bit/s video bitrate.
     */
    public final void setTargetSize(final int pTargetWidth, final int pTargetHeight)
    {
        targetWidth = pTargetWidth;
        targetHeight = pTargetHeight;
    }


    // 0 ~ 1 (0% ~ 100%)
    private double getProgress()
    {
        // Each track's fraction is capped at 1. With both tracks present the smaller fraction
        // wins, so the slower track sets the pace: audio 6,000,000 of 10,000,000 µs is 0.6, video
        // 4,000,000 of 10,000,000 µs is 0.4, and 0.4 is returned. With neither duration known it
        // returns 0.
        double audioProgress = 0;
        if (audioDurationUs >= 0 && audioProgressUs >= 0)
        {
            audioProgress = (double) audioProgressUs / (double) audioDurationUs;
            if (audioProgress > 1) audioProgress = 1;
        }

        double videoProgress = 0;
        if (videoDurationUs >= 0 && videoProgressUs >= 0)
        {
            videoProgress = (double) videoProgressUs / (double) videoDurationUs;
            if (videoProgress > 1) videoProgress = 1;
        }

        if (audioDurationUs >= 0 && videoDurationUs >= 0)
        {
            return videoProgress < audioProgress ? videoProgress : audioProgress;
        }
        else if (audioDurationUs >= 0)
        {
            return audioProgress;
        }
        else
        {
            return videoProgress;
        }
    }


    /**
     * Everything below runs on this one thread, including every Listener callback; calling run()
     * directly instead of start() runs the whole job on the caller's thread.
     */
    @Override
    public void run()
    {
        // MediaMuxer and encoder input surfaces need API level 18. This return happens before the
        // try block, so the finally block does not run: finished is not set, onFinished is not
        // called, and only status and statusMessage report the failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            status = Status.STATUS_ERROR_UNSUPPORTED_SDK_VERSION;
            statusMessage = "Unsupported SDK version " + Build.VERSION.SDK_INT;
            return;
        }

        // Clears durations, progress, status and timing left by any earlier run before status
        // becomes STATUS_TRANSCODING.
        resetState();

        // Muxer track indices stay -1 until each encoder reports its output format; the muxer
        // starts only when every selected input track has one.
        int audioMuxTrackIndex = -1; // for using in muxer
        int videoMuxTrackIndex = -1; // for using in muxer

        // Declared outside the try so the finally block can release whatever was created before a
        // failure; the started flags decide whether stop() is called before release().
        InputSurface inputSurface = null;
        OutputSurface outputSurface = null;
        FrameConverter bufferRenderer = null;
        boolean videoDecoderStarted = false;
        boolean videoEncoderStarted = false;
        boolean audioDecoderStarted = false;
        boolean muxerStarted = false;
        boolean audioEncoderStarted = false;

        status = Status.STATUS_TRANSCODING;
        long startTime = System.currentTimeMillis();

        try
        {
            // Either input source is enough, but an output path is always required; inputPath
            // takes precedence when both inputs are set.
            if ((inputPath == null && inputFileDescriptor == null) || outputPath == null)
            {
                throw new TranscodeException("Input/Output files are not set!", Status.STATUS_ERROR_INVALID_INPUT);
            }

            // Extractor setup.
            {
                MediaSource mediaSource = null;
                try
                {
                    if (inputPath != null)
                    {
                        logDebug("Input: %s", inputPath);
                        mediaSource = new MediaSource.Builder(inputPath).build();
                    }
                    else if (inputFileDescriptor != null)
                    {
                        logDebug("Input: AssetFileDescriptor");
                        // The descriptor's start offset and length are passed on, so only that
                        // byte range of the underlying file is read.
                        mediaSource = new MediaSource.Builder(inputFileDescriptor.getFileDescriptor()).setOffset(inputFileDescriptor.getStartOffset()).setLength(inputFileDescriptor.getLength()).build();
                    }
                    extractor = ClipExtractor.create(mediaSource);
                } catch (Exception e)
                {
                    // The earlier check guarantees that one of the two inputs is set, so one of
                    // these branches always rethrows, wrapping the cause with
                    // STATUS_ERROR_SETTING_EXTRACTOR_SOURCE.
                    if (inputPath != null)
                        throw new TranscodeException("Extractor, failed to set data source! (input file: " + inputPath + ")", Status.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                    else if (inputFileDescriptor != null)
                        throw new TranscodeException("Extractor, failed to set data source! (input mAssetFileDescriptor: " + inputFileDescriptor + ")", Status.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                }
            }
            // Reached when ClipExtractor.create returns null without throwing.
            if (extractor == null)
            {
                throw new TranscodeException("Cannnot create extractor!", Status.STATUS_ERROR_CREATING_EXTRACTOR);
            }

            // Muxer setup.
            try
            {
                // The output file is opened here, before any track is read; a path that cannot be
                // opened for writing makes MediaMuxer throw, which becomes
                // STATUS_ERROR_CREATING_MUXER.
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception e)
            {
                throw new TranscodeException("Cannnot create muxer! (output file: " + outputPath + ")", Status.STATUS_ERROR_CREATING_MUXER, e);
            }
            if (muxer == null)
            {
                throw new TranscodeException("Cannnot create muxer! (output file: " + outputPath + ")", Status.STATUS_ERROR_CREATING_MUXER);
            }
            outputDir = new File(outputPath).getParentFile();

            // Track setup.
            boolean videoDecoderEos = true;
            // Both video EOS flags start true so that, with no video track, the video stages are
            // skipped for the whole loop; each becomes false only when its codec starts.
            boolean videoEncoderEos = true;
            int audioTrackIndex = -1;
            int videoTrackIndex = -1;
            // Rotation in degrees, later given to the muxer as the orientation hint of the video
            // track; it stays 0 when no source provides one.
            int rotation = 0;
            logDebug("Extractor, track count %d", extractor.getTrackCount());
            for (int track = 0; track < extractor.getTrackCount(); ++track)
            {
                MediaFormat format = extractor.getTrackFormat(track);
                String mime = format.getString("mime");
                // The first video and the first audio track are selected. For each one the codecs
                // are created and configured here, but not started.
                if (mime.startsWith("video/") && videoTrackIndex == -1)
                {
                    logDebug("Extractor, Video track %d, format: %s", track, format.toString());
                    logCodecs(mime);
                    extractor.selectTrack(track);
                    videoDurationUs = format.getLong("durationUs");

                    // Rotation sources in priority order: the rotation-degrees key, then the
                    // rotation key, then the metadata retriever. Only the rotation-degrees key is
                    // zeroed in the format object that is later passed to the video decoder.
                    boolean rotationUnknown;
                    if (format.containsKey("rotation-degrees"))
                    {
                        rotation = format.getInteger("rotation-degrees");
                        // The rotation is passed to the muxer as orientation hint instead.
                        format.setInteger("rotation-degrees", 0);
                        logDebug("Video orientation (by %s): %d", "rotation-degrees", rotation);
                        rotationUnknown = false;
                    }
                    else if (format.containsKey("rotation"))
                    {
                        rotation = format.getInteger("rotation");
                        logDebug("Video orientation (by %s): %d", "rotation", rotation);
                        rotationUnknown = false;
                    }
                    else
                    {
                        rotationUnknown = true;
                    }

                    // Frame rate comes from the frame-rate key, read as a float and then as an
                    // integer, and otherwise from the retriever's capture frame rate; if all of
                    // these fail, frameRate keeps its previous value.
                    boolean frameRateUnknown;
                    if (format.containsKey("frame-rate"))
                    {
                        try
                        {
                            frameRate = format.getFloat("frame-rate");
                            logDebug("Video framerate (by %s, int): %f", "frame-rate", frameRate);
                            frameRateUnknown = false;
                        } catch (Exception e)
                        {
                            // The frame rate may be stored as an integer.
                            try
                            {
                                frameRate = format.getInteger("frame-rate");
                                logDebug("Video framerate (by %s, float): %f", "frame-rate", frameRate);
                                frameRateUnknown = false;
                            } catch (Exception e2)
                            {
                                frameRateUnknown = true;
                            }
                        }
                    }
                    else
                    {
                        frameRateUnknown = true;
                    }

                    // Fall back to the metadata retriever for missing orientation or frame rate.
                    if (rotationUnknown || frameRateUnknown)
                    {
                        // The retriever opens the input a second time, from the same path or
                        // descriptor range, and is released in finally even when reading fails. A
                        // metadata value that does not parse throws NumberFormatException, which
                        // ends the run with STATUS_ERROR_RUNTIME_EXCEPTION.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try
                        {
                            if (inputPath != null)
                            {
                                retriever.setDataSource(inputPath);
                            }
                            else if (inputFileDescriptor != null)
                            {
                                retriever.setDataSource(inputFileDescriptor.getFileDescriptor(), inputFileDescriptor.getStartOffset(), inputFileDescriptor.getLength());
                            }
                            if (rotationUnknown)
                            {
                                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                if (value != null)
                                {
                                    rotation = Integer.parseInt(value);
                                    logDebug("Video orientation (by MediaMetadataRetriever) %d", rotation);
                                }
                            }
                            if (frameRateUnknown)
                            {
                                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                                if (value != null)
                                {
                                    frameRate = Float.parseFloat(value);
                                    logDebug("Video framerate (by MediaMetadataRetriever) %f", frameRate);
                                }
                            }
                        } finally
                        {
                            retriever.release();
                        }
                    }

                    // Video encoder.
                    videoEncoder = MediaCodec.createEncoderByType("video/avc");
                    if (videoEncoder == null)
                    {
                        throw new TranscodeException("Cannot create videoEncoder!", Status.STATUS_ERROR_CREATING_VIDEO_ENCODER);
                    }
                    logDebug("Using videoEncoder: %s", videoEncoder.getName());
                    int width;
                    int height;
                    // The target size applies only when both dimensions were set; otherwise the
                    // source width and height are used. For a 1920×1080 source with no target,
                    // estimateVideoBitrate gives 12000000.
                    if (-1 != targetWidth && -1 != targetHeight)
                    {
                        width = targetWidth;
                        height = targetHeight;
                    }
                    else
                    {
                        width = format.getInteger("width");
                        height = format.getInteger("height");
                    }
                    MediaFormat encoderFormat = MediaFormat.createVideoFormat("video/avc", width, height);
                    encoderFormat.setInteger("bitrate", estimateVideoBitrate(width, height));
                    encoderFormat.setInteger("frame-rate", targetFrameRate);
                    // COLOR_FormatSurface makes the encoder take its input from a Surface, which
                    // createInputSurface() then supplies; an i-frame-interval of 1 requests a key
                    // frame every second.
                    encoderFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    encoderFormat.setInteger("i-frame-interval", 1);
                    try
                    {
                        logDebug("config VideoEncoder with format: %s", encoderFormat.toString());
                        videoEncoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (Exception e)
                    {
                        throw new TranscodeException("VideoEncoder, failed to configure!", Status.STATUS_ERROR_CONFIGURING_VIDEO_ENCODER, e);
                    }
                    // MediaCodec requires createInputSurface() between configure() and start();
                    // the encoder itself is started only after all tracks are set up. The surface
                    // is made current here, before any decoder OutputSurface is created.
                    inputSurface = new InputSurface(videoEncoder.createInputSurface());
                    inputSurface.makeCurrent();

                    // Video decoder.
                    videoDecoder = ClipDecoder.create(mime, false);
                    // The first attempt uses ClipDecoder.create(mime, false) with an OutputSurface
                    // while decodeToSurface is true. If configure fails and fallback is allowed,
                    // the decoder and surface are released and nulled so that the block below
                    // tries again.
                    if (videoDecoder != null)
                    {
                        logDebug("Using videoDecoder: %s", videoDecoder.getName());
                        Surface surface;
                        if (decodeToSurface)
                        {
                            outputSurface = new OutputSurface();
                            surface = outputSurface.getSurface();
                        }
                        else
                        {
                            outputSurface = null;
                            surface = null;
                        }
                        try
                        {
                            logDebug("config VideoDecoder with format %s, using surface %b", format.toString(), surface != null);
                            videoDecoder.configure(format, surface, 0);
                        } catch (Exception e)
                        {
                            if (!allowFallbackDecoder)
                            {
                                throw new TranscodeException("VideoDecoder, failed to configure!", Status.STATUS_ERROR_CONFIGURING_VIDEO_DECODER, e);
                            }
                            logDebug("VideoDecoder, failed to configure!");
                            videoDecoder.release();
                            if (outputSurface != null)
                            {
                                outputSurface.release();
                            }
                            videoDecoder = null;
                            outputSurface = null;
                        }
                    }
                    // Also reached when the first create returned null. The fallback decoder
                    // decides whether it can render to a surface, and a second configure failure
                    // always ends the run.
                    if (videoDecoder == null && allowFallbackDecoder)
                    {
                        videoDecoder = ClipDecoder.create(mime, true);
                        logDebug("Using Extra videoDecoder: %s", videoDecoder.getName());
                        decodeToSurface = videoDecoder.supportsSurfaceOutput();
                        Surface surface;
                        if (decodeToSurface)
                        {
                            outputSurface = new OutputSurface();
                            surface = outputSurface.getSurface();
                        }
                        else
                        {
                            outputSurface = null;
                            surface = null;
                        }
                        try
                        {
                            logDebug("config Extra VideoDecoder with format %s, using surface %b", format.toString(), surface != null);
                            videoDecoder.configure(format, surface, 0);
                        } catch (Exception e)
                        {
                            throw new TranscodeException("VideoDecoder (extra), failed to configure!", Status.STATUS_ERROR_CONFIGURING_VIDEO_DECODER, e);
                        }
                    }
                    // Without an output surface, decoded buffers are rendered to the encoder surface manually.
                    if (videoDecoder != null && !decodeToSurface)
                    {
                        // Read after configure, because FrameConverter needs the decoder's color
                        // format and size.
                        MediaFormat decoderFormat = videoDecoder.getOutputFormat();
                        logDebug("VideoDecoder output format %s", decoderFormat.toString());
                        bufferRenderer = new FrameConverter(decoderFormat.getInteger("color-format"), decoderFormat.getInteger("width"), decoderFormat.getInteger("height"));
                    }
                    // Reached only when the first create returned null and fallback is disabled.
                    if (videoDecoder == null)
                    {
                        throw new TranscodeException("Cannot create videoDecoder!", Status.STATUS_ERROR_CREATING_VIDEO_DECODER);
                    }
                    // Recorded only after the codecs were set up, so the extractor step routes
                    // samples of this track to the video decoder.
                    videoTrackIndex = track;
                }
                else if (mime.startsWith("audio/") && audioTrackIndex == -1)
                {
                    // Audio has no fallback: a null decoder or a configure failure ends the run.
                    // The encoder is not created here because its format depends on the decoder's
                    // output.
                    logDebug("Extractor, Audio track %d, format %s", track, format);
                    extractor.selectTrack(track);
                    audioDurationUs = format.getLong("durationUs");
                    audioDecoder = ClipDecoder.create(mime, true);
                    if (audioDecoder == null)
                    {
                        throw new TranscodeException("Cannot create audioDecoder!", Status.STATUS_ERROR_CREATING_AUDIO_DECODER);
                    }
                    logDebug("Using audioDecoder: %s", audioDecoder.getName());
                    try
                    {
                        logDebug("config AudioDecoder with format: %s", format.toString());
                        audioDecoder.configure(format, null, 0);
                    } catch (Exception e)
                    {
                        throw new TranscodeException("AudioDecoder, failed to configure!", Status.STATUS_ERROR_CONFIGURING_AUDIO_DECODER, e);
                    }
                    audioTrackIndex = track;
                }
                // Other tracks are ignored.
            }

            // Only an input with neither a video nor an audio track is rejected; audio-only and
            // video-only inputs continue, with the missing side's EOS flags already true.
            if (videoDecoder == null && audioDecoder == null)
            {
                throw new TranscodeException("Not a valid video clip", Status.STATUS_ERROR_INVALID_INPUT);
            }

            // Start video decoder.
            ByteBuffer[] videoDecoderInputBuffers = null;
            ByteBuffer[] videoDecoderOutputBuffers = null;
            MediaCodec.BufferInfo videoDecoderOutputInfo = null;
            FrameQueue videoDecodedQueue = null;
            FrameQueue videoSampleQueue = null;
            // Codecs are started only now, after every track has been configured. Buffer arrays
            // are fetched after start() and fetched again on INFO_OUTPUT_BUFFERS_CHANGED. The
            // decoded-frame queue is capped at the decoder's output buffer count, because each
            // queued frame holds one of those buffers until the encoder step releases it.
            if (videoDecoder != null)
            {
                videoDecoder.start();
                videoDecoderEos = false;
                videoDecoderStarted = true;
                videoDecoderInputBuffers = videoDecoder.getInputBuffers();
                videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
                videoDecoderOutputInfo = new MediaCodec.BufferInfo();
                videoDecodedQueue = new FrameQueue<>("VideoDecodedFrame");
                videoDecodedQueue.setCapacity(videoDecoderOutputBuffers.length);
                if (!(videoDecodedQueue instanceof AudioFrameQueue) && videoDecoder.getName().contains("SEC"))
                {
                    dropBadFrames = true;
                    logDebug("videoDecoder, drop abnormal video decoded frame for SEC codec");
                }
                else
                {
                    dropBadFrames = false;
                }
                // The sample queue gets no capacity here; the extractor step enlarges it when it
                // stays full.
                videoSampleQueue = new FrameQueue<>("VideoSample");
            }

            // Start video encoder.
            ByteBuffer[] videoEncoderOutputBuffers = null;
            MediaCodec.BufferInfo videoEncoderOutputInfo = null;
            FrameQueue videoEncodedQueue = null;
            // The encoded-frame queue is likewise capped at the encoder's output buffer count,
            // since each entry holds its output buffer until the muxer step releases it.
            if (videoEncoder != null)
            {
                videoEncoder.start();
                videoEncoderEos = false;
                videoEncoderStarted = true;
                videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                videoEncoderOutputInfo = new MediaCodec.BufferInfo();
                videoEncodedQueue = new FrameQueue<>("VideoEncodedFrame");
                videoEncodedQueue.setCapacity(videoEncoderOutputBuffers.length);
            }

            // Start audio decoder.
            boolean audioDecoderEos;
            ByteBuffer[] audioDecoderInputBuffers = null;
            ByteBuffer[] audioDecoderOutputBuffers = null;
            MediaCodec.BufferInfo audioDecoderOutputInfo = null;
            AudioFrameQueue audioDecodedQueue = null;
            FrameQueue audioSampleQueue = null;
            // Without an audio track the audio decoder EOS flag starts true. The audio encoder EOS
            // flag starts true in every case and turns false only once the encoder exists, so the
            // audio encoder stage is skipped until then.
            if (audioDecoder != null)
            {
                audioDecoder.start();
                audioDecoderEos = false;
                audioDecoderStarted = true;
                audioDecoderInputBuffers = audioDecoder.getInputBuffers();
                audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
                audioDecoderOutputInfo = new MediaCodec.BufferInfo();
                audioDecodedQueue = new AudioFrameQueue<>("AudioDecodedFrame");
                audioDecodedQueue.setCapacity(audioDecoderOutputBuffers.length);
                audioSampleQueue = new FrameQueue<>("AudioSample");
            }
            else
            {
                audioDecoderEos = true;
            }

            // The audio encoder is created once the audio decoder reports its output format.
            boolean extractorEos = false;
            // Loop state: videoInputEosSent and videoEosWaitCount drive the timeout that ends a
            // decoder that never reports EOS; the sample wait counts track passes with a full
            // sample queue; the last-time values hold the newest kept timestamp of each stage and
            // start at 0.
            boolean audioEncoderEos = true;
            boolean muxerEos = false;
            boolean videoInputEosSent = false;
            boolean videoEosDone = false;
            boolean audioEosDone = false;
            int videoSampleWaitCount = 0;
            int audioSampleWaitCount = 0;
            int videoEosWaitCount = 0;
            long lastVideoDecodedTimeUs = 0;
            long lastVideoEncodedTimeUs = 0;
            long lastAudioEncodedTimeUs = 0;
            ByteBuffer[] audioEncoderInputBuffers = null;
            ByteBuffer[] audioEncoderOutputBuffers = null;
            MediaCodec.BufferInfo audioEncoderOutputInfo = null;
            FrameQueue audioEncodedQueue = null;

            // Each pass polls every stage once, in this order: extractor, video decoder, audio
            // decoder, video encoder, audio encoder, muxer. Each dequeue call passes a 1000 µs
            // timeout, so a stage with nothing to do does not block the others for long. An
            // interrupt ends the loop with status still STATUS_TRANSCODING, and the finally block
            // still releases everything.
            while (!isInterrupted())
            {
                // Extractor -> decoders (directly or through the sample queues).
                if (!extractorEos)
                {
                    // The current sample's track and time are read before deciding where the
                    // sample goes; the extractor advances only once the sample has been handed on,
                    // so a sample that fits nowhere is tried again on the next pass.
                    int sampleTrack = extractor.getSampleTrackIndex();
                    long sampleTime = extractor.getSampleTime();
                    // A track index of -1 is treated as the end of the input. End of stream then
                    // reaches each decoder in one of three ways: straight into a free input buffer
                    // when nothing is queued ahead of it, as a marker sample with size 0 and
                    // timeUs -1 when the queue has room, or not yet when the queue is full, in
                    // which case this branch runs again on the next pass.
                    if (sampleTrack == -1)
                    {
                        boolean videoEosQueued;
                        if (videoDecoder != null && !videoEosDone)
                        {
                            int inputIndex;
                            if (videoSampleQueue.isEmpty() && (inputIndex = videoDecoder.dequeueInputBuffer(1000L)) >= 0)
                            {
                                videoDecoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                logDebug("Send EOS to VideoDecoder");
                                videoInputEosSent = true;
                                videoEosWaitCount = 0;
                                videoEosQueued = true;
                            }
                            else if (!videoSampleQueue.hasRoom())
                            {
                                videoEosQueued = false;
                            }
                            else
                            {
                                Frames.Sample eosSample = new Frames.Sample(videoDecoderInputBuffers[0]);
                                eosSample.size = 0;
                                eosSample.timeUs = -1L;
                                videoSampleQueue.put(eosSample);
                                videoSampleQueue.setEnded();
                                logDebug("Queue EOS to videoSampleQueue");
                                videoEosQueued = true;
                            }
                        }
                        else
                        {
                            videoEosQueued = true;
                        }

                        boolean audioEosQueued;
                        if (audioDecoder != null && !audioEosDone)
                        {
                            int inputIndex;
                            if (audioSampleQueue.isEmpty() && (inputIndex = audioDecoder.dequeueInputBuffer(1000L)) >= 0)
                            {
                                audioDecoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                logDebug("Send EOS to AudioDecoder");
                                audioEosQueued = true;
                            }
                            else if (!audioSampleQueue.hasRoom())
                            {
                                audioEosQueued = false;
                            }
                            else
                            {
                                Frames.Sample eosSample = new Frames.Sample(audioDecoderInputBuffers[0]);
                                eosSample.size = 0;
                                eosSample.timeUs = -1L;
                                audioSampleQueue.put(eosSample);
                                audioSampleQueue.setEnded();
                                logDebug("Queue EOS to audioSampleQueue");
                                audioEosQueued = true;
                            }
                        }
                        else
                        {
                            audioEosQueued = true;
                        }

                        // Per-track done flags keep a track that has already received its EOS from
                        // getting a second one while the other track is still waiting;
                        // extractorEos becomes true only once both tracks are done.
                        videoEosDone = videoEosQueued;
                        audioEosDone = audioEosQueued;
                        if (videoEosQueued && audioEosQueued)
                        {
                            logDebug("Extractor, EOS");
                            extractorEos = true;
                        }
                    }
                    else if (sampleTrack == videoTrackIndex)
                    {
                        int inputIndex;
                        // A sample goes straight to the decoder only when the sample queue is
                        // empty, so it can never overtake samples queued earlier; otherwise it is
                        // copied into a queued sample together with its time and flags. A read of
                        // zero bytes or less is not queued to the decoder, but the extractor still
                        // advances.
                        if (videoSampleQueue.isEmpty() && (inputIndex = videoDecoder.dequeueInputBuffer(1000L)) >= 0)
                        {
                            ByteBuffer buffer = videoDecoderInputBuffers[inputIndex];
                            int size = extractor.readSampleData(buffer);
                            if (size > 0)
                            {
                                videoDecoder.queueInputBuffer(inputIndex, 0, size, sampleTime, 0);
                            }
                            extractor.advance();
                        }
                        else if (videoSampleQueue.hasRoom())
                        {
                            Frames.Sample sample = new Frames.Sample(videoDecoderInputBuffers[0]);
                            sample.size = extractor.readSampleData(sample.data);
                            sample.timeUs = sampleTime;
                            sample.flags = extractor.getSampleFlags();
                            videoSampleQueue.put(sample);
                            extractor.advance();
                            videoSampleWaitCount = 0;
                        }
                        else
                        {
                            // Grow the queue when it stays full for too long.
                            videoSampleWaitCount++;
                            // After more than 5 consecutive full passes, the capacity grows by 2
                            // on every further full pass: passes 6, 7 and 8 take a capacity of 4
                            // to 6, 8 and 10. The count resets when a sample is queued.
                            if (videoSampleWaitCount > 5)
                            {
                                videoSampleQueue.setCapacity(videoSampleQueue.getCapacity() + 2);
                            }
                        }
                    }
                    else if (sampleTrack == audioTrackIndex)
                    {
                        int inputIndex;
                        if (audioSampleQueue.isEmpty() && (inputIndex = audioDecoder.dequeueInputBuffer(1000L)) >= 0)
                        {
                            ByteBuffer buffer = audioDecoderInputBuffers[inputIndex];
                            int size = extractor.readSampleData(buffer);
                            if (size > 0)
                            {
                                audioDecoder.queueInputBuffer(inputIndex, 0, size, sampleTime, 0);
                            }
                            extractor.advance();
                        }
                        else if (audioSampleQueue.hasRoom())
                        {
                            Frames.Sample sample = new Frames.Sample(audioDecoderInputBuffers[0]);
                            sample.size = extractor.readSampleData(sample.data);
                            sample.timeUs = sampleTime;
                            sample.flags = extractor.getSampleFlags();
                            audioSampleQueue.put(sample);
                            extractor.advance();
                            audioSampleWaitCount = 0;
                        }
                        else
                        {
                            audioSampleWaitCount++;
                            if (audioSampleWaitCount > 5)
                            {
                                audioSampleQueue.setCapacity(audioSampleQueue.getCapacity() + 2);
                            }
                        }
                    }
                    else
                    {
                        // Samples from tracks that were not selected are skipped.
                        extractor.advance();
                    }
                }

                // Video decoder.
                if (!videoDecoderEos)
                {
                    // Queued samples are drained into the decoder in queue order while it has free
                    // input buffers; the marker sample with a negative timeUs becomes the
                    // end-of-stream input and restarts the EOS wait count.
                    while (videoSampleQueue.hasItems())
                    {
                        int inputIndex = videoDecoder.dequeueInputBuffer(1000L);
                        if (inputIndex < 0)
                        {
                            break;
                        }
                        Frames.Sample sample = (Frames.Sample) videoSampleQueue.take();
                        if (sample.timeUs >= 0L)
                        {
                            // The whole stored sample is copied into the input buffer, and
                            // sample.size bytes from offset 0 are then queued.
                            copyBuffer(videoDecoderInputBuffers[inputIndex], sample.data);
                            videoDecoder.queueInputBuffer(inputIndex, 0, sample.size, sample.timeUs, 0);
                            continue;
                        }
                        videoInputEosSent = true;
                        videoEosWaitCount = 0;
                        logDebug("Video sample EOS");
                        videoDecoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    int outputIndex = videoDecoder.dequeueOutputBuffer(videoDecoderOutputInfo, 1000L);
                    switch (outputIndex)
                    {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
                            videoDecodedQueue.setCapacity(videoDecoderOutputBuffers.length);
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            // Some decoders never report EOS; give up after waiting long enough.
                            if (videoInputEosSent)
                            {
                                // The count resets whenever the decoder returns a buffer, so EOS
                                // is forced only on the 21st consecutive empty poll after the EOS
                                // input. The synthesized frame has index -1, so the encoder step
                                // signals end of input without releasing any decoder buffer.
                                videoEosWaitCount++;
                                if (videoEosWaitCount > 20)
                                {
                                    logDebug("VideoDecoder EOS by waiting count");
                                    Frames.VideoFrame eosFrame = new Frames.VideoFrame(-1, videoDecoderOutputInfo, frameRate);
                                    eosFrame.presentationTimeUs = 0L;
                                    eosFrame.size = 0;
                                    eosFrame.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                    videoDecodedQueue.put(eosFrame);
                                    videoDecodedQueue.setEnded();
                                    videoDecoderEos = true;
                                }
                            }
                            break;
                        default:
                            if (videoInputEosSent)
                            {
                                videoEosWaitCount = 0;
                            }
                            if (videoDecodedQueue.hasRoom())
                            {
                                long presentationTimeUs = videoDecoderOutputInfo.presentationTimeUs;
                                long deltaUs = presentationTimeUs - lastVideoDecodedTimeUs;
                                boolean eos = hasFlag(videoDecoderOutputInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                // With dropBadFrames set, a frame older than the previous one is
                                // released unrendered: after a frame at 66,733 µs, a frame at
                                // 33,366 µs gives a delta of -33,367 and is dropped. An EOS frame
                                // is never dropped; it is queued with size 0 so that it ends the
                                // stream without being rendered. The last decoded time is updated
                                // for dropped frames too.
                                if (deltaUs < 0L && dropBadFrames)
                                {
                                    if (!eos)
                                    {
                                        videoDecoder.releaseOutputBuffer(outputIndex, false);
                                    }
                                    else
                                    {
                                        Frames.VideoFrame frame = new Frames.VideoFrame(outputIndex, videoDecoderOutputInfo, frameRate);
                                        frame.presentationTimeUs = 0L;
                                        frame.size = 0;
                                        videoDecodedQueue.put(frame);
                                    }
                                }
                                else
                                {
                                    videoDecodedQueue.put(new Frames.VideoFrame(outputIndex, videoDecoderOutputInfo, frameRate));
                                }
                                if (eos)
                                {
                                    logDebug("VideoDecoder EOS");
                                    videoDecodedQueue.setEnded();
                                    lastVideoDecodedTimeUs = presentationTimeUs;
                                    videoDecoderEos = true;
                                    break;
                                }
                                lastVideoDecodedTimeUs = presentationTimeUs;
                            }
                            break;
                    }
                }

                // Audio decoder.
                if (!audioDecoderEos)
                {
                    while (audioSampleQueue.hasItems())
                    {
                        int inputIndex = audioDecoder.dequeueInputBuffer(1000L);
                        if (inputIndex < 0)
                        {
                            break;
                        }
                        Frames.Sample sample = (Frames.Sample) audioSampleQueue.take();
                        if (sample.timeUs >= 0L)
                        {
                            copyBuffer(audioDecoderInputBuffers[inputIndex], sample.data);
                            audioDecoder.queueInputBuffer(inputIndex, 0, sample.size, sample.timeUs, 0);
                            continue;
                        }
                        logDebug("Audio sample EOS");
                        audioDecoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    int outputIndex = audioDecoder.dequeueOutputBuffer(audioDecoderOutputInfo, 1000L);
                    switch (outputIndex)
                    {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
                            audioDecodedQueue.setCapacity(audioDecoderOutputBuffers.length);
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        {
                            logDebug("AudioDecoder, New output format %s", audioDecoder.getOutputFormat().toString());
                            // The encoder is built once, from the first reported decoder format,
                            // and a later format change ends the run. For 44,100 Hz stereo output
                            // this gives an AAC-LC encoder at 44,100 Hz with 2 channels and 128000
                            // bit/s.
                            if (audioEncoderStarted)
                            {
                                throw new TranscodeException("AudioDecoder, format changed twice", Status.STATUS_ERROR_FORMAT_CHANGED_AUDIO_DECODER);
                            }
                            MediaFormat decoderFormat = audioDecoder.getOutputFormat();
                            sampleRate = decoderFormat.getInteger("sample-rate");
                            channelCount = decoderFormat.getInteger("channel-count");
                            audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                            if (audioEncoder == null)
                            {
                                throw new TranscodeException("Can't create audioEncoder!", Status.STATUS_ERROR_CREATING_AUDIO_ENCODER);
                            }
                            logDebug("Using audioEncoder: %s", audioEncoder.getName());
                            MediaFormat encoderFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
                            int bitrate = estimateAudioBitrate(sampleRate);
                            encoderFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                            encoderFormat.setInteger("bitrate", bitrate);
                            // max-input-size matches the decoder's output buffer capacity, so one
                            // decoded buffer fits into one encoder input buffer.
                            if (audioDecoderOutputBuffers[0] != null)
                            {
                                encoderFormat.setInteger("max-input-size", audioDecoderOutputBuffers[0].capacity());
                            }
                            try
                            {
                                logDebug("config AudioEncoder with format %s", encoderFormat.toString());
                                audioEncoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            } catch (Exception e)
                            {
                                throw new TranscodeException("AudioEncoder, failed to configure!", Status.STATUS_ERROR_CONFIGURING_AUDIO_ENCODER, e);
                            }
                            // Started right away, unlike the other codecs, and its EOS flag is
                            // cleared, so the audio encoder stage already runs later in this same
                            // pass.
                            audioEncoder.start();
                            audioEncoderStarted = true;
                            audioEncoderInputBuffers = audioEncoder.getInputBuffers();
                            audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                            audioEncoderOutputInfo = new MediaCodec.BufferInfo();
                            audioEncodedQueue = new FrameQueue<>("AudioEncodedFrame");
                            audioEncodedQueue.setCapacity(audioEncoderOutputBuffers.length);
                            audioEncoderEos = false;
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            // Each decoded buffer, including the one flagged EOS, is queued with
                            // the current sample rate, sample size and channel count; the EOS flag
                            // travels inside the frame to the encoder.
                            if (audioDecodedQueue.hasRoom())
                            {
                                boolean eos = hasFlag(audioDecoderOutputInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                audioDecodedQueue.put(new Frames.AudioFrame(outputIndex, audioDecoderOutputInfo, sampleRate, sampleSizeBits, channelCount));
                                if (eos)
                                {
                                    logDebug("AudioDecoder, EOS");
                                    audioDecoderEos = true;
                                    audioDecodedQueue.setEnded();
                                }
                            }
                            break;
                    }
                }

                // Video encoder.
                if (!videoEncoderEos)
                {
                    // At most one decoded frame is handed to the encoder per pass.
                    if (videoDecodedQueue.hasItems())
                    {
                        Frames.VideoFrame frame = (Frames.VideoFrame) videoDecodedQueue.take();
                        // A frame is rendered only when decoding to a surface and it carries data.
                        // Frames of size 0 release their buffer without rendering, though the
                        // encoder surface is still given a time and swapped.
                        boolean render = decodeToSurface && frame.size != 0;
                        if (!decodeToSurface && frame.size != 0)
                        {
                            // Without surface output, the decoder's buffer is drawn through the
                            // FrameConverter before that buffer is released.
                            bufferRenderer.drawFrame(videoDecoderOutputBuffers[frame.index]);
                        }
                        // Frames with index -1, the synthesized EOS, own no decoder buffer and
                        // skip release and swap. For the others, releasing with render set sends
                        // the image to the decoder's output surface, which is then drawn before
                        // swapBuffers submits the encoder input.
                        if (frame.index >= 0)
                        {
                            videoDecoder.releaseOutputBuffer(frame.index, render);
                            if (render)
                            {
                                outputSurface.awaitNewImage();
                                outputSurface.drawImage();
                            }
                            // The frame time is in microseconds and is multiplied by 1000 to give
                            // nanoseconds: 33,366 µs becomes 33,366,000 ns.
                            inputSurface.setPresentationTime(frame.timeUs * 1000L);
                            inputSurface.swapBuffers();
                        }
                        // An encoder fed from a surface is told that its input has ended through
                        // signalEndOfInputStream; its own EOS then comes out of
                        // dequeueOutputBuffer.
                        if (hasFlag(frame.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM))
                        {
                            videoEncoder.signalEndOfInputStream();
                        }
                    }
                    int outputIndex = videoEncoder.dequeueOutputBuffer(videoEncoderOutputInfo, 1000L);
                    switch (outputIndex)
                    {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                            videoEncodedQueue.setCapacity(videoEncoderOutputBuffers.length);
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        {
                            logDebug("VideoEncoder, New output format %s", videoEncoder.getOutputFormat().toString());
                            // MediaMuxer accepts tracks only before start(), so a second format
                            // change is an error; the orientation hint is set here as well because
                            // it must also come before start().
                            if (-1 != videoMuxTrackIndex)
                            {
                                throw new TranscodeException("VideoEncoder, format changed twice", Status.STATUS_ERROR_FORMAT_CHANGED_VIDEO_ENCODER);
                            }
                            MediaFormat outputFormat = videoEncoder.getOutputFormat();
                            try
                            {
                                videoMuxTrackIndex = muxer.addTrack(outputFormat);
                                muxer.setOrientationHint(rotation);
                            } catch (Exception e)
                            {
                                throw new TranscodeException("Muxer, failed to add video track!", Status.STATUS_ERROR_CONFIGURING_MUXER, e);
                            }
                            logDebug("Muxer, Video track %d, format %s", videoMuxTrackIndex, outputFormat.toString());
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            if (videoEncodedQueue.hasRoom())
                            {
                                long presentationTimeUs = videoEncoderOutputInfo.presentationTimeUs;
                                boolean eos = hasFlag(videoEncoderOutputInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                // Output older than the last kept buffer is released without
                                // muxing: after 100,000 µs, a buffer at 66,666 µs is dropped.
                                // Since the last time starts at 0, a first buffer at time 0 is
                                // kept. The EOS flag is honoured even for a dropped buffer.
                                if (presentationTimeUs - lastVideoEncodedTimeUs >= 0L)
                                {
                                    videoEncodedQueue.put(new Frames.VideoFrame(outputIndex, videoEncoderOutputInfo));
                                    lastVideoEncodedTimeUs = presentationTimeUs;
                                }
                                else
                                {
                                    videoEncoder.releaseOutputBuffer(outputIndex, false);
                                }
                                if (eos)
                                {
                                    logDebug("VideoEncoder, EOS");
                                    videoEncoderEos = true;
                                    videoEncodedQueue.setEnded();
                                }
                            }
                            break;
                    }
                }

                // Audio encoder.
                if (!audioEncoderEos)
                {
                    // Decoded audio is copied into encoder input buffers while both are available.
                    // The decoder buffer's position and limit are narrowed to the frame's offset
                    // and offset + size so that put() copies exactly its data; offset 0 and size
                    // 4096 copy 4096 bytes. The decoder's flags, EOS included, are passed through
                    // to the encoder.
                    while (audioDecodedQueue.hasItems())
                    {
                        int inputIndex = audioEncoder.dequeueInputBuffer(1000L);
                        if (inputIndex < 0)
                        {
                            break;
                        }
                        Frames.AudioFrame frame = (Frames.AudioFrame) audioDecodedQueue.take();
                        if (frame.index >= 0)
                        {
                            ((Buffer) audioEncoderInputBuffers[inputIndex]).clear();
                            ((Buffer) audioDecoderOutputBuffers[frame.index]).position(frame.offset);
                            ((Buffer) audioDecoderOutputBuffers[frame.index]).limit(frame.offset + frame.size);
                            audioEncoderInputBuffers[inputIndex].put(audioDecoderOutputBuffers[frame.index]);
                            audioEncoder.queueInputBuffer(inputIndex, 0, frame.size, frame.timeUs, frame.flags);
                            audioDecoder.releaseOutputBuffer(frame.index, true);
                        }
                    }
                    int outputIndex = audioEncoder.dequeueOutputBuffer(audioEncoderOutputInfo, 1000L);
                    switch (outputIndex)
                    {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                            audioEncodedQueue.setCapacity(audioEncoderOutputBuffers.length);
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        {
                            logDebug("AudioEncoder, New output format %s", audioEncoder.getOutputFormat().toString());
                            // As with video, the audio track has to be added before the muxer
                            // starts; no orientation hint is set for audio.
                            if (-1 != audioMuxTrackIndex)
                            {
                                throw new TranscodeException("AudioEncoder, format changed twice", Status.STATUS_ERROR_FORMAT_CHANGED_AUDIO_ENCODER);
                            }
                            MediaFormat outputFormat = audioEncoder.getOutputFormat();
                            try
                            {
                                audioMuxTrackIndex = muxer.addTrack(outputFormat);
                            } catch (Exception e)
                            {
                                throw new TranscodeException("Muxer, failed to add audio track!", Status.STATUS_ERROR_CONFIGURING_MUXER, e);
                            }
                            logDebug("Muxer, Audio track %d, format %s", audioMuxTrackIndex, outputFormat.toString());
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            if (audioEncodedQueue.hasRoom())
                            {
                                long presentationTimeUs = audioEncoderOutputInfo.presentationTimeUs;
                                boolean eos = hasFlag(audioEncoderOutputInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                // Same backward-timestamp rule as the video encoder, kept with a
                                // separate last time for audio.
                                if (presentationTimeUs - lastAudioEncodedTimeUs >= 0L)
                                {
                                    audioEncodedQueue.put(new Frames.AudioFrame(outputIndex, audioEncoderOutputInfo));
                                    lastAudioEncodedTimeUs = presentationTimeUs;
                                }
                                else
                                {
                                    audioEncoder.releaseOutputBuffer(outputIndex, false);
                                }
                                if (eos)
                                {
                                    logDebug("AudioEncoder, EOS");
                                    audioEncoderEos = true;
                                    audioEncodedQueue.setEnded();
                                }
                            }
                            break;
                    }
                }

                // Muxer.
                if (!muxerEos)
                {
                    // Start once every track present in the input has been added to the muxer.
                    if (!muxerStarted && (-1 == audioTrackIndex || -1 != audioMuxTrackIndex) && (-1 == videoTrackIndex || -1 != videoMuxTrackIndex))
                    {
                        // An input track that is absent counts as ready, so with audio only the
                        // muxer starts as soon as the audio track is added.
                        muxer.start();
                        muxerStarted = true;
                    }
                    if (muxerStarted)
                    {
                        // Each pass writes at most one audio buffer and then one video buffer,
                        // interleaving the two tracks; written records whether this pass wrote
                        // anything and gates the progress report.
                        boolean written;
                        Frames.Frame audioFrame;
                        if (audioEncodedQueue != null && audioEncodedQueue.hasItems() && (audioFrame = (Frames.Frame) audioEncodedQueue.take()) != null)
                        {
                            ByteBuffer buffer = audioEncoderOutputBuffers[audioFrame.index];
                            if (buffer == null)
                            {
                                written = false;
                            }
                            else
                            {
                                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                bufferInfo.set(audioFrame.offset, audioFrame.size, audioFrame.presentationTimeUs, audioFrame.flags);
                                if (hasFlag(bufferInfo.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG))
                                {
                                    // Codec config data is not written as a sample.
                                    bufferInfo.size = 0;
                                }
                                // Position and limit select the encoded bytes inside the encoder's
                                // buffer before writing; the buffer is released back to the
                                // encoder afterwards whether or not anything was written.
                                if (bufferInfo.size != 0)
                                {
                                    ((Buffer) buffer).position(bufferInfo.offset);
                                    ((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
                                    muxer.writeSampleData(audioMuxTrackIndex, buffer, bufferInfo);
                                    // Progress follows the presentation time of the last buffer
                                    // written for the track and feeds getProgress().
                                    audioProgressUs = bufferInfo.presentationTimeUs;
                                    written = true;
                                }
                                else
                                {
                                    written = false;
                                }
                            }
                            audioEncoder.releaseOutputBuffer(audioFrame.index, false);
                        }
                        else
                        {
                            written = false;
                        }

                        if (videoEncodedQueue != null && videoEncodedQueue.hasItems())
                        {
                            Frames.Frame videoFrame = (Frames.Frame) videoEncodedQueue.take();
                            if (videoFrame != null)
                            {
                                // Mirrors the audio path, except that the pass counts as written
                                // even when the buffer held only codec config data.
                                ByteBuffer buffer = videoEncoderOutputBuffers[videoFrame.index];
                                if (buffer != null)
                                {
                                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                    bufferInfo.set(videoFrame.offset, videoFrame.size, videoFrame.presentationTimeUs, videoFrame.flags);
                                    if (hasFlag(bufferInfo.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG))
                                    {
                                        bufferInfo.size = 0;
                                    }
                                    if (bufferInfo.size != 0)
                                    {
                                        ((Buffer) buffer).position(bufferInfo.offset);
                                        ((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
                                        muxer.writeSampleData(videoMuxTrackIndex, buffer, bufferInfo);
                                        videoProgressUs = bufferInfo.presentationTimeUs;
                                    }
                                    written = true;
                                }
                                videoEncoder.releaseOutputBuffer(videoFrame.index, false);
                            }
                        }

                        // Progress is computed only after a write, truncated to a whole percent
                        // and reported only when it rises: 0.237 becomes 23, and a later 0.239 is
                        // not reported again. Free space in the output directory is checked only
                        // at those points, ending the run with STATUS_ERROR_STORAGE_FULL when none
                        // is left.
                        if (written && listener != null)
                        {
                            int percent = (int) (getProgress() * 100.0);
                            if (lastProgressPercent < percent)
                            {
                                lastProgressPercent = percent;
                                listener.onProgress(lastProgressPercent);
                                if (outputDir != null && outputDir.getUsableSpace() <= 0L)
                                {
                                    throw new TranscodeException("Device ran out of storage space.", Status.STATUS_ERROR_STORAGE_FULL);
                                }
                            }
                        }
                    }
                    // The muxer stage ends once both encoders have reached EOS and every encoded
                    // buffer has been taken; a missing track counts as finished because its EOS
                    // flag started true and its queue is null.
                    if (videoEncoderEos && (videoEncodedQueue == null || videoEncodedQueue.isEmpty()) && audioEncoderEos && (audioEncodedQueue == null || audioEncodedQueue.isEmpty()))
                    {
                        logDebug("Muxer EOS");
                        muxerEos = true;
                    }
                }

                // Progress is set to the full durations so that a final getProgress() reads 1 for
                // each present track.
                if (muxerEos && audioEncoderEos && videoEncoderEos)
                {
                    logDebug("Overall EOS");
                    videoProgressUs = videoDurationUs;
                    audioProgressUs = audioDurationUs;
                    status = Status.STATUS_SUCCESS;
                    statusMessage = "Transcoded successfully.";
                    break;
                }
            }
        } catch (Exception e)
        {
            // The exception type picks the status. TranscodeException carries its own status;
            // otherwise the order of checks matters, because LicenseException must be
            // tested before the general RuntimeException case.
            e.printStackTrace();
            if (e instanceof TranscodeException)
            {
                status = ((TranscodeException) e).getStatus();
            }
            else if (e instanceof LicenseException)
            {
                status = Status.STATUS_ERROR_INSUFFICIENT_LICENSE;
            }
            else if (e instanceof RuntimeException)
            {
                status = Status.STATUS_ERROR_RUNTIME_EXCEPTION;
            }
            else
            {
                status = Status.STATUS_ERROR_UNKNOWN;
            }
            // The message and zeroed progress describe the failure; a later release failure in the
            // finally block can still replace both status and message.
            statusMessage = e.getMessage();
            videoProgressUs = 0;
            audioProgressUs = 0;
        } finally
        {
            // Elapsed time is measured on success and failure alike; only a success gets it
            // appended to the message, for example "Transcoded successfully. Spent 5234 ms."
            elapsedMillis = System.currentTimeMillis() - startTime;
            if (Status.STATUS_SUCCESS == status)
            {
                statusMessage = statusMessage + " Spent " + elapsedMillis + " ms.";
                logDebug(statusMessage);
            }

            // Surfaces and the converter are released first, before the extractor, codecs and
            // muxer.
            if (inputSurface != null)
            {
                inputSurface.release();
            }
            if (outputSurface != null)
            {
                outputSurface.release();
            }
            if (bufferRenderer != null)
            {
                bufferRenderer.release();
            }

            // Every component is released in its own try block, so one failure does not keep the
            // others from being released. Each failure overwrites status and statusMessage, so the
            // last failing component is the one reported, even after a success.
            if (extractor != null)
            {
                try
                {
                    extractor.release();
                } catch (Exception e)
                {
                    logError("Extractor, failed to stop/release Extractor");
                    status = Status.STATUS_ERROR_RELEASING_EXTRACTOR;
                    statusMessage = "Extractor, failed to stop/release Extractor";
                }
                extractor = null;
            }

            if (videoDecoder != null)
            {
                try
                {
                    // stop() is called only on codecs that were started; a codec that was only
                    // configured, as after a failure during setup, is just released.
                    if (videoDecoderStarted)
                    {
                        videoDecoder.stop();
                    }
                    videoDecoder.release();
                } catch (Exception e)
                {
                    logError("VideoDecoder, failed to stop/release VideoDecoder");
                    status = Status.STATUS_ERROR_RELEASING_VIDEO_DECODER;
                    statusMessage = "VideoDecoder, failed to stop/release VideoDecoder";
                }
                videoDecoder = null;
            }

            if (audioDecoder != null)
            {
                try
                {
                    if (audioDecoderStarted)
                    {
                        audioDecoder.stop();
                    }
                    audioDecoder.release();
                } catch (Exception e)
                {
                    logError("AudioDecoder, failed to stop/release AudioDecoder");
                    status = Status.STATUS_ERROR_RELEASING_AUDIO_DECODER;
                    statusMessage = "AudioDecoder, failed to stop/release AudioDecoder";
                }
                audioDecoder = null;
            }

            if (videoEncoder != null)
            {
                try
                {
                    if (videoEncoderStarted)
                    {
                        videoEncoder.stop();
                    }
                    videoEncoder.release();
                } catch (Exception e)
                {
                    logError("VideoEncoder, failed to stop/release VideoEnocder");
                    status = Status.STATUS_ERROR_RELEASING_VIDEO_ENCODER;
                    statusMessage = "VideoEncoder, failed to stop/release VideoEnocder";
                }
                videoEncoder = null;
            }

            if (audioEncoder != null)
            {
                try
                {
                    if (audioEncoderStarted)
                    {
                        audioEncoder.stop();
                    }
                    audioEncoder.release();
                } catch (Exception e)
                {
                    logError("AudioEncoder, failed to stop/release AudioEnocder");
                    status = Status.STATUS_ERROR_RELEASING_AUDIO_ENCODER;
                    statusMessage = "AudioEncoder, failed to stop/release AudioEnocder";
                }
                audioEncoder = null;
            }

            if (muxer != null)
            {
                try
                {
                    // MediaMuxer.stop() finishes the output file and throws if the muxer was never
                    // started, so it is called only when the muxer was started.
                    if (muxerStarted)
                    {
                        muxer.stop();
                    }
                    muxer.release();
                } catch (Exception e)
                {
                    logError("Muxer, failed to stop/release muxer");
                    status = Status.STATUS_ERROR_RELEASING_MUXER;
                    statusMessage = "Muxer, failed to stop/release muxer";
                }
                muxer = null;
            }

            // finished becomes true, and onFinished runs on this worker thread, after every release
            // attempt (the muxer has written the file), on both success and error paths.
            finished = true;
            if (listener != null)
            {
                listener.onFinished(this);
            }
            // Undoes setDebugMode(true) after onFinished has run; debugMode itself stays true for
            // any later run.
            if (debugMode)
            {
                Log2.setHandler(null);
                Log2.setEnabled(false);
            }
        }
    }


    // Resets the per-run state; configuration fields are kept.
    private void resetState()
    {
        // Durations and progress return to -1 so that a track absent from the next input is
        // ignored by getProgress(); frameRate, sampleRate, channelCount and decodeToSurface are
        // not reset.
        audioDurationUs = -1;
        videoDurationUs = -1;
        audioProgressUs = -1;
        videoProgressUs = -1;

        finished = false;

        lastProgressPercent = -1;
        status = Status.STATUS_PENDING;
        statusMessage = "Transcoding...";
        elapsedMillis = -1;
    }


    // video size -> video bitrate
    private static int estimateVideoBitrate(final int pWidth, final int pHeight)
    {
        // Each dimension is compared separately: 640×480 exceeds 360 in height, so it falls into
        // the 1280×720 tier and gets 5000000, while 1920×1080 gets 12000000.
        if (pWidth <= 640 && pHeight <= 360)
            return 1500000;
        else if (pWidth <= 1280 && pHeight <= 720)
            return 5000000;
        else
            return 12000000;
    }


    // audio sample rate -> audio bitrate
    private static int estimateAudioBitrate(final int pSampleRate)
    {
        // 22,050 Hz and below get 64000 bit/s; 44,100 Hz or 48,000 Hz get 128000.
        if (pSampleRate <= 22050)
            return 64000;
        else
            return 128000;
    }


    private static boolean hasFlag(final int pFlags, final int pFlag)
    {
        // All bits of pFlag must be set: flags 5 with pFlag 4 gives true and with pFlag 2 gives
        // false. A pFlag of 0 always gives true.
        return ((pFlags & pFlag) == pFlag);
    }


    private static void copyBuffer(final ByteBuffer pDst, final ByteBuffer pSrc)
    {
        ((Buffer) pSrc).rewind();
        // Rewinding the source copies it from position 0 to its limit into the destination,
        // starting at the destination's current position; put throws BufferOverflowException if
        // the destination has less room. The source is rewound again so it can be read later, and
        // flip leaves the destination with position 0 and its limit at the end of the written
        // bytes.
        pDst.put(pSrc);
        ((Buffer) pSrc).rewind();
        ((Buffer) pDst).flip();
    }


    private static void logCodecs(final String pMime)
    {
        // For each decoder whose supported types include pMime, compared case-insensitively, logs
        // its name and all of its types; encoders are skipped. Used only while the video track is
        // being set up.
        logDebug("Codecs that support %s %s:", pMime, "decoding");
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; ++i)
        {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            if (!codec.isEncoder())
            {
                String[] types = codec.getSupportedTypes();
                for (int j = 0; j < types.length; ++j)
                {
                    if (types[j].equalsIgnoreCase(pMime))
                    {
                        logDebug("  Codec %s, supported %d types:", codec.getName(), types.length);
                        for (int t = 0; t < types.length; ++t)
                        {
                            logDebug("    Type %s : %s", t, types[t]);
                        }
                    }
                }
            }
        }
    }


    /**
     * As an inner class it calls logError directly: each constructor logs its message when the
     * exception is created, before any catch block sees it.
     */
    private final class TranscodeException extends RuntimeException
    {
        private Status status;


        public TranscodeException(final String pMessage, final Status pStatus)
        {
            super(pMessage);
            logError("%s", pMessage);
            status = pStatus;
        }


        public TranscodeException(final String pMessage, final Status pStatus, final Exception pExtra)
        {
            // The cause's message is appended in braces, as in "VideoEncoder, failed to configure!
            // {reason}"; a null cause message appears as {null}.
            super(pMessage + " {" + pExtra.getMessage() + "}");
            logError("%s", pMessage);
            logError("Extra information: %s", pExtra.getMessage());
            status = pStatus;
        }


        public final Status getStatus()
        {
            return status;
        }
    }
}
