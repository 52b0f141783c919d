/*
 * Decodes the video and audio tracks of one clip on its own thread, turning compressed samples
 * into decoded frames clipped to a time range per stream. The caller sets the configuration
 * fields, the input path or descriptor and the time ranges, then starts the thread. run() opens an
 * extractor, picks tracks, clamps the ranges to each track's duration, creates and starts
 * decoders, then loops: it feeds one extractor sample per pass, drains decoder output into
 * videoBuffer and audioBuffer, and updates progress. The outcome lands in status and
 * statusMessage, and every extractor and decoder is released in the finally block whatever the
 * result.
 */
package com.torletro.transcode;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;

import com.torletro.media.ClipDecoder;
import com.torletro.media.ClipExtractor;
import com.torletro.media.LicenseException;
import com.torletro.media.MediaSource;
import com.torletro.util.Log2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A Thread whose fields are set before start() and read back after run() ends; run() is the only
 * decoding entry point.
 */
public class MediaDecodeThread extends Thread {
	static final String logTag = MediaDecodeThread.class.getSimpleName();
	/**
	 * Every message goes to Log2.error, formatted with Locale.US so numbers print the same on
	 * every device locale.
	 */
	protected  static void log(String format, Object... args) {
		Log2.error(logTag, String.format(Locale.US, format, args));
	}

	//////////////////////////////////////
	//
	// Error Codes
	//
	//////////////////////////////////////
	public static final class DecodeStatus {
        /**
         * Integer codes stored in status; SUCCESS, IDLE and DECODING describe progress, and each
         * higher code names the step that failed.
         */
        public static final int SUCCESS						= 1;
		public static final int IDLE						= 2;
		public static final int DECODING					= 3;
		public static final int UNSUPPORTED_SDK				= 4;
		public static final int NO_CLIP						= 5;
		public static final int INVALID_RANGE				= 6;
		public static final int NO_EXTRACTOR				= 7;
		public static final int EXTRACTOR_SOURCE_FAILED	= 8;
		public static final int EXTRACTOR_RELEASE_FAILED	= 9;
		public static final int NO_VIDEO_DECODER			= 10;
		public static final int VIDEO_CONFIG_FAILED		= 11;
		public static final int VIDEO_RELEASE_FAILED		= 12;
		public static final int NO_AUDIO_DECODER			= 13;
		public static final int AUDIO_CONFIG_FAILED		= 14;
		public static final int AUDIO_RELEASE_FAILED		= 15;
		public static final int MEDIA_ERROR				= 16;
		public static final int RUNTIME_ERROR				= 17;
		public static final int OUT_OF_MEMORY				= 18;
		public static final int UNKNOWN_ERROR				= 19;

		/**
		 * Lists the codes in numeric order, 1 through 19.
		 */
		private static final int[] VALUES = new int[]{
			SUCCESS,
			IDLE,
			DECODING,
			UNSUPPORTED_SDK,
			NO_CLIP,
			INVALID_RANGE,
			NO_EXTRACTOR,
			EXTRACTOR_SOURCE_FAILED,
			EXTRACTOR_RELEASE_FAILED,
			NO_VIDEO_DECODER,
			VIDEO_CONFIG_FAILED,
			VIDEO_RELEASE_FAILED,
			NO_AUDIO_DECODER,
			AUDIO_CONFIG_FAILED,
			AUDIO_RELEASE_FAILED,
			MEDIA_ERROR,
			RUNTIME_ERROR,
			OUT_OF_MEMORY,
			UNKNOWN_ERROR,
		};
		/**
		 * Returns a clone, so a caller that edits the array leaves VALUES unchanged.
		 */
		public static int[] getValues() {
            return VALUES.clone();
        }
    }

	/**
	 * Called on the decode thread: onFormatChanged when the video decoder reports a new output
	 * format, onAudioFormatChanged when the audio decoder does, with the capacity of its first
	 * output buffer.
	 */
	public interface DecodeListener {
		void onFormatChanged(MediaFormat format);
		void onAudioFormatChanged(MediaFormat format, int outputBufferSize);
	}

	/**
	 * Carries a DecodeStatus code out of run(); the catch block copies errorCode into status. The
	 * message is logged as soon as the exception is built.
	 */
	private final class DecodeException extends RuntimeException {
		int errorCode;

		public DecodeException(String msg, final int code) {
			super(msg);
			MediaDecodeThread.log("%s", msg);
			errorCode = code;
		}

		/**
		 * Appends the cause's message in braces to the message, so statusMessage shows both.
		 */
		public DecodeException(String msg, final int code, final Exception extra) {
			super(msg + " {" + extra.getMessage() + "}");
			MediaDecodeThread.log("%s", msg);
			MediaDecodeThread.log("Extra information: %s", extra.getMessage());
			errorCode = code;
		}
	}

