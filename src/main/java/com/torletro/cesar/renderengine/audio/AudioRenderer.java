/*
 * Runs a background thread that mixes the audio of timeline segments into fixed 30 ms PCM frames
 * and queues them for a playback sink. submitSegments and seek post work that the thread picks up.
 * The thread loads the current segment through the cache manager, builds one AudioCutRenderer per
 * audio cut, sets mixer volume and fades, and then fills and mixes one frame per pass. Decoded
 * formats and samples reach the matching input through DecoderListener callbacks. Consumers pull
 * frames through Output.nextBuffer or takeOutput, with frameLock pacing the queue between 10 and
 * 20 frames and producerLock waking an idle producer.
 */
package com.torletro.cesar.renderengine.audio;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.torletro.audio.AudMixer;
import com.torletro.cesar.codec.Sample;
import com.torletro.cesar.effects.ExternalTextureHandler;
import com.torletro.cesar.imaging.CutFrameTimer;
import com.torletro.cesar.imaging.TransitionTiming;
import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.cesar.renderengine.ResourceCacheManager;
import com.torletro.cesar.slot.Slot;
import com.torletro.cesar.slot.StreamSlot;
import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.Effect;
import com.torletro.cesar.timeline.FlaggedMeta;
import com.torletro.cesar.timeline.MetaData;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentCut;
import com.torletro.cesar.timeline.SegmentItem;
import com.torletro.cesar.timeline.VirtualCut;
import com.torletro.cesar.timing.ClipRange;
import com.torletro.cesar.timing.Interval;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AudioRenderer {
	private static final String TAG = AudioRenderer.class.getSimpleName();

	private final AudioOutputFormat config;
	/**
	 * Samples per channel in one 30 ms frame; 48000 Hz gives 48000 * 30000 / 1000000 = 1440.
	 */
	private final int frameSamples;
	/**
	 * Bytes of one interleaved frame; 1440 samples of 2 bytes on 2 channels give 5760.
	 */
	private final int frameBytes;

	private Thread thread = null;
	/**
	 * Guards dataReady, outputReady and flushed; the producer waits on it when the queue is full
	 * and consumers wait on it when it is empty.
	 */
	private final Object frameLock = new Object();
	private ResourceCacheManager cacheManager = null;

	/**
	 * Playback object; while it is null the producer does not wait for a playing state before
	 * making frames.
	 */
	public AudioRendererThread codec = null;
	/**
	 * Written by submitSegments and taken once by takePendingSegments, both synchronized on this
	 * instance.
	 */
	private List<Segment> pendingSegments = null;

	private final Queue<SampleBuffer> outputQueue = new LinkedList<SampleBuffer>();
	/**
	 * Copied onto every queued frame; reset to 0 on a new segment list or a seek.
	 */
	private int outputFlags = 0;

	private boolean stopped = false;
	/**
	 * dataReady lets nextBuffer return; outputReady lets takeOutput return, and while false makes
	 * nextBuffer return null.
	 */
	private boolean dataReady = false;
	private boolean outputReady = false;
	/**
	 * Set by Output.onEndOfStream; once set, resume no longer starts the codec.
	 */
	private boolean flushed = false;
	/**
	 * Set after the end-of-stream buffer is queued, so no further frames are produced until a new
	 * list or seek clears it.
	 */
	private boolean endOfStream = false;
	/**
	 * When set, a new segment list or a seek flushes and restarts the codec.
	 */
	public boolean flushPending = false;

	// Current rendering time in microsecond.
	private long seekPosition = -1;
	/**
	 * Timeline time that a playback head position of zero corresponds to.
	 */
	private long seekBase = 0;
	private long currentTimeUs = 0;
	/**
	 * End time passed to submitSegments; rendering more than one frame past it emits end of
	 * stream.
	 */
	private long lastTimeUs = 0;

	private DecoderListener decodeListener = new DecoderListener();
	private final Object listLock = new Object();
	/**
	 * The producer waits on this when the codec is not playing; seek, stop, submitSegments and
	 * resume notify it.
	 */
	public final Object producerLock = new Object();
	/**
	 * Keeps seekPosition, seekBase and currentTimeUs consistent with each other.
	 */
	private final Object timeLock = new Object();

	/**
	 * One renderer per audio cut of the current segment; the list is replaced as a whole by the
	 * producer thread.
	 */
	private ArrayList<AudioCutRenderer> inputs = new ArrayList<AudioCutRenderer>();
	/**
	 * Per-cut volume for the current segment; cuts missing from it are muted.
	 */
	private Map<Cut, Double> volumes = null;
	private AudMixer mixer = null;
	private Listener listener;

	interface Listener {

	}

	public AudioRenderer(AudioOutputFormat config, ResourceCacheManager cacheManager) {
		this.config = config;
		this.cacheManager = cacheManager;
		this.cacheManager.addListener(this.decodeListener);
		// The long cast keeps the rate times 30000 from overflowing int.
		frameSamples = (int) ((long) config.outputSampleRate * 30000L / 1000000L);
		frameBytes = frameSamples * config.outputSampleSize * config.outputChannelCount;
	}

	private AudMixer getMixer() {
		if (this.mixer == null) {
			this.mixer = new AudMixer();
			// The mixer takes bits per sample, so a 2-byte sample size becomes 16.
			this.mixer.setFormat(this.config.outputSampleRate, this.config.outputChannelCount, this.config.outputSampleSize * 8);
		}
		return this.mixer;
	}

	/**
	 * Matches callbacks to inputs by cut identity and fills in the matching renderer's format and
	 * current sample.
	 */
	private final class DecoderListener implements ResourceCacheManager.CacheListener {
		@Override
		public boolean onCutPrepared(Cut cut) {
			return false;
		}

		@Override
		public boolean onFormatReady(Cut cut, ExternalTextureHandler texture, MediaFormat format) {
			// Returning false leaves a null, non-audio or unknown-cut format unhandled here.
			if (format == null) {
				return false;
			}

			String mime = format.getString(MediaFormat.KEY_MIME);
			// Substring test, so any mime type containing "audio" qualifies.
			if (!mime.contains("audio")) {
				return false;
			}

			AudioCutRenderer audioCut = null;
			for (AudioCutRenderer input : inputs) {
				if (cut == input.cut) {
					audioCut = input;
					break;
				}
			}
			if (audioCut == null) {
				return false;
			}

			int inSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int inChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			// The input sample width is taken from the output config rather than from the format.
			int inSampleSize = config.outputSampleSize;

			audioCut.inSampleRate = inSampleRate;
			audioCut.inChannels = inChannels;
			audioCut.inSampleSize = inSampleSize;
			audioCut.outSampleRate = config.outputSampleRate;
			audioCut.outChannels = config.outputChannelCount;
			audioCut.outSampleSize = config.outputSampleSize;
			// Called only after all six rate, channel and size fields are set.
			audioCut.configureResampler();
			return true;
		}

		@Override
		public boolean onFrameDecoded(Cut cut, ExternalTextureHandler texture, Sample sample) {
			AudioCutRenderer audioCut = null;
			for (AudioCutRenderer input : inputs) {
				if (cut == input.cut) {
					audioCut = input;
					break;
				}
			}

			// Samples for cuts not in inputs, or that are not audio samples, are refused.
			if (audioCut != null && sample instanceof Sample.AudioSample) {
				audioCut.setSegment((Sample.AudioSample) sample);
				return true;
			}

			return false;
		}
	}

	/**
	 * Converts the head position in frames to microseconds and adds seekBase; at a rate of 48000,
	 * a head of 24000 adds 500000 us. When not playing it returns the last computed value.
	 */
	public final long getPlaybackTimeUs() {
		synchronized (timeLock) {
			if (codec != null && codec.getPlaybackState() == AudioTrack.PLAYSTATE_PLAYING) {
				currentTimeUs = (long) (codec.getPlaybackHeadPosition() / (double) AudioOutputFormat.DEFAULT_SAMPLE_RATE * 1000000.0) + seekBase;
			}
			return currentTimeUs;
		}
	}

	private void unloadSegment(Segment segment) {
		if (segment != null && cacheManager != null) {
			cacheManager.unloadSegment(segment, null, null);
		}
	}

	/**
	 * Resets the clock base so playback time restarts from the seek target, then wakes a producer
	 * blocked on either lock so it sees seekPosition.
	 */
	public final void seek(long timeUs) {
		synchronized (timeLock) {
			seekPosition = timeUs;
			seekBase = seekPosition;
			currentTimeUs = seekPosition;
		}
		synchronized (frameLock) {
			frameLock.notify();
		}
		synchronized (producerLock) {
			producerLock.notify();
		}
	}

	/**
	 * For each input, copies bytes from inBuffer into outBuffer until outBuffer holds a full
	 * frame, pulling a new sample whenever inBuffer runs dry.
	 */
	private void fillInputBuffers(ArrayList<AudioCutRenderer> inputs) {
		if (inputs.size() == 0) {
			return;
		}

		for (int i = 0; i < inputs.size(); ++i) {
			AudioCutRenderer audioCut = inputs.get(i);
			SampleBuffer output = audioCut.outBuffer;
			SampleBuffer input = audioCut.inBuffer;
			// A cut without a current sample gets a fresh frame-sized buffer marked silent and
			// complete.
			if(audioCut.segment == null) {
				output = new SampleBuffer(frameBytes);
				output.silent = true;
				output.endOfStream = true;
				audioCut.outBuffer = output;
			} else if (input != null) {
				output.endOfStream = false;
				// Exits only once outBuffer has no room left.
				while(!output.endOfStream) {
					int savedLen = input.remaining();
					int remainingLen = output.remaining();
	
					// True when all of inBuffer fits; with 5760 bytes free, 4096 pending are
					// copied whole and a new sample is read, while 8192 pending copy 5760 and
					// advance inBuffer's offset.
					boolean decodedNewFrame = (remainingLen >= savedLen);
	
					if (decodedNewFrame) {
						if (savedLen > 0) {
							output.appendFrom(input, savedLen);
							input.offset = 0;
						}
					} else {
						if (savedLen > 0) {
							output.appendFrom(input, remainingLen);
							input.offset += remainingLen;
						}
					}
	
					if (decodedNewFrame) {
						// Read new AudioSample from renderer to refresh in-buffer.
						Sample.AudioSample newSample = readSample(audioCut, -1L);
						if (newSample == null || newSample.data == null || newSample.isEndOfStream()) {
							// No more data: pad the rest of the out-buffer with silence.
							byte[] buffer = output.buffer.array();
							int remaining = output.capacity - output.offset;
							int offset = output.getPosition();
							for(int j = 0; j < remaining; j++) {
								buffer[offset + j] = 0;
							}
							output.offset += remaining;
							output.silent = true;
							audioCut.setSegment(null);
							audioCut.inBuffer = null;
						} else {
							// Prepares the new sample before the loop copies from inBuffer again.
							audioCut.render();
						}
					}
	
					// A full frame is marked complete, which ends the loop, and its offset is
					// rewound to 0.
					if (output.remaining() == 0) {
						output.endOfStream = true;
						output.offset = 0;
					}
				}
			}
		}
	}

	/**
	 * Clears the cut's sample, then drives its slot until the listener delivers a sample with
	 * data, the slot fails to advance, the renderer stops or the cache drops the slot. A seek time
	 * other than -1 seeks the stream on the first pass only; later passes advance frame by frame.
	 */
	private Sample.AudioSample readSample(AudioCutRenderer audioCut, long seekTimeUs) {
		Sample.AudioSample sample;
		boolean readOk = true;
		try {
			audioCut.setSegment(null);
			sample = null;
			while (!stopped && (cacheManager.hasSlot(audioCut.cut)) && (readOk)) {
				if (seekTimeUs != -1L) {
					if (this.cacheManager.getSlotId(audioCut.cut) != -1) {
						int slotId = this.cacheManager.getSlotId(audioCut.cut);
						Slot slot = this.cacheManager.frameProvider.slots.get(slotId);
						if (slot instanceof StreamSlot) {
							((StreamSlot) slot).stream.seekToAudioSample(seekTimeUs);
						}
					}
				} else {
					int slotId = this.cacheManager.getSlotId(audioCut.cut);
					if (slotId != -1) {
						Slot slot = this.cacheManager.frameProvider.slots.get(slotId);
						readOk = slot != null && slot.nextFrame();
					} else {
						// No slot id yet keeps looping for as long as the cache still reports a
						// slot.
						readOk = true;
					}
				}
				// Later passes advance instead of seeking again.
				seekTimeUs = -1L;

				sample = audioCut.segment;

				if (!readOk || (sample != null && sample.data != null)) {
					break;
				}
			}
		} catch (UnsupportedOperationException e) {
			// These three failures all yield null, which callers treat as no more data.
			sample = null;
		} catch(UnknownError e) {
			sample = null;
		} catch (IOException e) {
			sample = null;
		}

		return sample;
	}

	/**
	 * Sets the mixer input count, then for each input sets volume and fades and positions it at
	 * timeUs; seek forces a fresh inBuffer.
	 */
	private void configureInputs(long timeUs, boolean seek) {
		if (this.inputs == null || this.inputs.size() == 0) {
			return;
		}
		getMixer().setInputCount(this.inputs.size());
		for (int i = 0; i < this.inputs.size(); i++) {
			AudioCutRenderer audioCut = this.inputs.get(i);
			boolean needsPositioning = false;

			// Configure per-clip volume automation.
			Cut cut = audioCut.cut;
			cut.prepare();
			// A missing resampler marks a newly created input, which then needs positioning.
			if (audioCut.resampler == null) {
				audioCut.release();
				audioCut.resampler = new AudioResampler();
				needsPositioning = true;
			}
			// The input's index becomes its mixer slot, used later by mixFrame.
			audioCut.lastPosition = i;

			List<Effect> effects = audioCut.cut.getEffects();
			ClipRange audioEffect = effects != null && effects.size() > 0 ? effects.get(0).audioEffect : null;

			// Volume is applied only when the first effect carries an audio range and the cut has
			// a volume entry; otherwise the input is muted.
			if (audioEffect != null && volumes.containsKey(cut)) {
				long cutStartTime = cut.getTimelineStart();
				long cutEndTime = cut.getTimelineEnd();
				TransitionTiming timing = cut.computeTiming();
				double volume = volumes.get(cut);
				// Volume becomes a percentage; 0.75 gives 75.
				int trackVolume = (int) (volume * 100);
				getMixer().setVolume(i, trackVolume);

				Interval interval = audioEffect.fadeIn;
				if (interval != null && -1 != interval.start && (interval.end - interval.start) > 0) {
					long startPosition = timing.timeAt(interval.start);
					long endPosition = timing.timeAt(interval.end);
					// Fades are set in timeline milliseconds; a cut starting at 2000000 us with a
					// fade mapped to 500000 us starts fading at 2500 ms.
					getMixer().setFadeIn(i, (int) ((startPosition + cutStartTime) / 1000L), (int) ((endPosition + cutStartTime) / 1000L));
				} else {
					// Without a fade-in, a zero-length fade sits at the cut start.
					getMixer().setFadeIn(i, (int)(cutStartTime / 1000), (int)(cutStartTime / 1000));
				}
				interval = audioEffect.fadeOut;
				if (interval != null && -1 != interval.start && (interval.end - interval.start) > 0) {
					long startPosition = timing.timeAt(interval.start);
					long endPosition = timing.timeAt(interval.end);
					getMixer().setFadeOut(i, (int) ((startPosition + cutStartTime) / 1000L), (int) ((endPosition + cutStartTime) / 1000L));
				} else {
					// Without a fade-out, a zero-length fade sits at the cut end.
					getMixer().setFadeOut(i, (int)(cutEndTime / 1000), (int)(cutEndTime / 1000));
				}
			} else {
				getMixer().setVolume(i, 0);
			}

			// Determine AudioSample that is suitable to render.
			long nextFrameTime = CutFrameTimer.computeFrameTime(audioCut.cut, timeUs, needsPositioning, seek, false);
			boolean currenFrameHasReached = (audioCut.segment != null) && (nextFrameTime >= audioCut.startUs) && (nextFrameTime < audioCut.endUs);

			// Reading is skipped for an established input with no frame time, or when the current
			// sample already covers the time; only seekTo is then applied.
			boolean needsSkip = !needsPositioning && (-1L == nextFrameTime);
			needsSkip = needsSkip || (currenFrameHasReached);
			if (needsSkip) {
				if (-1L != nextFrameTime) {
					audioCut.seekTo(nextFrameTime);
				}
			} else {
				Sample.AudioSample sample = readSample(audioCut, nextFrameTime);
				// Without data, the cut drops its buffers and fillInputBuffers gives it silent
				// frames.
				if (sample == null || sample.data == null) {
					audioCut.setSegment(null);
					audioCut.inBuffer = null;
					audioCut.outBuffer = null;
				} else {
					audioCut.outBuffer = new SampleBuffer(frameBytes);
					audioCut.setSegment(sample);
					// Only a seek replaces inBuffer; without one and no existing inBuffer, render
					// is not called.
					if (seek) {
						audioCut.inBuffer = new SampleBuffer();
					}
					if(audioCut.inBuffer != null) {
						audioCut.render();
						audioCut.seekTo(nextFrameTime);
					}
				}
			}
		}
	}

	// Releases old inputs whose cut is not part of the new inputs.
	private static void releaseStaleInputs(ArrayList<AudioCutRenderer> newInputs, ArrayList<AudioCutRenderer> oldInputs) {
		// Cuts are matched by identity. A null old list releases nothing.
		if (oldInputs == null) {
			return;
		}
		for (int i = 0; i < oldInputs.size(); ++i) {
			boolean found = false;
			// A null new list releases every old input.
			for (int j = 0; newInputs != null && j < newInputs.size(); j++) {
				if (newInputs.get(j).cut == oldInputs.get(i).cut) {
					found = true;
					break;
				}
			}
			if (!found) {
				final AudioCutRenderer audioCut = oldInputs.get(i);
				audioCut.cut = null;
				audioCut.inBuffer = null;
				audioCut.setSegment(null);
				audioCut.release();
			}
		}
	}

	/**
	 * Feeds each input's outBuffer to its mixer slot with the time in milliseconds, then mixes
	 * into a new frame stamped with timeUs and outputFlags; inputs without an outBuffer are not
	 * fed.
	 */
	private void mixFrame(ArrayList<AudioCutRenderer> inputs, long timeUs) {
		if (inputs.size() == 0) {
			return;
		}

		final int inputCount = inputs.size();
		SampleBuffer mixed = new SampleBuffer(this.frameBytes);
		for (int i = 0; i < inputCount; ++i) {
			AudioCutRenderer input = inputs.get(i);
			SampleBuffer buffer = input.outBuffer;
			if(buffer != null) {
				getMixer().input(input.lastPosition, buffer.buffer, this.frameSamples, (int) (timeUs / 1000));
			}
		}
		getMixer().output(mixed.buffer);

		mixed.presentationTimeUs = timeUs;
		mixed.flags = this.outputFlags;
		this.enqueue(mixed);
	}

	// Starts the audio rendering thread.
	public final void start() {
		// Starts only one thread; stop sets the field back to null.
		if (thread == null) {
			thread = new Thread(
					new Runnable() { 
						public void run() {
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
							try {
								clearQueue();
								Segment previous = null, current = null;
								List<Segment> queuedSegments = null;
								boolean sourceSeeked = false;
								long seekTimeUs = -1;
								long rendereringTimeUs = 0;
								int inputSegmentIndex = -1;
								while (!stopped) {
									// A new list resets state and restarts at index 0 and time 0;
									// continue rechecks seek and stop before loading.
									List<Segment> segments = takePendingSegments();
									if (segments != null) {
										flushed = false;
										endOfStream = false;
										outputFlags = 0;
										sourceSeeked = false;
										clearQueue();
										if (flushPending) {
											restartCodec();
										}
										queuedSegments = segments;
										inputSegmentIndex = 0;
										rendereringTimeUs = 0;
										continue;
									}

									// Picks the first segment ending at or after the seek time;
									// with segments ending at 5 s and 10 s, a seek to 7 s selects
									// index 1. Past the last end, the last segment is used.
									if (seekPosition >= 0) {
										synchronized (timeLock) {
											seekTimeUs = seekPosition;
											rendereringTimeUs = seekPosition;
											seekPosition = -1;
										}
										synchronized (frameLock) {
											dataReady = false;
											outputReady = false;
											flushed = false;
											endOfStream = false;
											outputFlags = 0;
										}

										inputSegmentIndex = -1;
										if (queuedSegments != null) {
											for (int i = 0; i < queuedSegments.size(); ++i) {
												if (queuedSegments.get(i).endTime >= rendereringTimeUs) {
													inputSegmentIndex = i;
													break;
												}
											}
											if (inputSegmentIndex < 0 && queuedSegments.size() > 0) {
												inputSegmentIndex = rendereringTimeUs >= 0 ? queuedSegments.size() - 1 : 0;
											}
										}
										sourceSeeked = false;
										clearQueue();
										if (flushPending) {
											restartCodec();
										}
										// Keeps the old segment in previous so it is unloaded once
										// the reload finishes.
										previous = current;
									}

									// False means the current segment must be loaded and its
									// inputs rebuilt.
									if (!sourceSeeked) {
										if (queuedSegments != null && queuedSegments.size() > 0) {
											current = inputSegmentIndex >= 0 && inputSegmentIndex < queuedSegments.size() ? queuedSegments.get(inputSegmentIndex) : null;
											if (current != null) {
												cacheManager.loadSegment(current, null);
											}
										} else {
											current = null;
										}

										if (current != null) {
											ArrayList<AudioCutRenderer> oldInputs = inputs;
											ArrayList<AudioCutRenderer> newInputs = configureDecoders(current);
											// Renderers reused by configureDecoders are kept; only
											// those whose cut left are released.
											releaseStaleInputs(newInputs, oldInputs);
											inputs = newInputs;
											volumes = AudioCutVolumes.collectVolumes(current);
											// A seek time of -1 continues from the streams'
											// positions instead of seeking.
											configureInputs(seekTimeUs, seekTimeUs != -1);
											if (previous != current) {
												unloadSegment(previous);
											}
										}

										sourceSeeked = true;
									}

									// Frames are produced only while the codec is absent or
									// playing; otherwise the thread waits on producerLock.
									if (!endOfStream && (codec == null || codec.getPlaybackState() == AudioTrack.PLAYSTATE_PLAYING)) {
										// With lastTimeUs at 10000000, the frame at 10020000 is
										// still rendered and time 10050000 emits end of stream.
										if (!endOfStream && rendereringTimeUs > (lastTimeUs + 30000L)) {
											unloadSegment(previous);
											unloadSegment(current);
											endOfStream = true;
											SampleBuffer outputBuffer = new SampleBuffer();
											outputBuffer.presentationTimeUs = rendereringTimeUs;
											outputBuffer.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
											enqueue(outputBuffer);
											synchronized (frameLock) {
												dataReady = true;
												outputReady = true;
												frameLock.notify();
											}
											continue;
										}
										long currentEndTime = current != null ? current.endTime : 0;
										// Crossing the segment end moves to the next index; the
										// next pass loads it.
										if (current != null && rendereringTimeUs >= currentEndTime) {
											previous = current;
											sourceSeeked = false;
											inputSegmentIndex++;
											continue;
										}

										synchronized (frameLock) {
											// Back-pressure at 20 queued frames; after waking, a
											// pending seek or stop is handled before producing.
											if (queueSize() >= 20) {
												try {
													frameLock.wait();
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												synchronized (timeLock) {
													if (seekPosition >= 0) {
														continue;
													}
												}
												if (stopped) {
													continue;
												}
											}
										}

										// With no segment or no inputs, a plain frame-sized buffer
										// is queued to keep time advancing.
										if (inputSegmentIndex == -1 || inputs == null || inputs.size() == 0) {
											SampleBuffer mix = new SampleBuffer(frameBytes);
											mix.presentationTimeUs = rendereringTimeUs;
											mix.flags = outputFlags;
											enqueue(mix);
										} else {
											fillInputBuffers(inputs);
											mixFrame(inputs, rendereringTimeUs);
										}

										synchronized (frameLock) {
											// Consumers are released only once more than 10 frames
											// are queued, so playback starts with a backlog.
											if (queueSize() > 10) {
												dataReady = true;
												outputReady = true;
												frameLock.notify();
											}
											// Advances by one 30 ms frame, matching frameSamples.
											rendereringTimeUs += 30000L;
										}
										// Cleared so later segment reloads continue from the
										// stream position instead of seeking.
										seekTimeUs = -1;
										continue;
									}

									synchronized (producerLock) {
										try {
											producerLock.wait();
										} catch (InterruptedException ignore) {
										}
									}
								}
								// Runs after stop ends the loop: unloads segments, shuts down the
								// codec and unregisters from the cache.
								unloadSegment(current);
								unloadSegment(previous);
								if(codec != null) {
									codec.setSource(null);
									codec.quit();
									codec = null;
								}
								cacheManager.removeListener(decodeListener);
								cacheManager = null;
								synchronized(listLock) {
									pendingSegments = null;
								}
							} catch (Throwable t) {
								// Any throwable is passed to ErrorHandler and ends the thread.
								ErrorHandler.handleError(t);
							}
						}
					},
					TAG
					);
			thread.start();
		}
	}

	/**
	 * Does not join the thread; it wakes both waiters so the loop sees stopped and cleans up
	 * itself.
	 */
	public final void stop() {
		if(cacheManager != null) {
			cacheManager.removeListener(decodeListener);
		}
		stopped = true;
		thread = null;
		synchronized (frameLock) {
			frameLock.notify();
		}
		synchronized (producerLock) {
			producerLock.notify();
		}
	}


	/**
	 * Called only when flushPending is set; a playing codec is stopped and restarted after the
	 * flush.
	 */
	private void restartCodec() {
		codec.flush();
		if(codec.getPlaybackState() == AudioTrack.PLAYSTATE_PLAYING) {
			codec.stopPlayback();
			codec.play();
		}
	}

	/**
	 * Reuses an existing renderer whose cut is equal, so its decode state survives across
	 * segments; virtual cuts and media that is not FlaggedMeta are skipped.
	 */
	private ArrayList<AudioCutRenderer> configureDecoders(final Segment segment) {
		if(segment == null) {
			return null;
		}

		ArrayList<AudioCutRenderer> newInputs = new ArrayList<AudioCutRenderer>();

		for (SegmentItem item : segment.items) {
			if (item instanceof SegmentCut) {
				Cut cut = ((SegmentCut) item).cut;
				MetaData metadata = cut.getMedia();
				if (cut instanceof VirtualCut) {
					continue;
				}

				if(!(metadata instanceof FlaggedMeta)) {
					continue;
				}

				AudioCutRenderer existing = null;
				if(inputs != null) {
					for(AudioCutRenderer audioCut : inputs) {
						if(audioCut.cut.equals(cut)) {
							existing = audioCut;
							break;
						}
					}
				}
				if (existing != null) {
					newInputs.add(existing);
					continue;
				}

				AudioCutRenderer audioCut = new AudioCutRenderer(cut);
				newInputs.add(audioCut);
			}
		}

		return newInputs;
	}

	/**
	 * Shares this instance's monitor with submitSegments; returns null when nothing new was
	 * submitted.
	 */
	synchronized private List<Segment> takePendingSegments() {
		List<Segment> pending = this.pendingSegments;
		this.pendingSegments = null;
		return pending;
	}

	/**
	 * Clears outputReady so takeOutput blocks until frames of the new list are signalled; a second
	 * call before the producer takes the list replaces it.
	 */
	public final synchronized void submitSegments(List<Segment> segments, long timeUs) {
		synchronized (frameLock) {
			this.outputReady = false;
		}
		this.lastTimeUs = timeUs;
		this.pendingSegments = segments;
		synchronized (producerLock) {
			producerLock.notify();
		}
	}

	public final class Output implements AudioDataSource {
		@Override
		public final SampleBuffer nextBuffer() {
			synchronized (frameLock) {
				// An empty queue clears dataReady, so the call blocks until the producer signals
				// more than 10 frames or stop.
				if (queueSize() == 0) {
					dataReady = false;
				}
				while (!dataReady && !stopped) {
					try {
						frameLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			SampleBuffer buffer = dequeue();
			synchronized (frameLock) {
				// A frame taken while outputReady is false, such as right after submitSegments, is
				// dropped and null is returned; notify wakes a producer waiting at 20 frames.
				if (!outputReady) {
					buffer = null;
				}
				frameLock.notify();
			}
			return buffer;
		}

		@Override
		public final void onPlaybackPosition() {
			if (listener != null) {
				// Called only for its side effect of updating currentTimeUs.
				getPlaybackTimeUs();
			}
		}

		@Override
		public final void onEndOfStream() {
			flushed = true;
		}
	}

	/**
	 * The queue's own monitor is separate from frameLock, so size checks stay short.
	 */
	private int queueSize() {
		synchronized (outputQueue) {
			return outputQueue.size();
		}
	}

	private void enqueue(SampleBuffer buffer) {
		synchronized (outputQueue) {
			outputQueue.add(buffer);
		}
	}

	private void clearQueue() {
		synchronized (outputQueue) {
			outputQueue.clear();
		}
	}

	private SampleBuffer dequeue() {
		synchronized (outputQueue) {
			return outputQueue.poll();
		}
	}

	/**
	 * Does nothing once the sink has reported end of stream; otherwise it wakes a producer waiting
	 * for the playing state.
	 */
	public final void resume() {
		if (codec != null && !isFlushed()) {
			codec.play();
			synchronized (producerLock) {
				producerLock.notify();
			}
		}
	}

	public final void pause() {
		if (codec != null) {
			codec.pause();
		}
	}

	public final void suspend() {
		if (codec != null) {
			codec.stopPlayback();
		}
	}

	public final boolean isFlushed() {
		synchronized (frameLock) {
			return flushed;
		}
	}

	/**
	 * Blocks until outputReady, returns null if stopped while waiting, and wakes the producer once
	 * the queue falls below 20.
	 */
	public final SampleBuffer takeOutput() {
		synchronized (frameLock) {
			if (queueSize() == 0) {
				outputReady = false;
			}
			while (!outputReady) {
				try {
					frameLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// stopped is checked only after a wait, so an already ready queue is still served
				// after stop.
				if (stopped) {
					return null;
				}
			}
			SampleBuffer frame = null;
			synchronized (outputQueue) {
				frame = outputQueue.poll();
			}
			if (queueSize() < 20) {
				frameLock.notify();
			}
			return frame;
		}
	}
}
