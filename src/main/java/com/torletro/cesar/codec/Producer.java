/*
 * Renders a timeline of video and audio segments into one AVC/AAC file, doing all the work on a
 * private HandlerThread driven by three messages. MSG_START checks disk space and input files,
 * caches PNG thumbnails for plain titles, builds the SampleMuxer, starts the video renderer, audio
 * renderer and encoders, then posts the first MSG_STEP. Each MSG_STEP interleaves at most one
 * audio buffer and one rendered video frame, keeping each stream from running ahead of the other,
 * drains encoder output and reposts itself until done. Teardown goes through releaseResources and
 * finish, which report completion or delete a partial file.
 */
package com.torletro.cesar.codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.torletro.cesar.errors.CauseWrapperException;
import com.torletro.cesar.errors.DetailedWrapperException;
import com.torletro.cesar.errors.NamedException;
import com.torletro.cesar.errors.NotFoundException;
import com.torletro.cesar.errors.StateException;
import com.torletro.cesar.imaging.VideoSizeHelper;
import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.cesar.renderengine.ResourceCacheManager;
import com.torletro.cesar.renderengine.VideoIterator;
import com.torletro.cesar.renderengine.audio.AudioOutputFormat;
import com.torletro.cesar.renderengine.audio.AudioRenderer;
import com.torletro.cesar.renderengine.audio.SampleBuffer;
import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.FlaggedMeta;
import com.torletro.cesar.timeline.MetaData;
import com.torletro.cesar.timeline.MultiPathMeta;
import com.torletro.cesar.timeline.PlainTitle;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentBuilder;
import com.torletro.cesar.timeline.SegmentCut;
import com.torletro.cesar.timeline.SegmentItem;
import com.torletro.cesar.timeline.VirtualCut;
import com.torletro.media.MediaMuxerWrapper;
import com.torletro.media.video.VideoFrameFetcher;
import com.torletro.util.DebugUtil;
import com.torletro.util.DeviceProfile;
import com.torletro.util.FileUtils;
import com.torletro.util.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Producer {
  private static final String TAG = Producer.class.getSimpleName();
  /**
   * Starts true so the first generateThumbnails call in the process deletes the .produce
   * directory; it is set false there and not reset in this class.
   */
  private static transient boolean cacheCleared = true;

  /**
   * Values held in the state field: IDLE at construction, RUNNING after MSG_START, RELEASED after
   * releaseResources, and STOPPED when finish tears down a production that was not yet released.
   */
  private static final class ProductionState {
    private ProductionState() { }

    public static final int IDLE = 1;
    public static final int RUNNING = 2;
    public static final int RELEASED = 3;
    public static final int STOPPED = 4;

    private static final int[] VALUES = {
        IDLE, RUNNING, RELEASED, STOPPED
    };
  }

  /**
   * Static, so it is shared by every Producer; MSG_START writes it and finish reads it to log the
   * elapsed time.
   */
  private static final class ProductionClock {
    public static long startNanos;
  }

  // message types
  private static final int MSG_START = 0;
  private static final int MSG_STEP = 1;
  private static final int MSG_RELEASE = 2;

  private final Object lock = new Object();
  private final Context context;
  private final ResourceCacheManager renderContext;
  private final EncodeFormat config;
  private final long frameDurationUs;
  private final MediaFormat videoFormat;
  private final MediaFormat audioFormat;
  /**
   * Created in MSG_START and nulled by releaseResources, so it is null before start and after
   * release.
   */
  private SampleMuxer writer = null;
  private int state = ProductionState.IDLE;
  public ProductionListener listener = null;
  private VideoIterator videoRenderer = null;
  private AudioRenderer audioRenderer = null;
  private boolean rotated;
  private boolean rendererReady = false;
  /**
   * Set by a failed space check or by releaseResources; once true, MSG_STEP returns early and
   * stops reposting itself.
   */
  private boolean done = false;
  private boolean allFramesWritten = false;
  private int currentClipIndex = 0;
  /**
   * Index of the clip scheduled to follow the current one, or -1 when none is pending.
   */
  private int nextClipIndex = -1;
  private int frameCount = 0;
  private final List<Segment> videoClips, audioClips;
  private final long totalDurationUs;
  /**
   * 2,000,000 µs (2 s); a following clip is scheduled only once the current clip's end is this
   * close to producedTime.
   */
  private final long maxSegmentGap;
  /**
   * Presentation time of the last audio buffer written, which acts as the reference clock that
   * video frames must not pass.
   */
  private long producedTime = 0;
  private long nextClipStart;
  private String outputDir;

  // Engine renderer callbacks
  private final VideoIterator.EngineListener rendererCallback =
      new VideoIterator.EngineListener.EngineListenerAdapter() {
    @Override
    public void onInitialized() {
      // Polled by prepareVideo every 10 ms; the production thread blocks until this is set.
      rendererReady = true;
    }

    @Override
    public final void onRenderDone() {
      // wake up the producer thread waiting for the rendered frame
      synchronized (lock) {
        lock.notify();
      }
    }

    @Override
    public final void onFrameRendered(int width, int height, long presentationTimeUs) {
      // Negative timestamps are skipped, so no pixels are read back for them.
      if (presentationTimeUs >= 0) {
        MediaEncoder.VideoEncoder encoder = writer.videoEncoder;
        // without an input surface the rendered pixels are copied into the encoder input buffer
        if (encoder.inputSurface == null && encoder.started) {
          // Rows are read with 4-byte alignment, which RGBA rows of any width already meet, so the
          // buffer holds width*height*4 tightly packed bytes.
          GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
          GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
              encoder.convertBuffer);
          // A timeout of -1 blocks until an input buffer is free, so a stalled encoder stalls the
          // render callback.
          int index = encoder.codec.dequeueInputBuffer(-1L);
          if (index < 0) {
            Log.e(MediaEncoder.TAG, "Could not dequeue video encoder input buffer.");
          } else {
            // Converts the RGBA readback into the encoder's input layout in place, then queues
            // frameBytes bytes stamped with the frame's presentation time.
            encoder.colorConverter.convert(encoder.convertBuffer, encoder.inputBuffers[index], width, height);
            encoder.codec.queueInputBuffer(index, encoder.inputBuffers[index].position(),
                encoder.frameBytes, presentationTimeUs, 0);
          }
        }
      }
    }
  };

  /**
   * Callbacks are invoked on the production thread; each call site checks for a null listener
   * except the thumbnail progress calls.
   */
  public interface ProductionListener {
    /** Resources are prepared and production is about to start. */
    void onPrepared();

    /**
     * @param progress
     *          Production progress ranged in [0, 100].
     */
    void onProgress(int progress);

    /**
     * Occurs when the entire production is finished without any error.
     */
    void onFinished();

    /**
     *  Update generating thumbnail progress.
     * @param progress
     *          Production progress ranged in [0, 99].
     */
    void onThumbnailProgress(int progress);
  }

  public Producer(Context context, EncodeFormat config, List<Segment> videos, List<Segment> audios,
      boolean isFilterIntro, boolean rotated) {
    this.context = context;
    if (VideoSizeHelper.isBlacklistedDevice()) {
      Log.d(TAG, "checkProductionFormat: GLVendorEncoder16Limitation: before: " + config);
      // Rounds each dimension down to a multiple of 16, e.g. width 1080 becomes 1072 and height
      // 1920 is unchanged; the caller's config object is changed.
      if (config.width % 16 > 0)
        config.width -= (config.width % 16);
      if (config.height % 16 > 0)
        config.height -= (config.height % 16);
      Log.d(TAG, "checkProductionFormat: GLVendorEncoder16Limitation: after: " + config);
    }
    // On this device class the intro is treated as filtered, which in turn forces frame caching on
    // below.
    isFilterIntro |= VideoSizeHelper.isSc8830Device();

    boolean useCacheFrame = false;
    DeviceProfile.Entry deviceInfo = DeviceProfile.current();
    if (deviceInfo != null) {
      useCacheFrame = deviceInfo.useCacheFrame;
    }
    useCacheFrame |= isFilterIntro;
    renderContext = new ResourceCacheManager(context, true);
    renderContext.allowCache = useCacheFrame;

    // init properties
    currentClipIndex = 0;
    nextClipIndex = -1;
    producedTime = 0;
    allFramesWritten = false;

    final AudioOutputFormat audioOutputFormat = new AudioOutputFormat();
    audioOutputFormat.outputSampleRate = config.sampleRate;
    audioOutputFormat.outputChannelCount = config.channelCount;

    this.config = config;
    // Whole microseconds per frame, truncated: at 30 fps, 1/30 * 1e6 = 33333.33 gives 33333.
    this.frameDurationUs = (long) (1.0 / this.config.frameRate * 1E06);

    final MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.width, config.height);
    // Surface color format, so the encoder is set up to take frames from an input surface.
    video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    video.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
    video.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
    // One-second key-frame interval.
    video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    this.videoFormat = video;

    final MediaFormat audio =
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.sampleRate, config.channelCount);
    audio.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
    audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    this.audioFormat = audio;

    this.rotated = rotated;
    this.videoRenderer = new VideoIterator(false, true, rotated, renderContext);
    this.audioRenderer = new AudioRenderer(audioOutputFormat, renderContext);

    this.videoClips = videos;
    this.audioClips = audios;
    // Duration is the later of the last video segment's and last audio segment's endTime; an empty
    // list contributes 0.
    this.totalDurationUs = Math.max(
        videos.size() > 0 ? videos.get(videos.size() - 1).endTime : 0,
        audios.size() > 0 ? audios.get(audios.size() - 1).endTime : 0
    );

    this.renderContext.updateCacheInfo(videos.size(), audios.size(), totalDurationUs);
    final HandlerThread handlerThread = new HandlerThread("ProductionHandlerCallback");
    handlerThread.start();

    // All messages run on this looper one at a time, so the START, STEP and RELEASE handlers never
    // overlap.
    handler = new Handler(handlerThread.getLooper(), new HandlerCallback());
    maxSegmentGap = 2000000L;
  }

  public final Handler handler;

  private final class HandlerCallback implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
      try {
        switch (msg.what) {
          case MSG_START: {
            // Recorded before any preparation, so the logged total includes thumbnail generation.
            ProductionClock.startNanos = System.nanoTime();
            done = false;
            state = ProductionState.RUNNING;

            nextClipIndex = -1;
            final File videoFile = new File(config.outputPath);
            // Keeps the directory part of the absolute path, e.g. /data/out/movie.mp4 gives
            // /data/out, which later steps check for free space.
            outputDir = videoFile.getAbsolutePath()
                .substring(0, videoFile.getAbsolutePath().lastIndexOf(File.separator));
            // A failed check sets done and skips preparation, but the step below is still posted;
            // that step checks space again before doing any work.
            if (checkFreeSpace(outputDir)) {
              // check input files
              validateInputFiles();

              // generate thumbnails
              generateThumbnails();

              writer = new SampleMuxer(config.outputPath, videoFormat, rotated, audioFormat);

              // prepare opengl resources
              try {
                prepareVideo();
              } catch (IllegalStateException e) {
                throw new StateException(e);
              } catch (Throwable e) {
                throw new CauseWrapperException(e);
              }

              // prepare audio resource
              try {
                audioRenderer.start();
                // Audio runs to the last audio segment's endTime, which may be shorter than
                // totalDurationUs when video runs longer.
                audioRenderer.submitSegments(audioClips,
                    audioClips.size() > 0 ? audioClips.get(audioClips.size() - 1).endTime : 0L);
                audioRenderer.seek(0L);
                // Wakes one thread waiting on the audio renderer's producerLock after the seek, so
                // output can start filling.
                synchronized (audioRenderer.producerLock) {
                  audioRenderer.producerLock.notify();
                }
              } catch (IllegalStateException e) {
                throw new StateException(e);
              } catch (Throwable e) {
                throw new DetailedWrapperException(e);
              }

              if (writer.videoEncoder != null) {
                writer.videoEncoder.start();
              }
              if (writer.audioEncoder != null) {
                writer.audioEncoder.start();
              }
              // Starts at clip 0; an empty video list throws here and is handled by the outer
              // catch.
              videoRenderer.setSegment(videoClips.get(currentClipIndex));

              if (listener != null && !done) {
                listener.onPrepared();
              }
            }
            handler.sendEmptyMessage(MSG_STEP);
            break;
          }

          case MSG_STEP: {
            try {
              if (allFramesWritten || checkFreeSpace(outputDir)) {
                if (done) {
                  return true;
                }
                if (producedTime < totalDurationUs) {
                  // check for the next clip every frame
                  if (videoClips.size() > currentClipIndex + 1 && nextClipIndex < 0) {
                    final Segment currentClip = videoClips.get(currentClipIndex);
                    // transition occurred only if next clip is close enough to current clip
                    if (currentClip.endTime - producedTime <= maxSegmentGap)
                      nextClipIndex = currentClipIndex + 1;
                    // Set even when the gap is too large; the switch below is taken only when
                    // nextClipIndex was set.
                    nextClipStart = currentClip.endTime;
                  }

                  // expected average production time for the next frame
                  final long frameTimeUs = frameCount * 1_000_000L / config.frameRate;

                  // only if audio does not go ahead of the video
                  if (producedTime <= frameTimeUs) { // drain audio buffer
                    final SampleBuffer audioBuffer = audioRenderer.takeOutput();
                    if (audioBuffer != null) { // push audio output
                      final MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                      audioBufferInfo.set(0, audioBuffer.capacity, audioBuffer.presentationTimeUs,
                          audioBuffer.flags);
                      writer.writeAudio(
                          audioBuffer.getArray(), audioBuffer.getPosition(), audioBufferInfo);
                      producedTime = audioBuffer.presentationTimeUs;
                    } else {
                      // Leaves the switch without rendering; the finally block still reposts
                      // MSG_STEP, so the step is retried until audio output is ready.
                      break;
                    }
                  }

                  // switch to the next clip once the video reaches its start
                  if (nextClipIndex > 0 && frameTimeUs >= nextClipStart) {
                    videoRenderer.setSegment(videoClips.get(nextClipIndex));
                    currentClipIndex = nextClipIndex;
                    nextClipIndex = -1;
                  }

                  // need to check again after transition occurred
                  if (frameTimeUs <= producedTime) { // make sure the video does not go ahead of the audio
                    frameCount++;
                    synchronized (lock) {
                      try {
                        videoRenderer.renderer.setTimestamp(frameTimeUs);
                        videoRenderer.prepareNext(frameTimeUs, frameDurationUs, false);
                        videoRenderer.awaitReady();
                      } catch (Exception e) {
                        // A renderer state failure is re-thrown naming the media path of the first
                        // cut in the current clip that has media, so the error points to a source
                        // file.
                        if (e instanceof IllegalStateException
                            && nextClipIndex < videoClips.size()) {
                          for (SegmentItem item : videoClips.get(currentClipIndex).items) {
                            if (item instanceof SegmentCut) {
                              MetaData media = ( (SegmentCut)item ).cut.getMedia();
                              if (media != null) {
                                throw new NamedException(media.getPath(), e.getMessage(), e);
                              }
                            }
                          }
                        }
                        throw e;
                      }
                      // The lock has been held since before awaitReady, so onRenderDone cannot
                      // notify until wait() releases it. The renderer's wake-up therefore cannot
                      // be lost before this thread starts waiting.
                      lock.wait();
                    }
                  }

                  // drain video buffer
                  try {
                    // Drains encoded output up to the current times without ending the stream; on
                    // failure resources are released first so the outer catch skips a second
                    // release.
                    writer.drainOutput(frameTimeUs, producedTime, false);
                  } catch (IllegalStateException e) {
                    releaseResources();
                    throw e;
                  }
                } else { // make sure the audio is done
                  // exact expected production time for this frame
                  final long frameTimeUs = frameCount * 1_000_000L / config.frameRate;
                  // final drain
                  boolean loop;
                  try {
                    // End-of-stream drain; it is repeated on each step until it returns false.
                    loop = writer.drainOutput(frameTimeUs, producedTime, true);
                  } catch (IllegalStateException e) {
                    releaseResources();
                    throw e;
                  }
                  if (!loop) {
                    // Both flags are set together, which makes the finally block call
                    // finish(false) instead of reposting.
                    allFramesWritten = true;
                    done = true;
                  }
                }

                // wait while production is not running
                if (state != ProductionState.RUNNING) {
                  synchronized (lock) {
                    lock.wait();
                  }
                }

                if (listener != null) {
                  // E.g. producedTime 1,500,000 of totalDurationUs 6,000,000 reports 25; the
                  // result is capped at 100.
                  int percent = (int) ((float)producedTime / totalDurationUs * 100f);
                  listener.onProgress(Math.min(percent, 100));
                }
              } else {
                // Disk space ran low mid-production, so the partial output is deleted; the space
                // check is skipped once all frames are written.
                finish(true);
              }
            } finally {
              // When done is true but not all frames were written, as after an error or release,
              // nothing more is posted and the loop ends.
              if (allFramesWritten && done) {
                finish(false);
              } else if (!done) {
                handler.sendEmptyMessage(MSG_STEP);
              }
            }
            break;
          }

          case MSG_RELEASE:
            releaseResources();
            break;
          default:
            return false;
        }
      } catch (Throwable e) {
        // Any failure in a handler is reported, resources are freed unless already released, and
        // the message is marked unhandled.
        ErrorHandler.handleError(e);
        if (state != ProductionState.RELEASED) {
          releaseResources();
        }
        return false;
      }
      return true;
    }
  }

  private void releaseResources() {
    // Setting done first makes any queued MSG_STEP return without working.
    done = true;
    if (audioRenderer != null) {
      audioRenderer.stop();
    }
    audioRenderer = null;

    if (videoRenderer != null) {
      videoRenderer.release();
      videoRenderer = null;
    }

    if (writer != null) {
      final SampleMuxer muxer = writer;
      // The muxer wrapper is stopped only if it was started, then its platform muxer is released
      // and nulled; failures during this cleanup are ignored.
      muxer.release();
      try {
        if (muxer.started) {
          muxer.muxer.muxer.stop();
        }
        final MediaMuxerWrapper wrapper = muxer.muxer;
        if (wrapper.muxer != null) {
          wrapper.muxer.release();
          wrapper.muxer = null;
        }
      } catch (Exception ignored) {}
    }
    writer = null;

    renderContext.stop();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // quitSafely lets messages already due run before the looper stops; older platforms only
      // have quit.
      handler.getLooper().quitSafely();
    } else {
      handler.getLooper().quit();
    }
    state = ProductionState.RELEASED;
  }

  private void finish(boolean hasError) {
    // Skips teardown if releaseResources already ran, so resources are never released twice via
    // this path.
    if (state != ProductionState.RELEASED) {
      releaseResources();
      state = ProductionState.STOPPED;
      frameCount = 0;
    }
    if (hasError) {
      Log.w(TAG, "errorHappens... deleting file...");
      File targetFile = new File(config.outputPath);
      if (targetFile.exists()) {
        //noinspection ResultOfMethodCallIgnored
        targetFile.delete();
      }
    }
    // Completion is reported only after the final drain finished and no error happened.
    if (listener != null && allFramesWritten && !hasError) {
      long estimateTime = System.nanoTime() - ProductionClock.startNanos;
      Log.i(TAG, "Total time: " + estimateTime / 1_000_000 + "ms");
      listener.onFinished();
    }
  }
  private boolean checkFreeSpace(String outputDir) {
    long freeSize = VideoSizeHelper.getAvailableSpace(outputDir);
    // Threshold is 100 MiB, i.e. 104,857,600 bytes.
    if (freeSize < 100l*1024*1024) { // min disk available space 100MB
      ErrorHandler.report(
          ErrorHandler.newError(ErrorHandler.ErrorType.STORAGE_FULL,
              ErrorHandler.ErrorExtra.EXTRA_NONE,
              "Producing fail!",
              new RuntimeException("Disk available size:" + freeSize + " for " + outputDir)));
      done = true;
      return false;
    }
    return true;
  }

  private void prepareVideo() {
    videoRenderer.listener = rendererCallback;
    videoRenderer.setViewSize(config.width, config.height);
    // Renders into the video encoder's input surface when one exists; otherwise no surface is set
    // and frames reach the encoder through onFrameRendered.
    videoRenderer.setOutput(null,
        (writer.videoEncoder != null)? writer.videoEncoder.createInputSurface(): null);
    videoRenderer.renderer.prepare();
    videoRenderer.start();

    renderContext.setMaxFrameSize(2048);

    // Busy-waits on the flag set by onInitialized; there is no timeout, so a renderer that never
    // initializes blocks the production thread.
    while (!rendererReady) {
      Log.w(TAG, "doPrepareVideo: Video renderer does not initialize correctly... waiting...");
      SystemClock.sleep(10);
    }
  }

  private void validateInputFiles() {
    final List<Cut> allCuts = SegmentBuilder.getAllCuts(videoClips);
    allCuts.addAll(SegmentBuilder.getAllCuts(audioClips));
    final Set<String> visited = new HashSet<>();
    for (Cut c: allCuts) {
      final MetaData meta = c.getMedia();
      // Only these three media kinds are checked; other cuts are skipped.
      if (meta instanceof FlaggedMeta || meta instanceof PlainTitle
            || meta instanceof MultiPathMeta) {
        final String media = meta.getPath();
        if (DebugUtil.isEmpty(media)) {
          continue;
        }
        // Each distinct path is checked once; a missing file throws NotFoundException carrying the
        // timeline start of the first cut that uses it.
        if (visited.contains(media)) {
          continue;
        }
        final File mediaFile = new File(media);
        if (!mediaFile.exists() || !mediaFile.isFile()) {
          throw new NotFoundException(media, c.getTimelineStart());
        }
        visited.add(media);
      }
    }
  }

  private void generateThumbnails() throws IOException {
    final File cacheDir;

    final File filesDir = FileUtils.getFilesDirectory(context);
    // Without a files directory no thumbnails are generated and plain titles keep their original
    // media.
    if (filesDir == null) {
      cacheDir = null;
    } else {
      cacheDir = new File(filesDir, ".produce");
      if (cacheCleared) { // clear the cached thumbnails once per process
        cacheCleared = false;
        FileUtils.deleteRecursively(cacheDir);
      }
      FileUtils.ensureDirectory(cacheDir);
      FileUtils.createNoMediaFile(cacheDir);
    }

    if (cacheDir != null) {
      // extract all plain titles
      List<VirtualCut> plainTitles = SegmentBuilder.getAllVirtualCuts(videoClips);
      // Iterates backwards so removing an element does not shift the indexes still to visit.
      for (int i = plainTitles.size() - 1; i >= 0; i--) {
        if (!(plainTitles.get(i).getMedia() instanceof PlainTitle)) {
          plainTitles.remove(i);
        }
      }
      // Sorting by source path groups titles from the same file, so one extractor is opened per
      // distinct path.
      Collections.sort(plainTitles, new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
          VirtualCut a = ( (VirtualCut)lhs );
          VirtualCut b = ( (VirtualCut)rhs );
          return a.getMedia().getPath().compareTo(b.getMedia().getPath());
        }
      });

      String path = null;
      VideoFrameFetcher extractor = null;

      try {
      // Stops early if production was marked done during thumbnail work.
      for (int i = 0; !done && i < plainTitles.size(); i++) {
        VirtualCut plainTitle = plainTitles.get(i);
        if (!DebugUtil.isEqual(path, plainTitle.getMedia().getPath())) {
          path = plainTitle.getMedia().getPath();
          if (extractor != null) {
            extractor.release();
            extractor = null;
          }
          extractor = openThumbnailExtractor(path, plainTitle.frameTime);
          listener.onThumbnailProgress(computeProgress(i, plainTitles.size(), 0.3333f));
        }
        final File mediaFile = new File(plainTitle.getMedia().getPath());
        // The cache key combines path, modification time, size and frame time, so a changed source
        // file or frame yields a new thumbnail file.
        final String thumbName = DebugUtil.hash(mediaFile.getAbsolutePath(),
            String.valueOf(mediaFile.lastModified()), String.valueOf(mediaFile.length()),
            String.valueOf(plainTitle.frameTime));
        final File thumbFile = new File(cacheDir, thumbName);
        Bitmap thumbnail;
        // An existing file with this key is reused without extracting.
        if (thumbFile.exists()) {
          SystemClock.sleep(0);
          thumbnail = null;
        } else {
          thumbnail = extractFrame(
              extractor, plainTitle.getMedia().getPath(), plainTitle.frameTime);
          listener.onThumbnailProgress(computeProgress(i, plainTitles.size(), 0.6667f));
          FileOutputStream fos = null;
          try {
            fos = new FileOutputStream(thumbFile);
            //noinspection ConstantConditions
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
          } catch (FileNotFoundException e) {
            throw new NotFoundException(plainTitle.getMedia().getPath(), plainTitle.frameTime);
          } finally {
            IoUtils.closeQuietly(fos);
          }
        }

        // The title is rewired to the cached PNG, so later rendering reads the thumbnail instead
        // of the video.
        final MetaData meta = new MultiPathMeta();
        meta.setPath(thumbFile.getAbsolutePath());
        plainTitle.setMedia(meta);
        listener.onThumbnailProgress(computeProgress(i, plainTitles.size(), 1f));
      }
      // Final thumbnail progress is 99, matching the cap in computeProgress.
      listener.onThumbnailProgress(99);
      } finally {
      if (extractor != null) {
        extractor.release();
      }
      }
    }
  }

  /**
   * Progress across all items, capped at 99; e.g. part 1 of 4 at 0.6667 gives (1.6667 * 100 / 4) =
   * 41.
   */
  private static int computeProgress(int part, int total, float partProgress) {
    return Math.min((int)((part + Math.min(partProgress, 1f)) * 100f / total), 99);
  }

  private VideoFrameFetcher openThumbnailExtractor(String path, long frameTime) throws IOException {
    try {
      File f = new File(path);
      if (!f.exists()) {
        throw new FileNotFoundException();
      }
      VideoFrameFetcher.Builder builder = new VideoFrameFetcher.Builder(path);
      builder.preferSoftwareCodec = true;
      // The first fetcher only reads the selected track's width and height and is always released
      // before the real extractor is built.
      final VideoFrameFetcher temp = builder.build();
      final int sourceWidth;
      final int sourceHeight;
      try {
        temp.start();
        temp.checkStarted();
        final MediaFormat trackFormat = temp.trackFormats.get(temp.selectedTrack);

        sourceWidth = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
        sourceHeight = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
      } finally {
        temp.release();
      }

      // Targets two pixels less than the source in each dimension, e.g. 1920x1080 becomes
      // 1918x1078; sizes of 2 or less fall back to the output size.
      final int scaleWidth = sourceWidth > 2 ? sourceWidth - 2 : config.width;
      final int scaleHeight = sourceHeight > 2 ? sourceHeight - 2 : config.height;
      VideoFrameFetcher.Builder builder2 = new VideoFrameFetcher.Builder(path);
      builder2.preferSoftwareCodec = true;
      builder2.targetWidth = scaleWidth;
      builder2.targetHeight = scaleHeight;
      final VideoFrameFetcher extractor = builder2.build();

      try {
        extractor.start();
      } catch (Throwable e) {
        // A fetcher that fails to start is released here, so only a started extractor is ever
        // returned.
        extractor.release();
        throw e;
      }
      return extractor;
    } catch (FileNotFoundException notFound) {
      throw new NotFoundException(path, frameTime);
    } catch (RuntimeException e) {
      if (!new File(path).exists()) {
        throw new NotFoundException(path, frameTime);
      }
      throw new NamedException(path, e.getMessage(), e);
    }
  }

  private static Bitmap extractFrame(VideoFrameFetcher extractor, String path, long frameTime) {
    try {
      Bitmap thumbnail;
      long fetchStart = System.currentTimeMillis();
      try {
        // CLOSEST seeks to the frame nearest frameTime; a failed seek or a timeout yields a 1x1
        // black bitmap instead of failing the production.
        thumbnail = extractor.getFrame(frameTime, VideoFrameFetcher.SeekMode.CLOSEST);
      } catch (IllegalArgumentException seekFailed) {
        Log.w(TAG, "Cannot extract video frame.", seekFailed);
        thumbnail = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        thumbnail.eraseColor(Color.BLACK);
      } catch (VideoFrameFetcher.FrameUnavailableException timedOut) {
        Log.w(TAG, "Cannot extract video frame cause of timed out: "
            + (System.currentTimeMillis() - fetchStart) + "ms", timedOut);
        thumbnail = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        thumbnail.eraseColor(Color.BLACK);
      }
      return thumbnail;
    } catch (RuntimeException e) {
      if (!new File(path).exists()) {
        throw new NotFoundException(path, frameTime);
      }
      throw new NamedException(path, e.getMessage(), e);
    }
  }
}