	/**
	 * True when the end-of-stream bit is set, whatever other flag bits are present.
	 */
	private static boolean isEndOfStream(final int flags) {
		return (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
	}

	/**
	 * Rewinds src so all of it is copied from position 0, rewinds it again so the queued sample
	 * can be read once more, and flips dst so its position is 0 and its limit is the number of
	 * bytes copied.
	 */
	private static void copyBuffer(final ByteBuffer dst, final ByteBuffer src) {
		((Buffer) src).rewind();
		dst.put(src);
		((Buffer) src).rewind();
		((Buffer) dst).flip();
	}

	//////////////////////////////////////
	//
	// Configuration
	//
	//////////////////////////////////////

	boolean softwareFallback = false;

	/**
	 * When set, the video decoder is created by name instead of by MIME type.
	 */
	boolean useFfmpeg = false;

	boolean videoEnabled = true;

	boolean audioEnabled = true;

	/**
	 * Takes precedence over inputDescriptor when both are set, both for the extractor and for the
	 * metadata retriever.
	 */
	String inputPath = null;


	//////////////////////////////////////
	//
	// Resources to be released
	//
	//////////////////////////////////////
	private ClipExtractor extractor = null;
	/**
	 * -1 means not chosen; when both are -1 at start, run() scans the tracks itself, and a track
	 * whose decoder is not created is reset to -1.
	 */
	int videoTrack = -1;
	int audioTrack = -1;
	private ClipDecoder videoDecoder = null;
	/**
	 * Set when the video decoder starts; when true, output frames whose time is earlier than the
	 * previous frame's are skipped in both streams.
	 */
	private boolean ignoreNegativeTimes = false;
	/**
	 * Receives each kept video frame between startFrame() and add(), and finish() when the video
	 * stream ends.
	 */
	DecodedFrameBuffer videoBuffer = new VideoFrameBuffer("VideoDecodedBuffer");
	private ClipDecoder audioDecoder = null;
	AudioFrameBuffer audioBuffer = new AudioFrameBuffer("AudioDecodedBuffer");


	//////////////////////////////////////
	//
	// Buffer control
	//
	//////////////////////////////////////
	private static int defaultLimit = 15;
	/**
	 * Video range in microseconds; endTimeUs -1 means until the end of the track, startTimeUs -1
	 * means from 0.
	 */
	long startTimeUs = 0;
	long endTimeUs = -1;
	/**
	 * Audio range, with the same -1 rules as the video range, clamped separately against the audio
	 * track's duration.
	 */
	long audioStartTimeUs = 0;
	long audioEndTimeUs = -1;
	/**
	 * Time of the latest decoded output per stream, -1 before the first; they drive progress.
	 */
	private long lastAudioTimeUs = -1;
	private long lastVideoTimeUs = -1;
	/**
	 * Used to give each video frame a duration; 30 fps stays when neither the track format nor the
	 * metadata provides a rate.
	 */
	private float frameRate = 30f;
	private int sampleRate = 48000;
	/**
	 * Only assigned here, so every audio duration is computed for 2-byte samples; sampleRate and
	 * channelCount are replaced when the audio output format changes.
	 */
	private int sampleSizeBits = 16;
	private int channelCount = 2;


	//////////////////////////////////////
	//
	// Decoder status
	//
	//////////////////////////////////////
	AssetFileDescriptor inputDescriptor = null;
	/**
	 * Set in the finally block of run(), after the decode loop has ended by success, failure or
	 * interrupt.
	 */
	boolean finished = false;
	/**
	 * Only rises during a run; see the progress step in run().
	 */
	private int progressPercent = -1;
	/**
	 * Holds a DecodeStatus code; SUCCESS is set only when both outputs have finished.
	 */
	int status = DecodeStatus.IDLE;
	String statusMessage = "Pending.";
	private long decodeTimeMs = -1;

	//////////////////////////////////////
	//
	// Message handling
	//
	//////////////////////////////////////
	boolean useCallbackHandler = false;
	/**
	 * When useCallbackHandler is set, run() ends by clearing the Log2 handler and disabling Log2.
	 */
	Handler handler = null;

	//////////////////////////////////////
	//
	//  Description: Public constructor.
	//
	//////////////////////////////////////
	public MediaDecodeThread() {
		Log2.init();
	}

	/**
	 * May stay null; every callback checks it first.
	 */
	DecodeListener listener = null;

	//////////////////////////////////////
	//
	//  Description: Thread main loop.
	//
	//////////////////////////////////////
	@Override
	public void run() {
		// Returns before any state is reset and before any resource is created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			status = DecodeStatus.UNSUPPORTED_SDK;
			statusMessage = "Unsupported SDK version " + Build.VERSION.SDK_INT;
			return;
		}

		// Resets per-run state so progress and status begin fresh.
		lastAudioTimeUs = -1;
		lastVideoTimeUs = -1;

		finished = false;
		progressPercent = -1;
		status = DecodeStatus.IDLE;
		statusMessage = "Decoding...";
		decodeTimeMs = -1;

		// Decoder buffer arrays; the output arrays are fetched again whenever a decoder reports
		// INFO_OUTPUT_BUFFERS_CHANGED.
		ByteBuffer[] videoDecoderInputBuffers = null;
		ByteBuffer[] videoDecoderOutputBuffers = null;
		ByteBuffer[] audioDecoderInputBuffers = null;
		ByteBuffer[] audioDecoderOutputBuffers = null;

		// Hold samples read while the decoder has no free input buffer, so the extractor can keep
		// advancing; samples are drained in order before any new sample goes straight to the
		// decoder.
		FrameQueue<Frames.Sample> videoInputQueue = null;
		FrameQueue<Frames.Sample> audioInputQueue = null;

		boolean videoDecoderStarted = false;
		// Starts true so a stream without a decoder counts as finished from the start; set false
		// only when that stream's decoder starts.
		boolean videoOutputFinished = true;
		MediaCodec.BufferInfo videoInfo = null;
		int outChunk = 0;
		boolean videoInputEos = false;

		boolean audioDecoderStarted = false;
		boolean audioOutputFinished = true;
		MediaCodec.BufferInfo audioInfo = null;

		// decodeFinished stops reading from the extractor once both streams have had their end of
		// input handled.
		boolean decodeFinished = false;
		boolean videoInputDone = false;
		boolean audioInputDone = false;
		int videoInputRetry = 0;
		int audioInputRetry = 0;
		int videoOutputRetry = 0;
		// Time of the previous output frame per stream, for spotting times that go backwards.
		long lastVideoPts = 0;
		long lastAudioPts = 0;

		status = DecodeStatus.DECODING;
		long startTime = System.currentTimeMillis();

		// Any Throwable in this block is mapped to a status code in the catch below.
		try {
			// Create sample extractor ...
			if (null == inputPath && null == inputDescriptor) {
				throw new DecodeException("Input files are not set!", DecodeStatus.NO_CLIP);
			}

			// A descriptor source carries the descriptor's start offset and length, so only that
			// slice of the file is read.
			try {
				MediaSource clipDataSource = null;
				if (inputPath != null) {
					clipDataSource = new MediaSource.Builder(inputPath).build();
				} else if (inputDescriptor != null) {
					MediaSource.Builder builder = new MediaSource.Builder(inputDescriptor.getFileDescriptor());
					builder.offset = inputDescriptor.getStartOffset();
					builder.length = inputDescriptor.getLength();
					clipDataSource = builder.build();
				}
				extractor = ClipExtractor.create(clipDataSource);
			} catch (final Exception e) {
				// A failure here is wrapped with the input that was tried.
				if (inputPath != null) {
					throw new DecodeException("Extractor, failed to set data source! (input file: " + inputPath + ")",
											  DecodeStatus.EXTRACTOR_SOURCE_FAILED, e);
				} else if (inputDescriptor != null) {
					throw new DecodeException("Extractor, failed to set data source! (input mAssetFileDescriptor: " + inputDescriptor + ")",
											  DecodeStatus.EXTRACTOR_SOURCE_FAILED, e);
				}
			}
			// Reached when ClipExtractor.create returned null without throwing.
			if (extractor == null) {
				throw new DecodeException("Cannnot create extractor!", DecodeStatus.NO_EXTRACTOR);
			}

			// Get audio and video track info
			if (-1 == audioTrack && -1 == videoTrack) {
				// Scans all tracks in index order, so with several video or audio tracks the
				// highest-numbered one of each kind is kept.
				for (int i = 0; i < extractor.getTrackCount(); i++) {
					MediaFormat format = extractor.getTrackFormat(i);
					String mime = format.getString(MediaFormat.KEY_MIME);
					if (mime.startsWith("video/")) {
						videoTrack = i;
					}
					else if (mime.startsWith("audio/")) {
						audioTrack = i;
					}
				}
			}

			// A preset track index is used only if its MIME type really is video; otherwise video
			// is skipped without error.
			if (videoEnabled && -1 != videoTrack) {
				MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
				String videoMime = videoFormat.getString(MediaFormat.KEY_MIME);
				if (videoMime.startsWith("video/")) {
					extractor.selectTrack(videoTrack);
					long durationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);

					// Clamps the range to the track: with a 10,000,000 us track and endTimeUs
					// 12,000,000 the end becomes 10,000,000; a start beyond the duration becomes
					// the duration, leaving an empty range.
					if (-1 == endTimeUs || endTimeUs > durationUs) {
						endTimeUs = durationUs;
					}
					if (-1 == startTimeUs) {
						startTimeUs = 0;
					}
					else if (startTimeUs > durationUs) {
						startTimeUs = durationUs;
					}

					// set rotation-degrees to zero
					if (videoFormat.containsKey("rotation-degrees")) {
						// The format handed to configure carries a rotation of 0.
						videoFormat.setInteger("rotation-degrees", 0);
					}

					// MediaFormat throws if the rate is stored as an integer and read as a float,
					// so the integer read is the fallback.
					if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
						try {
							frameRate = videoFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
						} catch (Exception e) {
							frameRate = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
						}
					}
					else {
						// No frame rate in the track format, ask the metadata retriever.
						MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
						// The retriever is released in finally even when reading the rate throws;
						// the rate text is parsed as a float.
						try {
						if (inputPath != null)
							mediaMetadataRetriever.setDataSource(inputPath);
						else if (inputDescriptor != null)
							mediaMetadataRetriever.setDataSource(inputDescriptor.getFileDescriptor(),
									inputDescriptor.getStartOffset(), inputDescriptor.getLength());
						String sRate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
						if (null != sRate) {
							frameRate = Float.parseFloat(sRate);
						}
						} finally {
							mediaMetadataRetriever.release();
						}
					}

					// An empty video range creates no video decoder, and run() continues with
					// audio only.
					if (startTimeUs < endTimeUs) {
						// Create video decoder
						if (!useFfmpeg) {
							videoDecoder = ClipDecoder.create(videoMime, false);
						}
						else {
							videoDecoder = ClipDecoder.createByName("CL.FFmpeg.video");
						}
						// With softwareFallback off, a configure failure ends the run; with it on,
						// the decoder is dropped and a second one is created below.
						if (videoDecoder != null) {
							try {
								videoDecoder.configure(videoFormat, null, 0);
							}
							catch (Exception ex) {
								if (!softwareFallback) {
									throw new DecodeException("VideoDecoder, failed to configure!",
																	DecodeStatus.VIDEO_CONFIG_FAILED, ex);
								}
								else {
									videoDecoder = null;
								}
							}
						}
						// The second decoder is created with true as its second argument; a
						// configure failure here always ends the run.
						if (null == videoDecoder && softwareFallback) {
							videoDecoder = ClipDecoder.create(videoMime, true);
							try {
								videoDecoder.configure(videoFormat, null, 0);
							}
							catch (Exception ex) {
								throw new DecodeException("VideoDecoder (extra), failed to configure!",
																DecodeStatus.VIDEO_CONFIG_FAILED,	ex);
							}
						}
						// Reached when creation returned null and softwareFallback is off.
						if (null == videoDecoder) {
							throw new DecodeException("Cannot create videoDecoder!", DecodeStatus.NO_VIDEO_DECODER);
						}
					}
				}
			}

