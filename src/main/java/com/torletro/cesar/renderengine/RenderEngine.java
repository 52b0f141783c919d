/*
 * Runs a small media player in which callers post status requests (prepare, seek, play, pause,
 * terminate) that a dedicated render thread takes one at a time and carries out against an audio
 * renderer and a video iterator. The request object is a single slot: a new request overwrites any
 * pending one, and the render thread clears it when taking it. While the status is PLAY and no
 * request is pending, the thread paces video frames against the audio playback clock, rendering,
 * dropping or waiting per frame and switching segments as playback crosses their end times. Status
 * is guarded by statusLock, segment lists by segmentLock, and the pending request by its own
 * monitor, which the render thread also waits on while idle so that a new request wakes it.
 * Listeners get events from the render thread, plus a video-ready event from the video iterator's
 * frame callback.
 */
package com.torletro.cesar.renderengine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.torletro.cesar.imaging.TimeSegment;
import com.torletro.cesar.render.GLRenderObj;
import com.torletro.cesar.renderengine.audio.AudioOutputFormat;
import com.torletro.cesar.renderengine.audio.AudioRenderer;
import com.torletro.cesar.renderengine.audio.AudioRendererThread;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.Segment;

import java.util.List;

public class RenderEngine
{
    private static final String TAG = RenderEngine.class.getSimpleName();

    /** 
     * Render status
     */
    public enum RenderStatus {
        RENDER_STATUS_NONE,          /** undefined */
        RENDER_STATUS_PREPARE,       /** initial seeking -- initialize a series of resource instances */
        RENDER_STATUS_READY,         /** movie has prepared */
        RENDER_STATUS_PAUSE,         /** pause playback */
        RENDER_STATUS_PLAY,          /** playback */
        RENDER_STATUS_SEEK,          /** seeking */
        RENDER_STATUS_SEEK_VIDEO_ONLY, /** seek video renderer only */
        RENDER_STATUS_SEEK_AND_PLAY, /** to play during seeking */
        RENDER_STATUS_TERMINATED,    /** stop playback */
        RENDER_STATUS_FASTSEEK,      /** fast seek */
        RENDER_STATUS_PLAY_COMPLETED /** reached the time end during playback */
    };

    /**
     * Every call in this class ignores the boolean result of onRenderEvent. VIDEO_READY is raised
     * from the video iterator's frame-ready callback; the other events are raised by the render
     * thread.
     */
    public interface RenderListener
    {
        /**  Render Event
         */        
        int RENDER_EVENT_READY = 1;
        int RENDER_EVENT_PLAY_COMPLETED = 2;
        int RENDER_EVENT_SEEK_DONE = 4;
        int RENDER_EVENT_PLAY = 5;
        int RENDER_EVENT_PAUSE = 6;
        int RENDER_EVENT_VIDEO_READY = 7;
              
        /** RenderEngine reports rendering events.
         *
         *  @param movie Movie
         *  @param event Event ID
         */        
        boolean onRenderEvent(Movie movie, int event);
    }

    /**
     * Holds at most one pending request: a status of RENDER_STATUS_NONE means nothing is pending,
     * and the time is in microseconds.
     */
    private static final class RenderRequest {
        RenderStatus status = RenderStatus.RENDER_STATUS_NONE;
        long time = 0;
    };

    private RenderThread renderThread = null;
    /**
     * Also breaks the PREPARE wait loop in the render thread while the video renderer has not
     * reported initialization.
     */
    public boolean terminated = false; // to stop the time-consuming seeking immediately
    public boolean playing = false; // indicate the engine is playing or paused
    public boolean seeking = false; // indicate the engine is seeking
    /**
     * True on the render thread from the start of a seek until the video for the target frame is
     * ready.
     */
    public boolean seekInProgress = false;
    /**
     * Set only by the render thread when handling TERMINATED; it ends the run loop at the top of
     * its next pass and makes getCurrentTime return 0.
     */
    private boolean stopped = false; // to stop the engine thread immediately

    /**
     * The status the render thread is acting on, distinct from the requested status; read and
     * written only under statusLock.
     */
    private RenderStatus status = RenderStatus.RENDER_STATUS_NONE;

    /**
     * Its monitor guards the pending request and doubles as the wake-up signal for the render
     * thread's idle and pacing waits.
     */
    private final RenderRequest request = new RenderRequest();

