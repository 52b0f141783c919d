package com.torletro.cesar.codec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.codec.SampleTypes.SampleType;
import com.torletro.cesar.imaging.TimeSegment;
import com.torletro.cesar.renderengine.ErrorHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes one audio or video track of a timeline segment and passes samples to a SampleSink.
 * Public methods are synchronized, and all of them do nothing once released.
 */
public class MediaTrackDecoder {

	// Log
	private final static String logTag = MediaTrackDecoder.class.getSimpleName();

	// Whether this instance for preview
	private final boolean preview;

	// Movie playback speed (only be used to video track speed-up exporting)
	private final double playbackRate;

	// This instance's media type (video/audio)
	private final SampleType trackType;

	// Source media's file path
	private final String sourcePath;

	// Source media's segment start point in TimeLine
	private final long startUs;

	// Source media's segment length in TimeLine
	private final long durationUs;

	private TrackExtractor codec = null;
	private CodecBase decoder = null;
	private SampleSink callback = null;
	private long frameDurationUs = 33333; // 1/30fps by default
	private Sample currentSample = Sample.EMPTY;
	private Sample pendingSample = Sample.EMPTY;

	// Movie seek to tolerance
	private final long seekToleranceUs;

	// Fast seeking for speed-up exporting
	private final boolean fastSeek;

	// MIME prefix of the track to extract
	private final String mimePrefix;

	// From the decoder's output format
	private int channelCount = 0;

	// From the decoder's output format
	private int sampleRate = 0;

	// Any dequeue operation must NOT happen after a dequeue time out (no recover)
	private boolean inputTimedOut = false;

	// Whether outputs are released for rendering (not cancelled at start)
	private boolean running;

	// Input dequeue buffer time out monitor
	private long inputStallStartUs = -1;

	// Output dequeue buffer time out monitor
	private long outputStallStartUs = -1;

	@Deprecated
	private long lastRequestUs = -1; // Last request start time

	// Last released video Presentation time
	private long lastPresentationUs = -1;

	// Whether reached the end of input
	private boolean inputEos = false;

	// Whether reached the end of output
	private boolean outputEos = false;

	// Output dequeue retries after the end of input
	private int eosRetries = 0;

	// Last decoded time (us precision)
	private long lastOutputUs = -1;

	// @formatter:off
	/**
	 * 
	 * @param path
	 *            Source media's file path
	 * @param startUs
	 *            Source media's segment start point in TimeLine
	 * @param durationUs
	 *            Source media's segment length in TimeLine
	 * @param type
	 *            This instance's media type (video/audio)
	 * @param preview
	 *            Whether this instance for preview
	 * @param playbackRate
	 *            Movie playback speed (only be used to video track speed-up exporting)
	 * @throws IOException
	 */
	// @formatter:on
	public MediaTrackDecoder(final String path, final long startUs, final long durationUs, final SampleType type,
							 final boolean preview, final double playbackRate) throws IOException {
		this.sourcePath = path;
		this.startUs = startUs;
		this.durationUs = durationUs;
		this.trackType = type;
		this.preview = preview;
		this.playbackRate = playbackRate;

		// Fast seek is used only when exporting faster than 2x: tolerance is 1 s above 4x and 4 s
		// from just above 2x up to 4x. Preview or 2x and below uses 2 s and decodes frame by
		// frame.
		if (!this.preview && this.playbackRate > 2.0) {

			if (this.playbackRate > 4.0) {
				this.seekToleranceUs = 1000000L;
			} else {
				this.seekToleranceUs = 4000000L;
			}

			this.fastSeek = true;

		} else {
			this.seekToleranceUs = 2000000L; // 2s tolerance
			this.fastSeek = false;
		}

		switch (type) {
		case VIDEO:
			this.mimePrefix = "video/";
			break;

		case AUDIO:
			this.mimePrefix = "audio/";
			break;

		default:
			throw new IOException(new StringBuilder("Unexpected type: ").append(type).toString());
		}
	}