			// Mirrors the video setup but has no fallback: a missing decoder or a failed configure
			// always ends the run.
			if (audioEnabled && -1 != audioTrack) {
				MediaFormat audioFormat = extractor.getTrackFormat(audioTrack);
				String audioMime = audioFormat.getString(MediaFormat.KEY_MIME);
				if (audioMime.startsWith("audio/")) {
					extractor.selectTrack(audioTrack);
					long durationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);

					// Clamped the same way as the video range, against the audio track's own
					// duration.
					if (-1 == audioEndTimeUs || audioEndTimeUs > durationUs) {
						audioEndTimeUs = durationUs;
					}
					if (-1 == audioStartTimeUs) {
						audioStartTimeUs = 0;
					}
					else if (audioStartTimeUs > durationUs) {
						audioStartTimeUs = durationUs;
					}

					if (audioStartTimeUs < audioEndTimeUs) {
						// Create Audio decoder
						audioDecoder = ClipDecoder.create(audioMime, true);
						// Only reached when the audio range is not empty.
						if (audioDecoder == null) {
							throw new DecodeException("Cannot create audioDecoder!", DecodeStatus.NO_AUDIO_DECODER);
						}
						try {
							// Sets the decoder's priority field to 45 before configuring.
							audioDecoder.priority = 45;
							audioDecoder.configure(audioFormat, null, 0);
						} catch (Exception ex) {
							throw new DecodeException("AudioDecoder, failed to configure!",
														  DecodeStatus.AUDIO_CONFIG_FAILED, ex);
						}
					}
				}
			}

			// Fails only when both ranges are empty; one valid stream is enough to continue.
			if (startTimeUs >= endTimeUs && audioStartTimeUs >= audioEndTimeUs) {
				throw new DecodeException("Invalid audio/video range", DecodeStatus.INVALID_RANGE);
			}

			// Catches the case where neither stream had a track of the right kind or was enabled.
			if (videoDecoder == null && audioDecoder == null) {
				throw new DecodeException("Not a valid video clip", DecodeStatus.NO_CLIP);
			}

			// Determine seeking time, initialize extractor...
			long seekTimeUs = 0;
			// Seeks to the earlier of the two start times; if the video range starts at 5,000,000
			// and the audio range at 2,000,000, the seek goes to 2,000,000.
			if (startTimeUs < audioStartTimeUs)
				seekTimeUs = startTimeUs;
			else
				seekTimeUs = audioStartTimeUs;

			// SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before the target, so frames
			// before the start are decoded and then filtered on output.
			if (seekTimeUs > 0) {
				extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}

			// Start decoders, Setup buffers ...
			if (videoDecoder != null) {
				// Starting a decoder marks its output unfinished, so the loop runs until that
				// stream reaches its end.
				videoDecoder.start();
				videoDecoderStarted = true;
				videoOutputFinished = false;
				videoDecoderInputBuffers = videoDecoder.inputBuffers;
				videoDecoderOutputBuffers = videoDecoder.outputBuffers;
				videoInfo = new MediaCodec.BufferInfo();
				// True here because videoBuffer holds a VideoFrameBuffer.
				ignoreNegativeTimes = videoBuffer instanceof AudioFrameBuffer ? false : true;
				videoInputQueue = new FrameQueue<>("VideoSample");
			}
			else {
				// Clearing the track index means samples of that track fall to the final branch
				// and are skipped.
				videoTrack = -1;
			}

			// Same setup as for video; audioTrack is cleared when there is no audio decoder.
			if (audioDecoder != null) {
				audioDecoder.start();
				audioDecoderStarted = true;
				audioOutputFinished = false;
				audioDecoderInputBuffers = audioDecoder.inputBuffers;
				audioDecoderOutputBuffers = audioDecoder.outputBuffers;
				audioInfo = new MediaCodec.BufferInfo();
				audioInputQueue = new FrameQueue<>("AudioSample");
			}
			else {
				audioTrack = -1;
			}

			// Main decode loop ...
			while (!Thread.currentThread().isInterrupted()) {
				// Queue input ...
				if (!decodeFinished) {
					// Reads one sample per pass; trackIndex -1 means the extractor has no more
					// samples.
					int trackIndex = extractor.getSampleTrackIndex();
					long presentationTimeUs = extractor.getSampleTime();

					// End of input: each active stream gets an end-of-stream signal, either
					// straight to its decoder or as a queued marker sample.
					if (-1 == trackIndex) {
						// A stream with no decoder or with input already done is simply marked
						// done.
						if (videoDecoder != null && !videoInputDone) {
							int inputBufIndex = 0;
							// EOS goes straight to the decoder only when no queued samples would
							// be skipped by it.
							if (videoInputQueue.isEmpty() && (inputBufIndex = videoDecoder.dequeueInputBuffer(1000)) >= 0) {
								videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								videoInputDone = true;
								videoInputEos = true;
								videoOutputRetry = 0;
							} else if (videoInputQueue.hasRoom()) {
								// The marker has timeUs -1, which the drain loop turns into an EOS
								// input buffer; if the queue is full, nothing changes and this is
								// tried again next pass.
								Frames.Sample queueSample = new Frames.Sample(videoDecoderInputBuffers[0]);
								queueSample.size = 0;
								queueSample.timeUs = -1;
								videoInputQueue.put(queueSample);
								videoInputQueue.setEnded();
								videoInputDone = true;
							}
						} else {
							videoInputDone = true;
						}

						// Same end-of-input handling for audio.
						if (audioDecoder != null && !audioInputDone) {
							int inputBufIndex = 0;
							if (audioInputQueue.isEmpty() && (inputBufIndex = audioDecoder.dequeueInputBuffer(1000)) >= 0) { // us
								audioDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								audioInputDone = true;
							} else if (audioInputQueue.hasRoom()) {
								Frames.Sample queueSample = new Frames.Sample(audioDecoderInputBuffers[0]);
								queueSample.size = 0;
								queueSample.timeUs = -1;
								audioInputQueue.put(queueSample);
								audioInputQueue.setEnded();
								audioInputDone = true;
							}
						} else {
							audioInputDone = true;
						}
					} else if (trackIndex == videoTrack) {
						// A sample goes straight to the decoder only when the queue is empty, so
						// samples keep their order.
						int inputBufIndex = 0;
						// getSampleFlags() is called but its result is not used on this path.
						if (videoInputQueue.isEmpty() && (inputBufIndex = videoDecoder.dequeueInputBuffer(1000)) >= 0) {
							extractor.getSampleFlags();
							ByteBuffer dstBuf = videoDecoderInputBuffers[inputBufIndex];
							int sampleSize = extractor.readSampleData(dstBuf);
							if (sampleSize > 0) {
								videoDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
							}
							extractor.advance();
						} else {
							// The extractor only advances when the sample was stored, so a full
							// queue leaves the same sample to be read again next pass.
							if (videoInputQueue.hasRoom()) {
								Frames.Sample queueSample = new Frames.Sample(videoDecoderInputBuffers[0]);
								queueSample.size = extractor.readSampleData(queueSample.data);
								queueSample.timeUs = presentationTimeUs;
								queueSample.flags = extractor.getSampleFlags();
								videoInputQueue.put(queueSample);
								extractor.advance();
								videoInputRetry = 0;
							} else {
								// After more than five passes in a row with the queue full, each
								// further pass grows its capacity by 2.
								videoInputRetry++;
								if (videoInputRetry > 5) {
									videoInputQueue.setCapacity(videoInputQueue.getCapacity() + 2);
								}
							}
						}
					} else if (trackIndex == audioTrack) {
						int inputBufIndex = 0;
						if (audioInputQueue.isEmpty() && (inputBufIndex = audioDecoder.dequeueInputBuffer(1000)) >= 0) {
							extractor.getSampleFlags();
							ByteBuffer dstBuf = audioDecoderInputBuffers[inputBufIndex];
							int sampleSize = extractor.readSampleData(dstBuf);
							if (sampleSize > 0) {
								audioDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
							}
							extractor.advance();
						} else {
							if (audioInputQueue.hasRoom()) {
								Frames.Sample queueSample = new Frames.Sample(audioDecoderInputBuffers[0]);
								queueSample.size = extractor.readSampleData(queueSample.data);
								queueSample.timeUs = presentationTimeUs;
								queueSample.flags = extractor.getSampleFlags();
								audioInputQueue.put(queueSample);
								extractor.advance();
								audioInputRetry = 0;
							} else {
								audioInputRetry++;
								if (audioInputRetry > 5) {
									audioInputQueue.setCapacity(audioInputQueue.getCapacity() + 2);
								}
							}
						}
					} else {
						// Samples from tracks that are not being decoded are skipped.
						extractor.advance();
					}

					// From here on only the output side runs.
					if (videoInputDone && audioInputDone) {
						decodeFinished = true;
					}
				}

				// Queue output
				boolean stepping = false;
				// Each pass first drains queued input, then takes at most one output buffer per
				// stream.
				if (!videoOutputFinished || !audioOutputFinished) {
					if (!videoOutputFinished) {
						// Stops as soon as the decoder has no free input buffer within 1 ms; the
						// rest of the queue waits for a later pass.
						while (videoInputQueue.hasItems()) {
							int inputBufIndex = videoDecoder.dequeueInputBuffer(1000); // 1 ms
							if (inputBufIndex < 0)
								break;
							else {
								ByteBuffer dstBuf = videoDecoderInputBuffers[inputBufIndex];
								Frames.Sample queueSample = videoInputQueue.take();
								// A negative time is the end marker added when the extractor ran
								// out.
								if (queueSample.timeUs >= 0) {
									copyBuffer(dstBuf, queueSample.data);
									videoDecoder.queueInputBuffer(inputBufIndex, 0, queueSample.size, queueSample.timeUs, 0);
								} else {
									videoInputEos = true;
									videoOutputRetry = 0;
									videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								}
							}
						}

						// Negative values are status codes handled by the cases below; any other
						// value is an output buffer index.
						outChunk = videoDecoder.dequeueOutputBuffer(videoInfo, 1000); // wait 1 ms
						switch (outChunk) {
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								// After the end of input, more than 20 empty polls in a row, at
								// about 1 ms each, end the video stream even without an EOS
								// buffer; each decoded frame resets the count.
								if (videoInputEos) {
									videoOutputRetry++;
									if (videoOutputRetry > 20) {
										videoOutputFinished = true;
										videoBuffer.finish();
									}
								}
								break;
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								// Output indices refer to this array, so it must be fetched again
								// before the next frame is read.
								videoDecoderOutputBuffers = videoDecoder.outputBuffers;
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								// The listener receives the format before any frame in that
								// format.
								MediaFormat outputFormat = videoDecoder.getOutputFormat();
								if (listener != null)
									listener.onFormatChanged(outputFormat);
								break;
							default: {
								// A decoded frame after the end of input restarts the empty-poll
								// count.
								if (videoInputEos) {
									videoOutputRetry = 0;
								}
								videoBuffer.startFrame();
								long ptsUs = videoInfo.presentationTimeUs;
								long ptsDiffUs = ptsUs - lastVideoPts;
								boolean isEos = isEndOfStream(videoInfo.flags);
								int size = videoInfo.size;
								// With the default 30 fps this is 33,333 us, truncated from
								// 33,333.3.
								long duration_us = (long)(1000000f / frameRate);
								lastVideoTimeUs = ptsUs;
								// Keeps frames that overlap the range: with startTimeUs 1,000,000,
								// a frame at 980,000 lasting 33,333 ends at 1,013,333 and is kept.
								if (ptsUs + duration_us >= startTimeUs && ptsUs < endTimeUs && size > 0) {
									// Frames going back in time are dropped when negative times are ignored
									if (ptsDiffUs < 0 && ignoreNegativeTimes) {
									} else {
										videoBuffer.add(new Frames.DecodedFrame(videoDecoderOutputBuffers[outChunk], videoInfo.offset, videoInfo.size, ptsUs, videoInfo.flags, duration_us));
									}
								} else {
									// The first frame past the end finishes the stream even
									// without the EOS flag.
									if (ptsUs > endTimeUs)
										isEos = true;
								}
								if (isEos) {
									videoOutputFinished = true;
									videoBuffer.finish();
								}
								// Updated for every output frame, kept or not, and the buffer is
								// released without rendering after the frame is handed on.
								lastVideoPts = ptsUs;
								videoDecoder.releaseOutputBuffer(outChunk, false);
								stepping = true;
							}
							break;
						}
					} // !videoOutputFinished

					if (!audioOutputFinished) {
						while (audioInputQueue.hasItems()) {
							int inputBufIndex = audioDecoder.dequeueInputBuffer(1000); // us
							if (inputBufIndex < 0)
								break;
							else {
								ByteBuffer dstBuf = audioDecoderInputBuffers[inputBufIndex];
								Frames.Sample queueSample = audioInputQueue.take();
								if (queueSample.timeUs >= 0) {
									copyBuffer(dstBuf, queueSample.data);
									audioDecoder.queueInputBuffer(inputBufIndex, 0, queueSample.size, queueSample.timeUs, 0);
								} else {
									audioDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								}
							}
						}

						// Audio output has no empty-poll count; it ends only on the EOS flag or a
						// frame past audioEndTimeUs.
						outChunk = audioDecoder.dequeueOutputBuffer(audioInfo, 1000); // wait 1 ms
						switch (outChunk) {
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								break;
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								audioDecoderOutputBuffers = audioDecoder.outputBuffers;
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								MediaFormat outputFormat = audioDecoder.getOutputFormat();
								// These values replace the defaults used in the duration
								// calculation below.
								sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
								channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
								// Output buffer 0 stands in for the size of every output buffer.
								int outputBufferSize = audioDecoderOutputBuffers[0] != null ? audioDecoderOutputBuffers[0].capacity() : 0;
								if (listener != null)
									listener.onAudioFormatChanged(outputFormat, outputBufferSize);
								break;
							default: {
								audioBuffer.startFrame();
								long ptsUs = audioInfo.presentationTimeUs;
								long ptsDiffUs = ptsUs - lastAudioPts;
								boolean isEos = isEndOfStream(audioInfo.flags);
								int size = audioInfo.size;
								// Bytes per sample round up from bits, so 16 bits give 2; 4,096
								// bytes in stereo at 48,000 Hz give 1,024 frames and 1,024 ×
								// 1,000,000 / 48,000 = 21,333 us.
								long duration_us = size / ((sampleSizeBits + 7) / 8) / channelCount * 1000000L / sampleRate;
								lastAudioTimeUs = ptsUs;

								// Uses the same overlap rule as video, against the audio range.
								if (ptsUs + duration_us >= audioStartTimeUs && ptsUs < audioEndTimeUs && size > 0) {
									// Samples going back in time are dropped when negative times are ignored
									if (ptsDiffUs < 0 && ignoreNegativeTimes) {
									} else {
										audioBuffer.add(new Frames.DecodedFrame(audioDecoderOutputBuffers[outChunk],
																						audioInfo.offset,
																						audioInfo.size,
																						ptsUs,
																						audioInfo.flags,
																						duration_us));
									}
								} else {
									if (ptsUs > audioEndTimeUs)
										isEos = true;
								}
								// Finishing tells audioBuffer no more frames follow.
								if (isEos) {
									audioOutputFinished = true;
									audioBuffer.finish();
								}
								lastAudioPts = ptsUs;
								audioDecoder.releaseOutputBuffer(outChunk, false);
								stepping = true;
							}
							break;
						} // SWITCH
					} // !audioOutputFinished
				} // AUDIO or VIDEO output not finished

				// Update percentage and other status
				if (stepping && listener != null) {
					// Progress is only computed on passes that consumed an output frame and when a
					// listener is set, though the listener is not called here.
					double audioProgress = 0.0;
					double videoProgress = 0.0;

					// An unset range gives a negative duration: with no audio, audioEndTimeUs
					// stays -1 and audioStartTimeUs 0, so audioDuration is -1 and audio progress
					// is ignored.
					long audioDuration = audioEndTimeUs - audioStartTimeUs;
					if (audioDuration >= 0 && lastAudioTimeUs >= 0) {
						audioProgress = (double) (lastAudioTimeUs - audioStartTimeUs) / audioDuration;
						if (audioProgress > 1.0)
							audioProgress = 1.0;
					}
					long videoDuration = endTimeUs - startTimeUs;
					if (videoDuration >= 0 && lastVideoTimeUs >= 0) {
						videoProgress = (double) (lastVideoTimeUs - startTimeUs) / videoDuration;
						if (videoProgress > 1.0)
							videoProgress = 1.0;
					}
					// With both ranges valid the slower stream counts, otherwise the valid one
					if (audioDuration >= 0 && videoDuration >= 0 ? videoProgress < audioProgress : audioDuration < 0)
						audioProgress = videoProgress;
					// With audio at 0.5 and video at 0.3 the lower, 0.3, is kept, giving 30; the
					// cast truncates, so 0.999 gives 99.
					int newProgress = (int) (audioProgress * 100);
					// Never lowered, so a frame with an earlier time cannot move progress back.
					if (progressPercent < newProgress) {
						progressPercent = newProgress;
					}
				}

				// Check the counts and status
				if (audioOutputFinished && videoOutputFinished) {
					// SUCCESS
					lastVideoTimeUs = endTimeUs;
					// Sets the last times to the range ends so progress reads as complete.
					lastAudioTimeUs = audioEndTimeUs;

					status = DecodeStatus.SUCCESS;
					statusMessage = "Decoded successfully.";
					break;
				}
			}
		} catch (Throwable e) {
			// The exception is matched in order, so a DecodeException keeps its own code before
			// the RuntimeException case applies.
			e.printStackTrace();
			if (e instanceof DecodeException) {
				status = ((DecodeException) e).errorCode;
			} else if (e instanceof LicenseException) {
				status = DecodeStatus.MEDIA_ERROR;
			} else if (e instanceof RuntimeException) {
				status = DecodeStatus.RUNTIME_ERROR;
			} else if (e instanceof OutOfMemoryError) {
				status = DecodeStatus.OUT_OF_MEMORY;
			} else {
				status = DecodeStatus.UNKNOWN_ERROR;
			}
			// The message of a DecodeException includes any cause text added by its three-argument
			// constructor.
			statusMessage = e.getMessage();
			// Progress reads as 0 after a failure.
			lastVideoTimeUs = 0;
			lastAudioTimeUs = 0;
		} finally {
			// finished and decodeTimeMs are set before release, so a release failure does not stop
			// either.
			finished = true;
			decodeTimeMs = System.currentTimeMillis() - startTime;
			// The time is appended only on success; a later release failure replaces both status
			// and message.
			if (DecodeStatus.SUCCESS == status) {
				statusMessage += " Spent " + decodeTimeMs + " ms.";
			}

			// Each resource is released on its own, so one failure still lets the others be
			// released; every reference is cleared afterwards.
			if (extractor != null) {
				try {
					extractor.release();
				} catch (final Exception e) {
					log("Extractor, failed to stop/release Extractor");
					status = DecodeStatus.EXTRACTOR_RELEASE_FAILED;
					statusMessage = "Extractor, failed to stop/release Extractor";
				}
				extractor = null;
			}

			// stop() is called only on a decoder that started, since one that failed during setup
			// was only created or configured.
			if (videoDecoder != null) {
				try {
					if (videoDecoderStarted)
						videoDecoder.stop();
					videoDecoder.release();
				} catch (final Exception e) {
					log("VideoDecoder, failed to stop/release VideoDecoder");
					status = DecodeStatus.VIDEO_RELEASE_FAILED;
					statusMessage = "VideoDecoder, failed to stop/release VideoDecoder";
				}
				videoDecoder = null;
			}

			if (audioDecoder != null) {
				try {
					if (audioDecoderStarted)
						audioDecoder.stop();
					audioDecoder.release();
				} catch (final Exception e) {
					log("AudioDecoder, failed to stop/release AudioDecoder");
					status = DecodeStatus.AUDIO_RELEASE_FAILED;
					statusMessage = "AudioDecoder, failed to stop/release AudioDecoder";
				}
				audioDecoder = null;
			}

			// Turns Log2 off after the run when callback handling was requested.
			if (useCallbackHandler) {
				Log2.setHandler(null);
				Log2.setEnabled(false);
			}
		}
	}
}