    public Movie videoData = null;
    public List<Segment> videoSegments = null;
    public List<Segment> audioSegments = null;
    public RenderListener listener = null;

    public ResourceCacheManager cacheManager = null;
    public VideoIterator videoIterator = null;

    private AudioRenderer audioRenderer = null;

    /**
     * Callers replacing videoData, videoSegments or audioSegments should hold this lock, since the
     * render thread snapshots them under it and findSegmentIndex and getEndTime read them under
     * it.
     */
    public final Object segmentLock = new Object();
    private final Object statusLock = new Object();

    private long lastSeekTime = -1L;

    private long lastPosition = 0;

    // how close playback must be to the end of a segment before the next one is loaded
    public long seekTolerance = 0;

	/**
	 * Set by the video iterator's onInitialized callback; a PREPARE request spins until this
	 * becomes true or the engine is terminated.
	 */
	private boolean videoReady = false;

    /**
     * Builds the cache manager, video iterator and audio renderer, starts the audio output thread
     * and the video iterator, then starts the render thread, so the engine is live as soon as
     * construction returns.
     */
    public RenderEngine(Context context, boolean fullFrame)
    {
        // Initialize a video renderer
        cacheManager = new ResourceCacheManager(context, false);

        // Create an engine and assign engine listener
        {
            // reqGlEsVersion packs the major version in the upper 16 bits, so devices reporting
            // OpenGL ES 2.0 or lower get the video iterator with its MediaCodec path disabled.
            final boolean disableMediaCodec = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion <= 0x20000;
            videoIterator = new VideoIterator(disableMediaCodec, false, fullFrame, cacheManager);
        }

        // Initialize a audio renderer
        audioRenderer = new AudioRenderer(new AudioOutputFormat(), cacheManager);

        {
            // The audio renderer's codec is an output thread fed by the renderer's own inner
            // Output source, with periodic notifications turned on before the source is attached.
            AudioRenderer ar=audioRenderer;
            ar.codec = new AudioRendererThread();
            ar.codec.enablePeriodicNotification();
            ar.codec.setSource(ar.new Output());
        }

        // Start the audio renderer thread
        {
            AudioRenderer ar=audioRenderer;
            if (ar.codec != null)
            {
                // Marks a flush as pending before the output thread is started and told to play.
                ar.flushPending = true;
                ar.codec.start();
                ar.codec.play();
            }
        }
       audioRenderer.start();
       // onInitialized flips videoReady so a waiting PREPARE can proceed; onFrameReady forwards
       // each ready frame to the engine listener as RENDER_EVENT_VIDEO_READY.
       videoIterator.listener = new VideoIterator.EngineListener.EngineListenerAdapter(){
			@Override
			public final void onInitialized()
			{
				videoReady=true;
			}
			@Override
			public final void onFrameReady()
			{
				if(RenderEngine.this.listener!=null)
					RenderEngine.this.listener.onRenderEvent(RenderEngine.this.videoData,RenderListener.RENDER_EVENT_VIDEO_READY);
			}
        };
       // The GL thread reports onInitialized to the listener above.
       videoIterator.start();
       // Starting the render thread last means it begins only after the audio and video parts it
       // drives exist.
       start();
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls start a single render thread.
     */
    public final synchronized void start()
    {
        if(renderThread == null)
        {
            Log.i(TAG, "Start RenderEngine");
            renderThread = new RenderThread();
            renderThread.start();
        }
    }

    /**
     * Sets the flags first so a PREPARE waiting for video and the play loop stop at once, then
     * posts TERMINATED, which superseding any pending seek also cancels active video segment
     * loads.
     */
    public final void terminate()
    {
        terminated = true; // to stop the time-consuming seeking immediately
        playing = false;  // to stop the playback immediately
        requestStatus(RenderStatus.RENDER_STATUS_TERMINATED, 0, true);
    }

    /**
     * Clears playing so a seek taken before this request leaves audio paused, then posts PAUSE for
     * the render thread.
     */
    public final void pause()
    {
        playing = false;
        requestStatus(RenderStatus.RENDER_STATUS_PAUSE, 0, true);
    }

    /**
     * Reflects the status the render thread has applied, not a pending request, so right after
     * requestStatus(PLAY) this can still return false.
     */
    public final boolean isPlaying()
    {
        synchronized (statusLock)
        {
            return status == RenderStatus.RENDER_STATUS_PLAY;
        }
    }

    public final RenderStatus getStatus()
    {
        synchronized (statusLock)
        {
            return status;
        }
    }

    /**
     * The end of the timeline is the end time of the last video segment, or 0 when there are none.
     */
    public final long getEndTime()
    {
        synchronized (segmentLock)
        {
            long endTime = 0;

            if (videoSegments != null && videoSegments.size() > 0)
            {
                endTime = videoSegments.get(videoSegments.size()-1).endTime;
            }

            return endTime;
        }
    }

    /**
     * The current position comes from the audio renderer's playback clock, in microseconds.
     */
    public final long getCurrentTime()
    {
        long currentTime = 0;

        if(audioRenderer != null && !stopped)
        {
            currentTime = audioRenderer.getPlaybackTimeUs();

            // Once audio has flushed, the clock may have run past the timeline; clamping keeps
            // reported positions within the last segment's end.
            if(currentTime > getEndTime() && audioRenderer.isFlushed())
                currentTime = getEndTime();
        }

        return currentTime;
    }

    /**
     * Frame timing throughout uses 30 fps; the literal 33333L in the play loop is one frame at
     * this rate, 1000000 / 30 truncated.
     */
    static int getFrameRate()
    {
        return 30;
    }

    /**
     * Posts a request into the single slot and wakes the render thread; any pending request is
     * overwritten, so only the latest survives.
     */
    public final void requestStatus(RenderStatus status, long time, boolean supersede)
    {
        synchronized (request) {

            if (status == RenderStatus.RENDER_STATUS_SEEK || status == RenderStatus.RENDER_STATUS_FASTSEEK
                    || status == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY) {

                // A seek identical to the pending one is dropped without notifying; once the
                // render thread takes a request the slot reads NONE, so a repeat of a seek already
                // in progress is queued again.
                if (request.status == status && request.time == time) {
                    return;
                } else {
                    // With supersede set, every active video segment is flagged cancelled so a
                    // long load for the outdated target can stop early.
                    if (supersede) {
                        synchronized (videoIterator.activeSegments) {
                            for (TimeSegment s : videoIterator.activeSegments) {
                                s.cancelled.set(true);
                            }
                        }
                    }
                }
            }

            // A play arriving while a seek is still pending is merged into SEEK_AND_PLAY at the
            // seek's time, so the seek is not lost and playback starts after it completes.
            if (status == RenderStatus.RENDER_STATUS_PLAY && (request.status == RenderStatus.RENDER_STATUS_SEEK ||
                                                              request.status == RenderStatus.RENDER_STATUS_FASTSEEK))
            {
                status = RenderStatus.RENDER_STATUS_SEEK_AND_PLAY;
                time = request.time;
            }

            request.status = status;
            request.time = time;
            // Wakes the render thread if it is idle in the default branch or in the play loop's
            // short pacing wait.
            request.notify();
        }
    }

    /**
     * Returns a copy so the render thread works on stable values while callers may post new
     * requests.
     */
    final RenderRequest takeRequest()
    {
    	synchronized (request)
    	{
	    	RenderRequest takenRequest = new RenderRequest();
	    	takenRequest.status = request.status;
	    	takenRequest.time = request.time;

	    	// Only the status is cleared; the time stays but is ignored while the status is NONE.
	    	request.status = RenderStatus.RENDER_STATUS_NONE;
	    	return takenRequest;
    	}
    }

    private static boolean isRequestEmpty(RenderRequest r)
    {
    	return r.status==RenderStatus.RENDER_STATUS_NONE;
    }

    /**
     * Runs every request and the playback pacing loop; the fields below belong to this thread
     * alone.
     */
    private final class RenderThread extends Thread
    {
        /**
         * When true, the next play-loop pass advances frameIndex by one before timing; it starts
         * true and is set again after each frame is prepared.
         */
        boolean skipFrame = true;
        Movie currentData = null;
        /**
         * Snapshots of the engine's lists, refreshed under segmentLock each time a request is
         * taken.
         */
        List<Segment> segments = null;
        List<Segment> audioSegments = null;
        int frameIndex = 0;
        /**
         * Index of the segment now playing, or -1 when a seek found no segment.
         */
        int segmentIndex = -1;
        /**
         * Index of the segment preloaded by switchToSegment, or -1 when none has been preloaded.
         */
        int nextSegmentIndex = -1;

        RenderThread()
        {
            super("RenderEngine");
        }

        @Override
        public final void run()
        {
            while(true)
            {
            	try
            	{
            		// Checked before anything else so nothing touches the released renderers after
            		// TERMINATED.
            		if(stopped)
            		{
		                break;
		            }

		            // Requests take priority over playback; the play loop only runs when the slot
		            // is empty.
		            if(!isRequestEmpty(request))
		            {
                        RenderRequest renderRequest = takeRequest();

                        {
                            synchronized (segmentLock)
                            {
                                currentData = videoData;
                                segments = videoSegments;
                                audioSegments = RenderEngine.this.audioSegments;
                            }

                            switch(renderRequest.status)
                            {
                                case RENDER_STATUS_SEEK:
                                case RENDER_STATUS_SEEK_VIDEO_ONLY:
                                case RENDER_STATUS_FASTSEEK:
                                case RENDER_STATUS_SEEK_AND_PLAY:
                                {
                                    // Seek, video-only seek, fast seek and seek-and-play share one
                                    // path and differ only in audio seeking, fast-seek mode and
                                    // the events raised.
                                    seekInProgress = true;

                                    RenderStatus lastStatus = getStatus();

                                    // Seeking after playback completed returns the status to PLAY,
                                    // so the play loop resumes from the new position.
                                    if(lastStatus == RenderStatus.RENDER_STATUS_PLAY_COMPLETED)
                                    {
                                        lastStatus = RenderStatus.RENDER_STATUS_PLAY;
                                    }
                                    else if(!playing)
                                    {
                                        audioRenderer.pause();
                                        lastStatus = RenderStatus.RENDER_STATUS_PAUSE;
                                    }
                                    else if(renderRequest.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY)
                                    {
                                        lastStatus = RenderStatus.RENDER_STATUS_PLAY;
                                    }

                                    // The seek's own status is visible to getStatus while audio is
                                    // seeking; the previous status is put back before the video
                                    // load.
                                    synchronized (statusLock)
                                    {
                                        status = renderRequest.status; // SEEK, SEEK_VIDEO_ONLY, FASTSEEK, SEEK_AND_PLAY
                                    }

                                    long time = renderRequest.time; // move onto what position

                                    {
                                        // Get time
                                        frameIndex = (int) (time * getFrameRate() / 1000000L);

                                        // The target is snapped to a frame boundary: 1050000 us
                                        // gives frameIndex 31 (31.5 truncated), and time becomes
                                        // 31 * 1000000 / 30 = 1033333 us.
                                        time = frameIndex * 1000000L / getFrameRate();
                                    }

                                    // Seek audio track
                                    if(renderRequest.status != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY)
                                    {
                                        // A video-only seek leaves the audio clock alone, since it
                                        // exists to bring video up to the audio.
                                        audioRenderer.seek(time);
                                    }

                                    // Any preloaded next segment no longer matches the new
                                    // position, so it is forgotten here.
                                    nextSegmentIndex = -1;

                                    synchronized (statusLock)
                                    {
                                        status = lastStatus;
                                    }

                                    // Fast seek is used for FASTSEEK and video-only seeks; only
                                    // video-only seeks pass false for the last prepare argument.
                                    final boolean useFastSeek = (renderRequest.status == RenderStatus.RENDER_STATUS_FASTSEEK) || (renderRequest.status == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY);
                                    final boolean seekOnly = (renderRequest.status == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY);
                                    int index = -1;

                                    if(segments != null && segments.size() > 0)
                                    {
                                        // Find segment index
                                        index = findSegmentIndex(time);
                                        int frame = frameIndex;

                                        // Load media
                                        if(index != -1)
                                        {
                                            Segment segment = segments.get(index);

                                            VideoIterator videoIterator = RenderEngine.this.videoIterator;
                                            // Without a current segment the iterator is left as
                                            // is; otherwise a preloaded next segment is reused
                                            // when it is the target, and a fresh load is started
                                            // only when it is not.
                                            if (videoIterator.currData == null) {
                                                Log.w("VideoIterator", "seekToSegment: mCurrData == null");
                                            } else if (videoIterator.currData == null || segment != videoIterator.currData.getSegment()) {
                                                VideoIterator.SegmentData currentNextData = videoIterator.nextData;
                                                if (currentNextData != null && segment == currentNextData.getSegment()) {
                                                    videoIterator.nextSegment();
                                                } else {
                                                    videoIterator.setSegment(segment);
                                                }
                                            }

                                            // Recomputed from the frame index so the video target
                                            // matches the snapped audio position.
                                            time = 1000000L * frame / RenderEngine.getFrameRate();

                                            videoIterator.prepareNext(time, 1000000L / (long) getFrameRate(), false, useFastSeek, !seekOnly);

                                            // Blocks the render thread until the target frame is
                                            // prepared, so later requests wait until this seek
                                            // completes.
                                            videoIterator.awaitReady();
                                        }
                                    }
                                    segmentIndex = index;
                                    seekInProgress = false;

                                    {
                                        // With no segment to show, the seek reports done and skips
                                        // resuming audio and the play event.
                                        if(segmentIndex == -1)
                                        {
                                            if(listener != null)
                                            {
                                                listener.onRenderEvent(currentData, RenderListener.RENDER_EVENT_SEEK_DONE);
                                            }

                                            continue;
                                        }
                                    }

                                    // Seek-and-play and video-only seeks do not report SEEK_DONE;
                                    // they resume audio instead, and seek-and-play also reports
                                    // PLAY.
                                    if(listener != null && renderRequest.status != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY && renderRequest.status!= RenderStatus.RENDER_STATUS_SEEK_AND_PLAY)
                                    {
                                        listener.onRenderEvent(currentData, RenderListener.RENDER_EVENT_SEEK_DONE);
                                    }

                                    if (renderRequest.status == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY || renderRequest.status==RenderStatus.RENDER_STATUS_SEEK_AND_PLAY)
                                        audioRenderer.resume();
                                    // A play merged into a pending seek still reports that playback started.
                                    if (listener != null && renderRequest.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY)
                                        listener.onRenderEvent(currentData, RenderListener.RENDER_EVENT_PLAY);
                                }
                                break;

                                case RENDER_STATUS_PREPARE:
                                {
                                	// Polls every 10 ms because the video renderer's
                                	// initialization arrives only through the onInitialized
                                	// callback.
                                	while(!videoReady&&!terminated)
                                	{
                                		Log.w(TAG,"Video renderer does not initialize correctly... waiting...");
                                		SystemClock.sleep(10L);
                                	}
                                	// Terminated while waiting: the prepare is abandoned and the
                                	// TERMINATED request, if still pending, is handled on the next
                                	// pass.
                                	if(terminated)
                                	{
                                		if(!videoReady&&!stopped)
                                		Log.i(TAG," > Interrupt RenderEngine");
                                		break;
                                	}
                                    long time = renderRequest.time; // move onto what position

                                    {
                                        // Get time
                                        frameIndex = (int) (time * getFrameRate() / 1000000L);

                                        time = frameIndex * 1000000L / getFrameRate();
                                        long endTime=RenderEngine.this.getEndTime();
                                
                                        // Clamps a start beyond the timeline to its end: with an
                                        // end of 5000000 us and a request of 6000000 us,
                                        // frameIndex becomes 150 and time 5000000 us.
                                        if (time > endTime)
                                        {
                                            frameIndex = (int) (endTime * getFrameRate() / 1000000L);
                                            time = frameIndex * 1000000L / getFrameRate();
                                        }
                                    }

                                    {
                                        // Audio segments
                                        final List<Segment> originAudioSegments = audioSegments;

                                        // Audio is suspended while the new segment list and
                                        // timeline end are handed over, then seeked to the start
                                        // time.
                                        audioRenderer.suspend();

                                        audioRenderer.submitSegments(originAudioSegments, getEndTime());

                                        audioRenderer.seek(time);
                                    }

                                    {
                                        // Segments
                                        segmentIndex = findSegmentIndex(time);
                                        long frame = frameIndex;

                                        // Get time
                                        time = frame * 1000000L / getFrameRate();

                                        // Load media
                                        if(segments != null && segments.size() > 0)
                                        {
                                            // segmentIndex came from findSegmentIndex, which reads
                                            // the engine's list, so this assumes the snapshot
                                            // still matches it.
                                            Segment segment = segments.get(segmentIndex);

                                            // Load
                                            videoIterator.setSegment(segment);
                                            videoIterator.prepareNext(time, 1000000L / getFrameRate(), false);
                                            videoIterator.awaitReady();
                                        }
                                        else
                                        {
                                            // With no video segments the renderer is given no
                                            // render objects so that only a blank frame is
                                            // prepared.
                                            videoIterator.renderer.setRenderObjects((List<GLRenderObj>) null);
                                            videoIterator.awaitReady();
                                        }

                                        // the switch time is one frame past the start time, in microseconds
                                        long switchTime = time + 1000000L / getFrameRate();

                                        // Preloads the following segment if the start lies within
                                        // seekTolerance of the current segment's end.
                                        nextSegmentIndex = switchToSegment(segmentIndex, segments, time, switchTime);
                                    }

                                    // READY is not PLAY, so the thread idles in the default branch
                                    // until a PLAY request arrives.
                                    synchronized (statusLock)
                                    {
                                        status = RenderStatus.RENDER_STATUS_READY;
                                    }

                                    // Cleared here but never set in this class; callers own its
                                    // true value.
                                    seeking = false;

                                    if(listener != null)
                                    {
                                        listener.onRenderEvent(currentData, RenderListener.RENDER_EVENT_READY);
                                    }
                                }
                                break;

                                case RENDER_STATUS_PAUSE:
                                {
                                    // Audio is paused first so the playback clock stops before the
                                    // status changes.
                                    audioRenderer.pause();

                                    synchronized (statusLock)
                                    {
                                        status = RenderStatus.RENDER_STATUS_PAUSE;
                                    }

                                    if(listener != null)
                                    {
                                        listener.onRenderEvent(currentData, RenderListener.RENDER_EVENT_PAUSE);
                                    }
                                }
                                break;

                                case RENDER_STATUS_PLAY:
                                {
                                    // restart audio player
                                    audioRenderer.resume();

                                    // Setting PLAY makes the idle branch run the pacing loop once
                                    // no request is pending.
                                    synchronized (statusLock)
                                    {
                                        status = RenderStatus.RENDER_STATUS_PLAY;
                                    }
                                    if(listener != null)
                                    {
                                        listener.onRenderEvent(currentData, RenderListener.RENDER_EVENT_PLAY);
                                    }

                                }
                                break;

                                case RENDER_STATUS_TERMINATED:
                                {
                                    // Setting stopped first makes getCurrentTime return 0 and ends
                                    // the run loop after this pass.
                                    stopped = true;

                                    // Audio is suspended and stopped, then the video iterator and
                                    // cache manager are released, and each reference is nulled;
                                    // setRenderEnabled checks for the null cache manager.
                                    audioRenderer.suspend();
                                    audioRenderer.stop();
                                    audioRenderer = null;

                                    videoIterator.release();
                                    videoIterator = null;
                                    cacheManager.stop();
                                    cacheManager = null;
                                }
                                break;
                            }

                        }
                    }
                    else
                    {
                        {
                            // With no pending request, PLAY drives frame pacing and every other
                            // status waits for the next request.
                            switch(getStatus()) {
                                case RENDER_STATUS_PLAY: {

                                    // Guards against an index past the end of the snapshot, which
                                    // would make the get below throw.
                                    if (segmentIndex >= segments.size())
                                        continue;

                                        if (skipFrame) {
                                            frameIndex++;
                                            skipFrame = false;
                                        }

                                        // update frame and render
                                        long frameTime = 1000000L * frameIndex / getFrameRate();
                                        // Times of the frame due now and the one after it, in
                                        // microseconds: frame 31 gives 1033333 and 1066666.
                                        long nextFrameTime = 1000000L * (frameIndex + 1) / getFrameRate();
                                        long playbackTime = audioRenderer.getPlaybackTimeUs();
                                        Segment segment = segments.get(segmentIndex);
                                        final boolean audioRendererFlushed = audioRenderer.isFlushed();

                                        // Compares the video frame time with the audio clock to
                                        // decide whether to end, wait, render, drop or resync this
                                        // frame.
                                        int mode = computeSeekAction(frameTime, playbackTime, audioRendererFlushed);

                                        // Once the end is reached the status leaves PLAY, so the
                                        // loop falls to the idle wait until a new request.
                                        if (mode == 0) {

                                            synchronized (statusLock) {
                                                status = RenderStatus.RENDER_STATUS_PLAY_COMPLETED;
                                            }


                                            if (listener != null)
                                            {
                                                listener.onRenderEvent(currentData, RenderListener.RENDER_EVENT_PLAY_COMPLETED);
                                            }

                                            continue;
                                        }
                                        else if (mode == 1)
                                        {
                                            // Video is ahead of audio: by default it waits 10 ms,
                                            // but when the lead is at most 12 ms it waits 2 ms
                                            // less than the lead, so a lead of 11000 us waits 9
                                            // ms.
                                            long waitTime = 10 * 1000L; //us

                                            long d = timeDifference(playbackTime, frameTime);
                                            if (d <= 12 * 1000L)
                                            {
                                                waitTime = d - 2 * 1000L; //us
                                            }

                                            synchronized(request)
                                            {
                                                try
                                                {
                                                    // Waiting on the request monitor lets a newly posted
                                                    // request cut the pause short; the lead is always
                                                    // over 10 ms here, so the wait is never 0 ms, which
                                                    // would mean waiting with no timeout.
                                                    request.wait(waitTime / 1000L/* ms */); // us
                                                }
                                                catch (InterruptedException ex)
                                                {
                                                }
                                            }
                                        }
                                        else if (mode == 3 || mode == 2) {
                                            // Waits for the frame prepared on the previous pass to
                                            // be ready before choosing the next one.
                                            videoIterator.awaitReady();

                                            // Dropping advances one frame of 33333 us at a time
                                            // until the frame is no longer behind by more than a
                                            // frame, possibly ending in the end-reached case.
                                            while (mode == 3)
                                            {
                                                frameIndex++;
                                                frameTime += 33333L;
                                                nextFrameTime += 33333L;

                                                mode = computeSeekAction(frameTime, playbackTime, audioRendererFlushed);
                                            }

                                            // Switches to the preloaded segment once the next
                                            // frame lies past the current segment's end; the check
                                            // is greater than 0, so a preloaded index of 0 is
                                            // never switched to here.
                                            if(nextSegmentIndex > 0 && nextFrameTime > segment.endTime)
                                            {
                                                videoIterator.nextSegment();
                                                segmentIndex = nextSegmentIndex;
                                                nextSegmentIndex = -1;
                                            }

                                            Segment currentSegment = videoIterator.currData == null ? null : videoIterator.currData.getSegment();

                                            // If the iterator's segment still ends before the next
                                            // frame, the right segment is found by time and loaded
                                            // directly.
                                            if(currentSegment.endTime < nextFrameTime)
                                            {
                                                // Load the next segment on the fly
                                                segmentIndex = findSegmentIndex(nextFrameTime);

                                                segment = segments.get(segmentIndex);

                                                videoIterator.setSegment(segment);
                                            }

                                            // When dropping ran to the end of the timeline nothing
                                            // more is prepared, and skipFrame stays unchanged.
                                            if (mode != 0) {
                                                videoIterator.prepareNext(nextFrameTime, 33333L, true);

                                                skipFrame = true;
                                            }

                                        }
                                        else if(mode == 4)
                                        {
                                        	// Video trails audio by 1.5 s or more, so a video-only
                                        	// seek to the audio position is posted and handled on
                                        	// the next pass.
                                        	requestStatus(RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY,playbackTime,true);
                                        }

                                        // prepare next segment
                                        if(nextSegmentIndex == -1)
                                        {
                                            // Preloading runs only when no next segment is
                                            // pending, using the audio position and a switch time
                                            // one frame later.
                                            nextSegmentIndex = switchToSegment(segmentIndex, segments, playbackTime, playbackTime + 33333L);
                                        }

                                }
                                break;

                                default:
                                {
                                    // Checked again under the lock so a request posted since the
                                    // check in run is not slept through; notify from requestStatus
                                    // ends the wait.
                                    synchronized (request) {
                                        if (isRequestEmpty(request)){
                                            try {
												request.wait();
											} catch (InterruptedException ex) {
											}
                                        }
                                    }
                                }
                                break;

                            }
                        }
                    }
                }
                catch(Throwable ex)
                {
            		// Any throwable from the loop is logged and reported, and the engine posts a
            		// pause, so the loop keeps running in a paused state instead of exiting.
            		Log.e(TAG, "RenderEngine abandoned!", ex);
            		ErrorHandler.report(ErrorHandler.newError(ErrorHandler.ErrorType.MEDIA_ERROR_UNKNOWN,
                						                      ErrorHandler.ErrorExtra.EXTRA_NONE,
                						                      "RenderEngine Throwable!", ex));
                	pause();
                }
            }

        	Log.i(TAG, "RenderEngine stopped");
        }

        // 0: end reached, 1: wait, 2: render, 3: drop frame, 4: seek video back to playback
        private int computeSeekAction(long frameTime, long playbackTime, boolean rendererFlushed) {
            int mode;

            // d is frame time minus audio time: with a frame at 1000000 us and audio at 1020000 d
            // is -20000, so render; audio at 1100000 gives drop; audio at 3000000 gives d =
            // -2000000, so seek; audio at 980000 gives d = 20000, so wait unless audio has
            // flushed.
            long videoEndTime = RenderEngine.this.getEndTime();

            // The end counts as reached only when the frame is at or past the timeline end and
            // audio has also flushed.
            boolean eodReached = frameTime >= videoEndTime && rendererFlushed;

            if (eodReached)
            {
                // reach the last time (our end of playback) and it has played
                mode = 0;
            } else {

                long d = timeDifference(playbackTime, frameTime);

                mode = (d > 10000L) && !rendererFlushed ? 1 : (d >= -28333L ? 2 : (d > -1500000L ? 3 : 4));
            }
            return mode;
        }

        /**
         * Returns the index of the segment to switch to next, or -1 when the current one has none
         * after it or playback is not yet within seekTolerance of its end.
         */
        private int switchToSegment(int segmentIndex, List<Segment> segments, long playbackTime, long switchTime)
        {
            int nextIndex = -1;

            if(segmentIndex >= 0 && segmentIndex+1 < segments.size() &&
               (segments.get(segmentIndex).endTime - playbackTime) <= seekTolerance)
            {
                // Find next segment. Skip the overlapping segment
                nextIndex = segmentIndex + 1;
                // Skips segments that end before the switch time but never moves past the last
                // one: with ends of 2 s, 2.01 s and 5 s and a switch at 2.033 s from index 0, the
                // result is 2.
                while (segments.size() - 1 > nextIndex && segments.get(nextIndex).endTime < switchTime)
                {
                    nextIndex++;
                }

                // Load next segment media
                {
                    Segment segment = segments.get(nextIndex);

                    // A load starts only when the chosen segment is not the current one: the
                    // failure flag is reset, any previous preload is unloaded, and an async load
                    // reports back through SegmentLoadCallback.
                    if ((videoIterator.currData == null ? null : videoIterator.currData.getSegment()) != segment) {
                        videoIterator.nextSegmentLoadFailed = false;
                        if (videoIterator.nextData != null) {
                            videoIterator.unloadSegment(videoIterator.nextData, false);
                            videoIterator.nextData = null;
                        }
                        videoIterator.cacheManager.loadSegmentAsync(segment, videoIterator.texturePool, ResourceCacheManager.CacheTask.TaskType.LOAD, new SegmentLoadCallback(videoIterator));
                    }
                }
            }

            return nextIndex;
        }

        /**
         * Positive when end is later than start, so callers pass the audio clock first and the
         * frame time second.
         */
        private long timeDifference(long start, long end)
        {
            return end - start;
        }

        /**
         * Reads the engine's list under segmentLock instead of the thread's snapshot; returns -1
         * when the list is null or empty.
         */
        private int findSegmentIndex(long time)
        {
        	synchronized (segmentLock)
        	{
            if(videoSegments != null)
            {
                for(int i = 0; i < videoSegments.size(); i++)
                {
                    // The first segment ending at or after the time wins: with ends of 2 s and 5
                    // s, 3 s gives index 1 and exactly 2 s gives index 0.
                    if(videoSegments.get(i).endTime >= time )
                    {
                        return i;
                    }
                }

                // Past the last end the last segment is used, so 7 s with ends of 2 s and 5 s
                // gives index 1; negative times give 0.
                if(videoSegments.size() > 0) {
                    if (time >= 0)
                        return videoSegments.size() - 1;
                    else
                        return 0;
                }
            }

            return -1;
        	}
        }
    }

    /**
     * Toggles caching on the cache manager; after TERMINATED the manager is null and this does
     * nothing.
     */
    public final void setRenderEnabled(boolean value)
    {
        if(cacheManager != null)
        {
        	cacheManager.allowCache=value;
        }
    }
}