	// @formatter:off
	/**
	 * 
	 * @param tunnel
	 *            Muxer callback method
	 * @param cancelled
	 *            Thread stop flag
	 * @param signalPrepareFinish
	 *            Conditional object to notify other thread 'format changed'
	 * @throws IOException
	 */
	// @formatter:on
	public synchronized void start(final SampleSink tunnel, final AtomicBoolean cancelled,
								   final Runnable signalPrepareFinish) throws IOException {

		this.callback = tunnel;
		// The sink is drained before the extractor opens; the extractor starts at startUs.
		this.callback.drain(this.preview);

		codec = new TrackExtractor(this.sourcePath, this.mimePrefix);
		codec.start(this.startUs);

		final MediaFormat format = codec.getFormat();

		Surface surface = null;
		if (this.trackType == SampleType.VIDEO) {
			// Only video decodes to the sink's Surface; audio passes no Surface.
			surface = this.callback.getInputSurface();
		}

		// The track must have a format with a MIME type, and it must be video or audio; anything
		// else throws before state is stored.
		if ((null == format) || !format.containsKey("mime")) {
			throw new InvalidParameterException(new StringBuilder("It's not A/V format: ").append(format).toString());
		} else {

			final String mime = format.getString("mime");

			CodecBase decoder = null;

			if (mime.startsWith("video/")) {
				decoder = new CodecBase.VideoCodec(format, this.sourcePath, mime, surface, cancelled, this.preview);

			} else if (mime.startsWith("audio/")) {
				decoder = new CodecBase.AudioCodec(format, this.sourcePath, mime);
			} else {
				decoder = null;
			}

			if (null == decoder) {
				throw new InvalidParameterException(new StringBuilder("It's not A/V format: ").append(format).toString());
			} else {

				this.decoder = decoder;

				// Outputs are rendered only if not cancelled at start
				this.running = !cancelled.get();

				if (null != signalPrepareFinish) {
					signalPrepareFinish.run();
				}
			}
		}

		// Export starts by decoding up to the segment start, so the first requestFrame finds a
		// current frame.
		if (!this.preview && (this.trackType == SampleType.VIDEO)) {
			// Drop frames up to the start time before exporting
			dropFramesTo(TimeSegment.create(this.startUs, this.durationUs, false, true));
		}
	}

	// @formatter:off
	/**
	 * Seeks the extractor and flushes the codec, retried once on failure.
	 * 
	 * @param decodePtsUs
	 *            Time to seek to
	 * @param seekMode
	 *            MediaExtractor.SEEK_TO_PREVIOUS_SYNC or MediaExtractor.SEEK_TO_NEXT_SYNC
	 */
	// @formatter:on
	private void seekTo(final long decodePtsUs, final int seekMode) {

		boolean flushed = false;
		if (!isReady("seekTo")) {
			// (Uninitialized | Completed)
		} else {

			// The codec is flushed only after the extractor seek succeeds. One retry is made, and
			// a second failure is reported but the decode state below is reset anyway.
			if (codec.seekTo(decodePtsUs, seekMode)) {
				flushed = decoder.flush();
			}

			if (!flushed) {
				Log.w(logTag, new StringBuilder("seekTo: ").append(decodePtsUs).append(" FAILED, retry it ...")
						.toString());
				if (codec.seekTo(decodePtsUs, seekMode)) {
					flushed = decoder.flush();
				}

				// Report if the retry fails too
				if (!flushed) {
					Log.e(logTag, new StringBuilder("seekTo: ").append(decodePtsUs).append(" FAILED !").toString());

					ErrorHandler.report(ErrorHandler.newError(ErrorHandler.ErrorType.MEDIA_ERROR_IO,
							ErrorHandler.ErrorExtra.EXTRA_SEEK, "flushVideoTo fail!", new IOException(
									"flushVideoTo fail!")));
				}
			}

			this.pendingSample = Sample.EMPTY;

			// Seek clears Codec, reset EOS status.
			this.inputEos = this.outputEos = false;

			// Resume time-out monitor
			this.inputStallStartUs = this.outputStallStartUs = -1;

			// Reset previous frame info for drop-seek strategy, otherwise drops all
			this.lastOutputUs = decodePtsUs;
		}
	}

