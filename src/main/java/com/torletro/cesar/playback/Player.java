/*
 * Drives preview playback through a RenderEngine and turns engine and producer events into
 * listener calls on a looper thread. The constructor picks that looper, then creates the engine
 * for every mode except NONE and PRODUCTION. Engine events reach PlayerHandler through
 * sendWithRequest, which pairs each Message with its Movie so handleMessage can pass the movie to
 * the listener. Producer events arrive through PlayerEventRelay as codes 500–503 with no movie
 * attached. updateTracks rebuilds the video and audio segment lists under lock.
 */
package com.torletro.cesar.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torletro.cesar.codec.Producer;
import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.cesar.renderengine.RenderEngine;
import com.torletro.cesar.timeline.MediaStream;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Player {

    public static interface OnStartListener {
        public void onStart(Movie movie);
    }

    public OnStartListener startListener;

    public static interface OnCompletionListener {
        public void onCompletion(Movie movie);
    }

    public OnCompletionListener completionListener;

    public OnStopListener stopListener;

    public static interface OnStopListener {
        public void onStop(Movie movie);
    }

    public OnProgressListener progressListener;

    public static interface OnProgressListener {
        /**
         * The returned boolean is ignored by PlayerHandler.
         */
        public boolean onProgress(int progress);
    }

    public static interface OnErrorListener {
        public void onError(Exception exception);
    }

    public static interface OnRenderStatusListener {
        public boolean onRenderStatus(ErrorHandler.ErrorInfo errorInfo);
    }

    public OnSeekListener seekListener;

    public static interface OnSeekListener {
        public void onSeek(Movie movie);
    }

    public OnFrameListener frameListener;

    public static interface OnFrameListener {
        public void onFrame(Movie movie);
    }

    /**
     * A marker interface with no methods.
     */
    public static interface PlaybackTracker {
    }

    public final PlayerHandler handler;

    private PlaybackTracker tracker;

    private static final String TAG = Player.class.getSimpleName();

    public final Context context;

    public RenderEngine renderEngine = null;

    public Producer controller = null;

    /**
     * Read only when the constructor creates the engine, and nothing in the constructor sets it
     * first, so it still holds false and a new engine starts with rendering disabled.
     */
    public boolean continuous;

    public boolean realTime;

    /**
     * Last progress value seen; it starts at 0, so a first report of 0 does not reach the
     * listener.
     */
    private int currentProgress;

    /**
     * List of segments in the video track
     */
    public List<Segment> videoTrackList = null;

    /**
     * List of segments in the audio track
     */
    public List<Segment> audioTrackList = null;

    /**
     * The object as lock for synchronizing
     */
    public final Object lock = new Object();

    public static enum PlaybackMode {
        NONE, PLAYBACK_NORMAL, PLAYBACK_REPEAT, PRODUCTION,
    };

    /**
     * Current playback mode
     */
    public PlaybackMode mode = PlaybackMode.NONE;

    /**
     * @brief Set the listener for error
     * @param listener the callback to be called when things go wrong
     */
    public static void setErrorListener(final OnErrorListener listener) {

        // Stored in a static field on ErrorHandler, so it is shared by all players and the most
        // recent call wins.
        ErrorHandler.sink = listener;
    }

    /**
     * @param listener the callback to be called when render status changed
     */
    public final void setRenderStatusListener(final OnRenderStatusListener listener) {

        // Also static. The weak reference does not keep this Player from being garbage collected.
        ErrorHandler.listener = listener;
        ErrorHandler.listenerRef = new WeakReference<>(this);
    }

    /**
     * @brief Constructor
     * @param context The context of the activity
     * @param mode Playback mode.
     * @param realtime passed on to the render engine
     */
    public Player(Context context, PlaybackMode mode, boolean realtime) {

        this.context = context;

        // The handler runs on the calling thread's looper when that thread has one, otherwise on
        // the main looper. If neither exists, the handler is null.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.handler = new PlayerHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                this.handler = new PlayerHandler(this, looper);
            } else {
                this.handler = null;
            }
        }

        this.realTime = realtime;

        // this.mode still holds its initial NONE here. Passing NONE therefore skips all setup; any
        // other mode runs one branch and is stored.
        if (this.mode != mode) {
            if (PlaybackMode.PRODUCTION == mode) {
                // PRODUCTION mode keeps no render engine, so any existing one is terminated and
                // dropped.
                if (null != this.renderEngine) {
                    this.renderEngine.terminate();
                    this.renderEngine = null;
                }
            } else {
                releaseController();

                if (PlaybackMode.PRODUCTION == this.mode) {
                    throw new IllegalArgumentException("Production mode cannot use RenderEngine.");
                }

                if (null == this.renderEngine) {
                    this.renderEngine = new RenderEngine(this.context, this.realTime);
                    this.renderEngine.seekTolerance = 2000000L;
                    this.renderEngine.listener = new RenderEngine.RenderListener() {

                        @Override
                        public final boolean onRenderEvent(Movie project, int what) {

                            // The event code becomes msg.what with both arguments 0; the project
                            // travels alongside through sendWithRequest rather than in the
                            // message.
                            Message message = handler.obtainMessage(what, 0, 0);
                            return handler.sendWithRequest(message, project);
                        }
                    };
                    this.renderEngine.setRenderEnabled(this.continuous);
                }
            }
            this.mode = mode;
        }
    }

    public final void play() {
        // Without an engine, as in PRODUCTION or NONE mode, play does nothing.
        if (null != this.renderEngine) {
            // The engine is started and marked as playing before the PLAY status is requested.
            this.renderEngine.start();
            this.renderEngine.playing = true;
            this.renderEngine.requestStatus(RenderEngine.RenderStatus.RENDER_STATUS_PLAY, 0L, true);
        }
    }

    /**
     * @brief Request seeking to the designated time
     * @param time the designated time to be sought to
     * @param render if active rendering at the seeked position
     */
    public final void seek(long time, boolean render) {
        // Without an engine the seek request is dropped.
        if (null != this.renderEngine)
            this.renderEngine.requestStatus(RenderEngine.RenderStatus.RENDER_STATUS_SEEK, time,
                    render);
    }

    public final boolean isPlaying() {
        return null == this.renderEngine ? false : this.renderEngine.isPlaying();
    }

    public final void releaseController() {
        if (null != this.controller) {
            // Queued messages with code 1 are removed before code 2 is sent. The reference is then
            // cleared, so a second call does nothing.
            this.controller.handler.removeMessages(1);
            this.controller.handler.sendEmptyMessage(2);
            this.controller = null;
        }
    }

    /**
     * @brief Update the track list, including the video track and the audio track
     * @param movie
     * @return always true
     */
    public final boolean updateTracks(Movie movie) {

        // Holding the lock while assigning both lists keeps readers that take the same lock from
        // seeing a new video list paired with an old audio list.
        synchronized (this.lock) {

            ArrayList<MediaStream> streams = new ArrayList<MediaStream>();
            streams.add(movie.mainTimeline);
            streams.add(movie.overlayTimeline);
            // Main timeline first, then overlay; the result's first list is used for video and its
            // second for audio.
            List<List<Segment>> trackModels = SegmentBuilder.buildAllSegments(streams);

            this.videoTrackList = trackModels.get(0);
            this.audioTrackList = trackModels.get(1);
        }

        return true;
    }

    /**
     * @class PlayerHandler
     * @brief The handler used in Player
     */
    public final class PlayerHandler extends Handler {

        private final Player player;

        /**
         * Keys are compared by reference. The synchronized wrapper lets sendWithRequest and
         * handleMessage use the map from different threads.
         */
        private final Map<Message, Movie> pendingMessages =
                Collections.synchronizedMap(new IdentityHashMap<Message, Movie>());

        public PlayerHandler(Player player, Looper looper) {

            super(looper);
            this.player = player;
        }

        /**
         * Sends the message and keeps the movie to hand over when it is handled.
         */
        public final boolean sendWithRequest(Message message, Movie movie) {
            // The movie is stored before sending so it is already present when the message is
            // handled.
            this.pendingMessages.put(message, movie);
            return super.sendMessage(message);
        }

        @Override
        public final void handleMessage(Message msg) {

            // Messages sent through plain sendMessage, such as the relay's codes 500–503, have no
            // entry, so movie is null for them.
            Movie movie = this.pendingMessages.get(msg);
            // Android recycles a Message after dispatch; removing the entry stops a reused Message
            // object from picking up a stale movie.
            this.pendingMessages.remove(msg);

            // 0..7 come from the render engine, 500..503 from the producer
            switch (msg.what) {

                case 0:
                    break;

                case RenderEngine.RenderListener.RENDER_EVENT_READY:
                    if (null != player.startListener) {
                        player.startListener.onStart(movie);
                    }
                    break;

                case RenderEngine.RenderListener.RENDER_EVENT_PLAY_COMPLETED:
                    if (null != player.completionListener) {
                        player.completionListener.onCompletion(movie);
                    }

                    // In repeat mode, completion is followed by a seek to 0 with rendering and a
                    // new play, after the completion listener has run.
                    if (PlaybackMode.PLAYBACK_REPEAT == player.mode) {
                        player.seek(0L, true);
                        player.play();
                    }
                    break;

                case RenderEngine.RenderListener.RENDER_EVENT_SEEK_DONE:
                    if (null != player.seekListener) {
                        player.seekListener.onSeek(movie);
                    }
                    break;

                case RenderEngine.RenderListener.RENDER_EVENT_PLAY:
                    if (null != player.frameListener) {
                        player.frameListener.onFrame(movie);
                    }
                    break;

                case RenderEngine.RenderListener.RENDER_EVENT_PAUSE:
                    if (null != player.stopListener) {
                        player.stopListener.onStop(movie);
                    }
                    break;

                case RenderEngine.RenderListener.RENDER_EVENT_VIDEO_READY:
                    break;

                case 500:
                    // Only changed values are forwarded: reports of 40, 40 and 41 call the
                    // listener for 40 and 41.
                    if (player.currentProgress != msg.arg1) {
                        player.currentProgress = msg.arg1;
                        if (null != player.progressListener) {
                            player.progressListener.onProgress(msg.arg1);
                        }
                    }
                    break;

                // Thumbnail progress updates the stored value without a callback, so a following
                // 500 with the same value is not reported.
                case 501:
                    if (player.currentProgress != msg.arg1) {
                        player.currentProgress = msg.arg1;
                    }
                    break;

                case 502:
                    // This arrives from the producer through the relay, so the start listener
                    // receives a null movie here.
                    if (null != player.startListener) {
                        player.startListener.onStart(movie);
                    }
                    break;

                case 503:
                    if (null != player.completionListener) {
                        player.completionListener.onCompletion(movie);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