	// @formatter:off
	/**
	 * Resource validation
	 * 
	 * @param callerTag
	 *            Caller name
	 * @return Valid or Not
	 */
	// @formatter:on
	private boolean isReady(final String callerTag) {

		boolean assertion = true;

		if (null == decoder) {
			assertion = false;

		} else if (null == codec) {
			assertion = false;
		}

		return assertion;
	}

	// @formatter:off
	/**
	 * Seek to specific frame/sample time
	 * 
	 * @param decodePtsUs
	 *            Time stamp to seek
	 * @throws IOException
	 */
	// @formatter:on
	public synchronized void seekToAudioSample(final long decodePtsUs) throws IOException {

		if (isReady("seekToAudioSample")) {

			if (this.trackType != SampleType.AUDIO) {
				throw new UnsupportedOperationException("Non-audio type does NOT support this operation");

			} else {
				seekTo(decodePtsUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

				final Sample sample = decodeNext();

				if (sample.hasInfo() && (sample instanceof Sample.AudioSample)) {
					final Sample.AudioSample audioSample = (Sample.AudioSample) sample;

					if (audioSample.info.presentationTimeUs >= decodePtsUs) {

						this.callback.writeSample(audioSample);
					} else {

						if (this.sampleRate > 0) {
							/* Fragment-based solution */
							final long audioTrackIntervalUs = (long) (1000000.0 / this.sampleRate);
							// Bytes per frame come from the output PCM encoding and channelCount;
							// the frame count is taken from the gap and the sample rate directly.
							final MediaFormat outputFormat = this.decoder.getOutputFormat();
							final long bytesPerSample = (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
									&& (outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT)) ? 4 : 2;
							final long audioTrackBytesPerSampleSec = bytesPerSample * this.channelCount; // 2 - short, 4 - float

							final long bytes = ((decodePtsUs - audioSample.info.presentationTimeUs)
									* this.sampleRate / 1000000L * audioTrackBytesPerSampleSec);
							audioSample.label = new StringBuilder("len:").append(audioSample.getSize())
									.append(",offset:").append(audioSample.info.offset).append(",size:")
									.append(audioSample.info.size).append(",presentUs:")
									.append(audioSample.info.presentationTimeUs).append(",bytes:").append(bytes)
									.append(",sample-rate:").append(this.sampleRate).append(",bps:")
									.append(audioTrackBytesPerSampleSec).append(",timeUs:").append(decodePtsUs)
									.toString();

							// Trims the head of the decoded buffer so playback starts at the
							// requested time; the sample is relabelled with that time.
							audioSample.info.offset += bytes;
							audioSample.info.size -= bytes;
							audioSample.info.presentationTimeUs = decodePtsUs;

							if (!audioSample.hasData()) {

								this.callback.writeSample(audioSample);

							} else if ((audioSample.info.offset < 0) || (audioSample.info.size < 0)
									|| ((audioSample.info.offset + audioSample.info.size) > audioSample.getSize())) {

								Log.e(logTag,
										new StringBuilder("seekToAudioSample: ").append(decodePtsUs)
												.append(" END - Out-of-bounds (ERROR)").toString());
								// 'size' means bytes for audio
								return;

							} else {

								this.callback.writeSample(audioSample);
							}

						} else {

							/* Sample-based solution */
							this.callback.writeSample(audioSample);
						}
					}
				}
			}
		}
	}

	// @formatter:off
	/**
	 * Decode and write the next sample
	 * 
	 * @return next sample available or not
	 * @throws IOException
	 */
	// @formatter:on
	public synchronized boolean advance() throws IOException {

		boolean hasMore = false;
		Sample sample = Sample.EMPTY;
		if (isReady("nextSample")) {
			sample = decodeNext();
			if (sample.hasInfo()) {
				// Returns true for a written non-EOS sample and also when no sample info came
				// back; returns false on EOS or when not started.
				hasMore = !sample.isEndOfStream();
				this.callback.writeSample(sample);
			} else {
				hasMore = true;
			}

		}
		return hasMore;
	}

	// @formatter:off
	/**
	 * Request specific frame to output to muxer
	 * 
	 * @param segment
	 *            Time segment to indicate clock requested by muxer
	 * @return frame output or not
	 * @throws IOException
	 */
	// @formatter:on
	public synchronized boolean requestFrame(final TimeSegment segment) throws IOException {

		boolean output = false;
		if (isReady("requestFrame")) {

			/*
			 * Choose the seek action {
			 */
			int seekAction;

			final long requestStartUs = segment.startUs;
			final long requestEndUs = segment.endUs;

			// No current frame after start or seekTo; a request near lastOutputUs is reached by
			// decoding forward, any other needs a seek.
			if (!this.currentSample.hasInfo()) {
				// From initial state or seekTo
				if (Math.abs(requestEndUs - this.lastOutputUs) < seekToleranceUs) {
					seekAction = SeekAction.DROP_TO;

				}
				// Jumping cases
				else {
					seekAction = SeekAction.SEEK_PREV_SYNC;
				}
			} else if (this.fastSeek) {
				final long decodedOutputUs = this.currentSample.info.presentationTimeUs;

				// After output EOS, requests past the last frame keep showing it; a frame time of
				// 0 or less triggers a new seek.
				if (this.outputEos && (requestEndUs > decodedOutputUs)) {

					// End of stream case
					if (decodedOutputUs > 0) {
						seekAction = SeekAction.KEEP;
					}
					// Something goes wrong
					else {
						seekAction = SeekAction.SEEK_NEXT_SYNC;
					}

				}
				// Request covers the current frame
				else if ((requestStartUs <= decodedOutputUs) && (requestEndUs > decodedOutputUs)) {

					seekAction = SeekAction.KEEP;
				}
				// Forward frame(s) within seek tolerance
				else if ((requestEndUs >= (this.lastOutputUs - this.seekToleranceUs))
						&& (requestEndUs < (this.lastOutputUs + this.seekToleranceUs))) {
					seekAction = SeekAction.FORWARD_SKIP;
				}
				// Otherwise seek to the next sync frame
				else {
					seekAction = SeekAction.SEEK_NEXT_SYNC;
				}
			}
			// Frame-by-frame decoding for normal playback rates
			else {
				final long decodedOutputUs = this.currentSample.info.presentationTimeUs;

				// End of stream case
				if (this.outputEos && (requestEndUs > decodedOutputUs)) {

					if (decodedOutputUs > 0) {
						seekAction = SeekAction.KEEP;
					}
					// Something goes wrong
					else {
						seekAction = SeekAction.SEEK_PREV_SYNC;
					}

				}
				// Request covers the current frame
				else if ((requestStartUs <= decodedOutputUs) && (requestEndUs > decodedOutputUs)) {

					seekAction = SeekAction.KEEP;
				}
				// Forward frame(s) within seek tolerance
				else if ((requestEndUs >= (this.lastOutputUs - this.frameDurationUs))
						&& (requestEndUs < (this.lastOutputUs + this.seekToleranceUs))) {
					seekAction = SeekAction.DROP_TO;
				}
				// Otherwise re-build from the previous sync frame
				else {
					seekAction = SeekAction.SEEK_PREV_SYNC;
				}
			}
			/*
			 * Choose the seek action }
			 */

			/*
			 * Execute actions depends on strategy {
			 */
			if (seekAction != SeekAction.KEEP) {
				if (seekAction == SeekAction.DROP_TO) {
					// Find right frame upon requested start time
					dropFramesTo(segment);

				} else if (seekAction == SeekAction.SEEK_PREV_SYNC) {

					if (!segment.looping) {

						// Deal with cache - last (consumed, unrendered) samples
						releaseOutput(this.currentSample, true);

						// Muted segments seek to the previous sync frame, others to the next one.
						seekTo(segment.startUs, segment.muted ? MediaExtractor.SEEK_TO_PREVIOUS_SYNC
								: MediaExtractor.SEEK_TO_NEXT_SYNC);

						// Decode and drop until the requested start time
						this.currentSample = decodeSample(segment.startUs, segment.cancelled);

						if (this.currentSample.hasInfo()) {
							dropFramesTo(segment);
						}
					}
					// Looping only needs the previous/next sync frame
					else {
				
						seekToSync(segment, segment.muted);
					}

				} else if (seekAction == SeekAction.SEEK_NEXT_SYNC) {

					// For next Sync Sample (exact seek) > requestStartUs
					seekToSync(segment, false);

				} else if (seekAction == SeekAction.FORWARD_SKIP) {

					// Deal with cache - previous (consumed, unrendered) samples
					releaseOutput(this.currentSample, true);

					// Skip ahead by one frame duration scaled with the playback rate
					this.currentSample = decodeSample(this.currentSample.info.presentationTimeUs
							+ (long) (this.frameDurationUs * this.playbackRate), segment.cancelled);
				}
			}
			/*
			 * Execute actions depends on strategy }
			 */

			/*
			 * Track last DECODING output info. {
			 */
			// Set after the action runs, so dropFramesTo within this call still sees the previous
			// request.
			this.lastRequestUs = segment.startUs;
			/*
			 * Track last DECODING output info. }
			 */

			/*
			 * Render it (immediately) {
			 */
			this.callback.writeSample(this.currentSample);
			/*
			 * Render it (immediately) }
			 */

			// Any hint whether more frame(s) within encoded stream
			output = hasMoreOutput();
		}
		return output;
	}

	// @formatter:off
	/**
	 * Seek to previous or next sync frame
	 * 
	 * @param segment
	 *            Time segment around GOP as a whole
	 * @param sync
	 *            Seek to previous sync frame if true, otherwise to next sync frame
	 * @throws IOException
	 */
	// @formatter:on
	private void seekToSync(final TimeSegment segment, final boolean sync) throws IOException {

		// Deal with cache - previous (consumed, unrendered) samples
		releaseOutput(this.currentSample, true);

		seekTo(segment.startUs, sync ? MediaExtractor.SEEK_TO_PREVIOUS_SYNC : MediaExtractor.SEEK_TO_NEXT_SYNC);

		this.currentSample = decodeNext();
	}

	// @formatter:off
	/**
	 * Input & Output states checking
	 * 
	 * @return Whether codec output EOS has not occurred yet
	 */
	// @formatter:on
	private boolean hasMoreOutput() {
		return !this.outputEos;
	}

	// @formatter:off
	/**
	 * Indicate workflow is finished and release resource, e.g. cancelled
	 */
	// @formatter:on
	public synchronized void release() {

		if (isReady("release") || (null != this.codec)) {

			if (null != this.decoder) {

				// The codec is stopped before the extractor is released. Both are cleared, so
				// every later call sees isReady false.
				this.decoder.stop();
				this.decoder = null;
			}

			if (null != this.codec) {
				this.codec.release();
				this.codec = null;
			}

			this.currentSample = Sample.EMPTY;
		}
	}

	/**
	 * Internal use only, [Seek/Decode mechanism] for frame-accurate {
	 */

	// @formatter:off
	/**
	 * Decodes and drops frames until the requested segment is reached.
	 * 
	 * @param segment
	 *            Time segment indicate clock requested by muxer
	 * @throws IOException
	 */
	// @formatter:on
	private void dropFramesTo(final TimeSegment segment) throws IOException {

		// Skipped when output has ended and the segment starts after the previous request;
		// lastRequestUs is only updated after this call returns.
		if (!isReady("dropFramesTo") || (this.outputEos && (segment.startUs > this.lastRequestUs))) {

			// Not ready or already at the end of stream

		} else {

			// Looping renders the current frame as is without decoding further.
			if (segment.looping && this.currentSample.hasInfo()) {
				// Keep the current sample for looping
				releaseOutput(this.currentSample, false);
			} else {

				long pendingPtsUs = 0;

				while (isReady("dropFramesTo while-loop")) {

					// Any re-Seek data previously refreshed ?
					if (!this.pendingSample.hasInfo()) {

						this.pendingSample = decodeSample(segment.startUs, segment.cancelled);

						// Failure reason: EOS or CANCELED
						if (!this.pendingSample.hasInfo()) {

							break;
						}
					}

					// PTS of the pending sample
					pendingPtsUs = this.pendingSample.info.presentationTimeUs;

					// Will NOT reach at 1st decoding
					if (this.currentSample.hasInfo()) {
						// Frame length comes from consecutive output times, for example 1,033,333
						// - 1,000,000 = 33,333 us. It also sets the forward window in
						// requestFrame.
						this.frameDurationUs = pendingPtsUs - this.currentSample.info.presentationTimeUs;
					}

					// Found and break loop
					if (pendingPtsUs >= segment.endUs) {

						// Deal with previous (consumed, unrendered) sample
						if (!this.currentSample.hasInfo()) {
							releaseOutput(this.currentSample, true);
							this.currentSample = this.pendingSample;
							this.pendingSample = Sample.EMPTY;
						}

						break;
					}

					// A data-less EOS sample is not kept; its EOS flag moves onto the current
					// frame so the last real frame ends the stream.
					if (this.pendingSample.isEndOfStream()
							&& ((!this.pendingSample.hasData()) || (this.pendingSample.info.size == 0))
							&& this.currentSample.hasInfo()) {

						// Convert(Re-Label)
						this.currentSample.info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
					} else {

						// Deal with previous (consumed, unrendered) sample
						releaseOutput(this.currentSample, true);
						this.currentSample = this.pendingSample;
						this.pendingSample = Sample.EMPTY;
					}

					// Looping requests take one frame only
					if (segment.looping) {

						break;
					}
					// Reached the requested start
					else if (pendingPtsUs >= segment.startUs) {

						break;
					} else if ((null != this.currentSample) && this.currentSample.isEndOfStream()) {

						break;
					} else if (segment.cancelled.get()) {

						// Force reset, unknown machine state cause extra queue latency on some specific device(s)
						this.inputStallStartUs = this.outputStallStartUs = -1;

						break;
					}
				}

				// Force-Clear previous (consumed, unrendered) sample
				releaseOutput(this.currentSample, false);
			}
		}
	}

	// @formatter:off
	/**
	 * Values used by this getter-Fn be considered as 'valid only when' SUCCESS.
	 * 
	 * @return Null if not ready
	 */
	// @formatter:on
	public synchronized MediaFormat getFormat() {
		return isReady("getFormat") ? this.codec.getFormat() : null;
	}

	// @formatter:off
	/**
	 * Blocking call to read the next sample
	 * 
	 * @return Empty if FAILED
	 * @throws IOException
	 */
	// @formatter:on
	private Sample decodeNext() throws IOException {

		// Keeps every frame and cannot be cancelled.
		return decodeSample(-1, null);
	}

	// @formatter:off
	/**
	 * Blocking call that feeds the codec and reads the next decoded sample.
	 * 
	 * @param frameTime
	 *            Earlier video frames are dropped when exporting, -1 keeps all
	 * @param requestCancelled
	 *            Cancel flag, may be null
	 * @return Empty sample if FAILED or cancelled
	 * @throws IOException
	 */
	// @formatter:on
	private Sample decodeSample(final long frameTime, final AtomicBoolean requestCancelled) throws IOException {

		Sample decodedSample;
		if (!isReady("decodeSampleAndRetryUntilSuccess")) {
			decodedSample = Sample.EMPTY;
		} else {

			do {
				if (!isReady("decodeSample")) {
					decodedSample = Sample.EMPTY;
				} else {

					// == Queue input section
					int decodeRun;
					if (!isReady("queueInputBuffer")) {
						decodeRun = InputResult.WAIT;
					} else {

						// Once a dequeue timed out, dequeueing is disabled permanently and an IOException has
						// been thrown.
						if (this.inputTimedOut) {
							decodeRun = InputResult.ERROR;
						} else if (this.inputEos) {
							decodeRun = InputResult.END_OF_STREAM;
						} else {
							final ByteBuffer inputBuffer = this.decoder.dequeueInputBuffer();

							if (null != inputBuffer) {

								// Reset retry timer
								this.inputStallStartUs = -1;

								// The time is read before readSample; the extractor advances only
								// after the buffer is queued.
								final long samplePtsUs = this.codec.getSampleTime();
								final int sampleSize = this.codec.readSample(inputBuffer);

								if (sampleSize < 0) {

									this.inputEos = true;
									// An empty EOS buffer is queued exactly once per stream or
									// seek, and the EOS retry counter restarts here.
									this.decoder.queueInputBuffer(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
									this.eosRetries = 0;

									decodeRun = InputResult.END_OF_STREAM;
								} else {
									this.decoder.queueInputBuffer(sampleSize, samplePtsUs, 0);
									this.codec.advance();
									decodeRun = InputResult.QUEUED;
								}
							} else {

								// Increase retry timer
								final long timeStamp = (System.nanoTime() / 1000);
								// The stall timer starts at the first missing input buffer and
								// resets on any success; 10 s of stall throws.
								if (this.inputStallStartUs == -1) {
									this.inputStallStartUs = timeStamp;
								}
								final long durationInputStall = (timeStamp - this.inputStallStartUs);

								if (durationInputStall >= 10000000L) {
									this.inputTimedOut = true;
									throw new IOException(new StringBuilder("Dequeue input buffer timed out: ").append(
											durationInputStall).append("us").toString());
								} else {
									decodeRun = InputResult.WAIT;
								}
							}
						}
					}

					int outputIndex;
					// == Dequeue output section
					switch (decodeRun) {
					case InputResult.ERROR:
						decodedSample = Sample.EMPTY;
						break;

					case InputResult.WAIT:
					case InputResult.END_OF_STREAM:
					case InputResult.QUEUED:
					default:
						if (!isReady("dequeueOutputBuffer")) {
							decodedSample = Sample.EMPTY;
							break;
						} else if (this.inputTimedOut) {
							decodedSample = Sample.EMPTY;
							break;
						} else if (this.outputEos) {

							// Prevent repeated EOS samples
							decodedSample = Sample.createEmpty(this.trackType);
							break;
						}

						{
							// Read from buffer
							final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
							outputIndex = this.decoder.dequeueOutputBuffer(info);

							decodedSample = Sample.EMPTY;
							// Success only
							if (outputIndex >= 0) {

								// Reset retry timer of DecodeOutputBuffer
								this.outputStallStartUs = -1;

								final ByteBuffer outputBuffer = this.decoder.getOutputBuffer(outputIndex);
								decodedSample = Sample.create(this.trackType, info, outputIndex, outputBuffer);
								this.lastOutputUs = info.presentationTimeUs;

								this.outputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;

								// Video live on & Audio release directly
								if (decodedSample instanceof Sample.AudioSample) {
									// Audio buffers go back to the codec at once and are marked
									// -10, so releaseOutput leaves them alone.
									this.decoder.releaseOutputBuffer(outputIndex);
									decodedSample.bufferIndex = -10; // Marks the output buffer as released
								} else if (!this.preview) {
									// When exporting, video frames earlier than frameTime go back
									// to the codec without rendering, and EMPTY is returned so the
									// loop keeps decoding instead of replacing currentSample; -1
									// accepts every frame.
									final boolean isConsumableFrame = (-1 == frameTime) || (info.presentationTimeUs >= frameTime);

									if (!isConsumableFrame) {
										releaseOutput(decodedSample, true);
										decodedSample = Sample.EMPTY; // For drop case, return EMPTY to avoid
																	// currentSample being override
									} else {
										// A frame that can be used is rendered (if running) as
										// soon as it is decoded; preview frames stay held until
										// releaseOutput is called.
										releaseOutput(decodedSample, false);
									}
								}
							} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
								// Reset retry timer of DecodeOutputFormat
								this.outputStallStartUs = -1;

								// sampleRate drives the byte trimming in seekToAudioSample; while
								// it is 0 the audio sample is written untrimmed.
								if (this.trackType == SampleType.AUDIO) {
									this.channelCount = this.decoder.getOutputFormat().getInteger(
											MediaFormat.KEY_CHANNEL_COUNT);
									this.sampleRate = this.decoder.getOutputFormat().getInteger(
											MediaFormat.KEY_SAMPLE_RATE);
								}

								if (null != this.callback) {
									this.callback.setOutputFormat(this.decoder.getOutputFormat());
								}
							} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
								// Reset retry timer
								this.outputStallStartUs = -1;
							} else {

								final long timeStamp = (System.nanoTime() / 1000);
								// Output stalls are timed the same way, with a 2 s limit.
								if (this.outputStallStartUs == -1) {
									this.outputStallStartUs = timeStamp;
								}
								final long durationOutputStall = (timeStamp - this.outputStallStartUs);

								// Give up after 2 seconds without output
								if (durationOutputStall >= 2000000L) {

									this.inputTimedOut = true;

									throw new IOException(new StringBuilder("Dequeue output buffer timed out: ").append(
											durationOutputStall).append("us, eEOS[").append(this.eosRetries).append("]:")
											.append(this.inputEos).toString());
								} else {

									// Output EOS might never come even if input EOS was queued long ago ...
									if (this.inputEos) {
										++(this.eosRetries);
										if (this.eosRetries > 20) {

											// Enforce E.O.S
											this.outputEos = true;
											decodedSample = Sample.createEmpty(this.trackType);
											break;
										}
									}
								}
							}
						}
					}
				}

				// The loop ends on any sample with info, on cancel, after a time out, or once output EOS is seen.
				if (decodedSample.hasInfo()) {
					break;
				}

				// Give thread/s a chance to be cancelled
				if ((null != requestCancelled) && requestCancelled.get()) {

					// Force reset, unknown machine state cause extra queue latency on some specific device(s)
					this.inputStallStartUs = this.outputStallStartUs = -1;
					break;
				}

				// Enforce the worker thread safety sleep
				SystemClock.sleep(0);

				// Never 'try-again' after EOS
			} while (!decodedSample.isEndOfStream() && !this.outputEos && !this.inputTimedOut);

			// After output EOS, callers get a typed empty sample rather than EMPTY.
			if (this.outputEos && !decodedSample.hasInfo()) {
				decodedSample = Sample.createEmpty(this.trackType);
			}
		}

		return decodedSample;
	}

	// @formatter:off
	/**
	 * Release previous completed IDLE video sample
	 * 
	 * @param sample
	 *            Shall be released sample
	 * @param releaseToExactTime
	 *            Release without rendering if true
	 */
	// @formatter:on
	private void releaseOutput(final Sample sample, final boolean releaseToExactTime) {
		if (sample instanceof Sample.VideoSample) {
			final int pendingIndex = sample.bufferIndex;

			// -10 marks an already released output buffer
			if (-10 != pendingIndex) {
				if (releaseToExactTime) {
					this.decoder.releaseOutputBuffer(pendingIndex);
					sample.bufferIndex = -10;

				} else if (this.running) // Rendered to Surface
				{
					// Render only a new presentation time
					this.decoder.releaseOutputBuffer(pendingIndex,
							(this.lastPresentationUs != sample.info.presentationTimeUs));
					sample.bufferIndex = -10; // re-label
					if (this.lastPresentationUs != sample.info.presentationTimeUs) {
						this.lastPresentationUs = sample.info.presentationTimeUs;
					}

					// In preview, the sink is stopped after each rendered frame that has data.
					if (this.preview && (sample.info.size > 0)) {

						this.callback.stop();
					}

				}
			}
		}
	}

	/**
	 * Internal use only, [Seek/Decode mechanism] for frame-accurate }
	 */

	private static final class SeekAction {
		/**
		 * Values are only compared for equality.
		 */
		public static final int KEEP = 1;
		public static final int DROP_TO = 2;
		public static final int SEEK_PREV_SYNC = 3;
		public static final int SEEK_NEXT_SYNC = 4;
		public static final int FORWARD_SKIP = 5;
	}

	/**
	 * Every result except ERROR still goes on to poll for output.
	 */
	static final class InputResult {
		public static final int ERROR = 1;
		public static final int WAIT = 2;
		public static final int END_OF_STREAM = 3;
		public static final int QUEUED = 4;
	}

}// End of Class
