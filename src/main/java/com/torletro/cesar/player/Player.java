/*
 * Wraps the playback player from PlayerBase for interactive preview and keeps calls made during an
 * asynchronous prepare in order. prepare sets busy and asks the render engine to prepare. Until
 * the start callback clears busy, seeks, play requests and further prepares are not sent; they are
 * stored as PendingAction objects. PlaybackListener.onStart replays them in a fixed order. The
 * current movie is kept in source, and callbacks that carry a different movie are ignored.
 * Positions are cached under positionValid and marked invalid by engine callbacks, so getPosition
 * does not query the engine on every call.
 */
package com.torletro.cesar.player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import com.torletro.cesar.errors.NotFoundException;
import com.torletro.cesar.renderengine.ErrorHandler.ErrorInfo;
import com.torletro.cesar.renderengine.RenderEngine;
import com.torletro.cesar.renderengine.VideoIterator;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.MovieValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unused")
public class Player extends PlayerBase {

    private static final String TAG = Player.class.getSimpleName( );

    /**
     * True from an accepted prepare until onStart or onRenderStatus. The object is also the
     * monitor that every public entry point and onStart lock, so checking busy and queueing an
     * action happen as one step.
     */
    private final AtomicBoolean busy = new AtomicBoolean( false );
    /**
     * Position to report and to prepare at while busy. Every queued seek or prepare overwrites it,
     * so the last call wins.
     */
    private AtomicLong pendingTime = new AtomicLong( 0 );
    /**
     * Three replay slots, each holding at most one action. Setting a slot replaces whatever was
     * queued there before.
     */
    private AtomicReference<PendingAction> pendingPrepare = new AtomicReference<>( );
    private AtomicReference<PendingAction> pendingAction = new AtomicReference<>( );
    private AtomicReference<PendingAction> pendingPlay = new AtomicReference<>( );
    /**
     * The movie last accepted by prepare when not busy. isStale compares callbacks against it by
     * identity.
     */
    private AtomicReference<Movie> source = new AtomicReference<>( );

    /**
     * positionValid is also the monitor that keeps it consistent with cachedPosition.
     * cachedPosition is meaningful only while positionValid is true.
     */
    private final AtomicBoolean positionValid = new AtomicBoolean( false );
    private final AtomicLong cachedPosition = new AtomicLong( 0 );


    /**
     * The playback callbacks map onto these methods as follows: onStart gives onReady, onStop
     * gives onPause, onFrame gives onResume, onSeek gives onSeekDone and onCompletion gives onEnd.
     * Each one is dropped when its movie is stale.
     */
    public interface Listener {


        void onReady( );

        void onPause( );

        void onResume( );

        void onSeekDone( );

        void onEnd( );
    }



    private interface PendingAction {
        void run( );
    }



    /**
     * Stored by a seek that runs immediately, so it replaces any seek still queued for onStart.
     */
    private static final class NoOpAction implements PendingAction
    {
        @Override public final void run( ) { }
    }



    private final class PendingPrepare implements PendingAction
    {

        final Movie source;

        PendingPrepare( final Movie source ) {
            this.source = source;
        }

        @Override
        public final void run( ) {
            // Reads pendingTime when replayed, not when queued, so a seek queued after this
            // prepare moves the start position. Example: prepare(A, 1000) while busy, then
            // seekTo(5000); on start this runs prepare(A, 5000).
            prepare( this.source, pendingTime.get( ) );
        }

    }



    private final class PendingPlay implements PendingAction
    {
        @Override
        public final void run( ) { resume( ); }
    }



    /**
     * When the seek is replayed, withScrubbing picks between the scrubbing overload and the plain
     * fast seek.
     */
    private final class PendingSeek implements PendingAction
    {
        final long time;
        final boolean withScrubbing, scrubbing;

        PendingSeek( final long time, final boolean withScrubbing, final boolean scrubbing )
        {
            this.time = time;
            this.withScrubbing = withScrubbing;
            this.scrubbing = scrubbing;
        }

        @Override
        public final void run( )
        {
            if( withScrubbing )
                seekTo( this.time, this.scrubbing );
            else
                seekTo( this.time );
        }
    }



    /**
     * Receives every callback the playback player emits once setListener installs it. It forwards
     * to the client Listener and drains the pending slots.
     */
    private final class PlaybackListener implements
            com.torletro.cesar.playback.Player.OnCompletionListener,
            com.torletro.cesar.playback.Player.OnRenderStatusListener,
            com.torletro.cesar.playback.Player.OnFrameListener,
            com.torletro.cesar.playback.Player.OnSeekListener,
            com.torletro.cesar.playback.Player.OnStartListener,
            com.torletro.cesar.playback.Player.OnStopListener,
            com.torletro.cesar.playback.Player.OnErrorListener
    {

        private final Listener listener;

        /**
         * Holds NotFoundException keys seen in the last five seconds. The set is synchronized
         * because onError and the delayed removal may run on different threads.
         */
        final Set<String> reportedErrors;


        private final Handler handler;

        /**
         * new Handler() binds to the calling thread's Looper, so setListener must run on a thread
         * that has one.
         */
        PlaybackListener( final Listener listener )
        {
            this.listener = listener;
            reportedErrors = Collections.synchronizedSet( new HashSet<String>() );
            this.handler = new Handler( );
        }


        /**
         * Compares references, not contents, so an equal but different Movie instance still counts
         * as stale.
         */
        private boolean isStale( final Movie movie ) { return movie != source.get( ); }

        @Override
        public final void onStart( final Movie movie )
        {
            synchronized( busy )
            {
                // Cleared before the staleness check, so a start for an older movie still ends the
                // busy state, but nothing queued is run.
                busy.set( false );
                if( isStale( movie ) )
                    return;

                // A queued prepare takes priority. When one is present, onReady is not called, and
                // prepare clears pendingAction, so a seek queued earlier is dropped. pendingPlay
                // stays set for the next start.
                PendingAction action = pendingPrepare.getAndSet( null );
                if( action != null )
                    action.run( );
                else
                {
                    listener.onReady( );

                    // With no re-prepare queued, the seek runs before play. A resume therefore
                    // starts from the requested position.
                    action = pendingAction.getAndSet( null );
                    if( action != null )
                        action.run( );

                    action = pendingPlay.getAndSet( null );
                    if( action != null )
                        action.run( );
                }
            }
        }

        @Override
        public final void onStop( final Movie movie )
        {
            if( isStale( movie ) )
                return;
            listener.onPause( );
        }

        @Override
        public final void onCompletion( final Movie movie )
        {
            if( isStale( movie ) )
                return;
            // The cached position would otherwise still show a time from before playback ended.
            invalidatePosition( );
            listener.onEnd( );
        }

        @Override
        public final void onError( final Exception e )
        {
            // Only a NotFoundException is handled here; any other Exception type fails at this
            // cast. A key is added once and removed 5000 ms later on the handler's thread, so a
            // repeat inside that window changes nothing.
            final String key = ( ( NotFoundException )e ).key;
            if( !reportedErrors.contains( key ) ) {

                reportedErrors.add( key );
                this.handler.postDelayed( new Runnable( ) { @Override public final void run( ) { reportedErrors.remove( key ); } }, 5000 );
            }
        }

        @Override
        public final boolean onRenderStatus( final ErrorInfo errorInfo )
        {
            // Takes no lock and ignores staleness. It clears busy and drops any queued play so
            // later calls go straight to the engine; queued seeks and prepares stay in their
            // slots.
            invalidatePosition( );

            busy.set( false );

            pendingPlay.set( null );

            initCesar( );

            return false;
        }

        @Override
        public final void onSeek( final Movie movie )
        {
            if( isStale( movie ) )
                return;
            invalidatePosition( );
            listener.onSeekDone( );
        }

        @Override
        public final void onFrame( final Movie movie )
        {
            if( isStale( movie ) )
                return;
            // A rendered frame means playback is moving, so the cached position is discarded
            // before onResume.
            invalidatePosition( );
            listener.onResume( );
        }

    }



    /**
     * Sets the value and the valid flag under the same monitor, so readPosition never sees one
     * without the other.
     */
    private void cachePosition( final long value )
    {
        synchronized( this.positionValid )
        {
            this.cachedPosition.set( value );
            this.positionValid.set( true );
        }
    }

    private void invalidatePosition( )
    {
        synchronized( this.positionValid )
        {
            this.positionValid.set( false );
        }
    }

    /**
     * Fetches the engine time lazily, only when the cache is invalid. It then keeps that value
     * until something invalidates it.
     */
    private long readPosition( )
    {
        synchronized( this.positionValid )
        {
            if( !this.positionValid.get( ) )
            {
                // Without an engine, -1 is cached and reported until the next invalidation.
                this.cachedPosition.set( this.player.renderEngine == null ? -1 : this.player.renderEngine.getCurrentTime( ) );
                this.positionValid.set( true );
            }
            return this.cachedPosition.get( );
        }
    }


    /**
     * While playing, the engine time moves on its own, so the cache is skipped and the engine is
     * read on every call.
     */
    private long resolvePosition( )
    {
        if( player.isPlaying( ) )
            invalidatePosition( );
        return readPosition( );
    }



    public Player( boolean realTime )
    {
        super( com.torletro.cesar.playback.Player.PlaybackMode.PLAYBACK_NORMAL,realTime );
    }


    @Override
    public final void stop( )
    {
        if( this.player.renderEngine != null )
        {
            // The engine is terminated and dropped before super.stop sets stopped, so a prepare
            // afterwards returns at once.
            this.player.renderEngine.terminate( );
            this.player.renderEngine = null;
            // Clears everything queued on the player's handler, so nothing posted earlier can
            // reach the discarded engine.
            this.player.handler.removeCallbacksAndMessages( null );
        }
        super.stop( );
    }


    /**
     * Does nothing without an engine. Otherwise it routes output to the given surface and calls
     * awaitReady before returning.
     */
    public final void setSurface( final SurfaceTexture st, final Surface s )
    {
        if( this.player.renderEngine != null )
        {
            final RenderEngine engine = this.player.renderEngine;
            engine.videoIterator.setOutput( st, s );
            engine.videoIterator.awaitReady( );
        }
    }


    public final void setSurfaceSize( final int width, final int height )
    {


        if( this.player.renderEngine != null )
        {
            final RenderEngine engine = this.player.renderEngine;
            engine.videoIterator.setViewSize( width, height );
            // The cache limit is the larger view side. Example: a 1280 by 720 view sets 1280.
            engine.cacheManager.setMaxFrameSize( Math.max( width, height ) );
        }
    }


    /**
     * Sends the seek through player.seek with the scrubbing flag. When busy, it queues a
     * PendingSeek that replays this same overload.
     */
    public final void seekTo( final long position, final boolean scrubbing )
    {
        PendingAction pending;

        synchronized( this.busy )
        {
            if( this.busy.get( ) )
            {
                pending = new PendingSeek( position, true, scrubbing );

                // getPosition reports this target while busy, and a queued PendingPrepare will
                // start here.
                this.pendingTime.set( position );
            }
            else
            {
                // Caching the target first makes getPosition return it right away, before the
                // engine's onSeek arrives.
                cachePosition( position );

                pending = new NoOpAction( );

                this.player.seek( toSourceTime( position ), scrubbing );
            }

            // Written in both branches, so only the most recent seek survives to onStart.
            this.pendingAction.set( pending );
        }
    }

    /**
     * Fast seek: sends a FASTSEEK status request straight to the engine. With no engine, only the
     * cached position changes.
     */
    public final void seekTo( final long position )
    {
        PendingAction pending;

        synchronized( this.busy )
        {
            if( this.busy.get( ) )
            {
                // withScrubbing is false, so the replay uses this overload and the scrubbing value
                // is not used.
                pending = new PendingSeek( position, false, true );

                this.pendingTime.set( position );
            }
            else
            {
                cachePosition( position );
                pending = new NoOpAction( );

                final long sourceTime = toSourceTime( position );
                if( this.player.renderEngine != null )
                    this.player.renderEngine.requestStatus( RenderEngine.RenderStatus.RENDER_STATUS_FASTSEEK, sourceTime, true );
            }

            this.pendingAction.set( pending );
        }
    }

    // Maps a timeline position onto the render engine's time base
    private static long toSourceTime( final long position )
    {
        // Zero and negative positions clamp to 0. Otherwise 40000 is added; for example, 1000
        // becomes 41000.
        if( position <= 0 )
            return 0;
        return position + 40000;
    }



    /**
     * One PlaybackListener instance is installed in every listener slot. The error listener is set
     * through a static method, so the most recent Player to call this receives errors.
     */
    public final void setListener( final Listener listener )
    {
        final PlaybackListener playbackListener = new PlaybackListener( listener );

        this.player.startListener = playbackListener;

        this.player.stopListener = playbackListener;

        this.player.completionListener = playbackListener;


        com.torletro.cesar.playback.Player.setErrorListener( playbackListener );


        this.player.setRenderStatusListener( playbackListener );

        this.player.seekListener = playbackListener;

        this.player.frameListener = playbackListener;
    }


    @SuppressWarnings( "SpellCheckingInspection" )
    public final void pause( )
    {
        synchronized( this.busy )
        {
            // While busy, pausing only cancels a queued play; a queued seek is kept. With no
            // engine and not busy, it does nothing.
            if( this.busy.get( ) )

                this.pendingPlay.set( null );
            else if( this.player.renderEngine != null )
                this.player.renderEngine.pause( );
        }
    }


    /**
     * Returns at once after stop. When busy, the movie is queued and replayed by onStart.
     * Otherwise the movie becomes source; if the engine exists and both timelines validate, the
     * tracks are installed and a PREPARE status request is sent.
     */
    public final void prepare( final Movie source, final long position )
    {
        if( this.stopped )
            return;

        boolean okay = false;
        synchronized( this.busy )
        {
            while( true )
            {
                if( this.busy.get( ) )
                {
                    // Overwrites any earlier queued prepare, so only the latest movie is prepared
                    // once the current one starts.
                    this.pendingPrepare.set( new PendingPrepare( source ) );
                    this.pendingTime.set( position );
                } else {
                    // source changes even when validation fails, so callbacks from the previous
                    // movie are ignored from here on.
                    this.source.set( source );

                    if( this.player.renderEngine != null ) {
                            // If the engine is missing or either timeline fails validation, okay
                            // stays false and busy stays false. No onReady follows.
                            if ( MovieValidator.validate( source.mainTimeline ) && MovieValidator.validate( source.overlayTimeline ) ) {
                                this.player.updateTracks( source );

                                final RenderEngine engine = this.player.renderEngine;
                                // Swaps movie data, segment lists and cache sizing under the
                                // engine's segment lock, so the engine never sees the new movie
                                // with the old segments.
                                synchronized( engine.segmentLock )
                                {
                                    engine.videoData = source;
                                    engine.videoSegments = this.player.videoTrackList;
                                    engine.audioSegments = this.player.audioTrackList;
                                    engine.cacheManager.updateCacheInfo( engine.videoSegments.size( ), engine.audioSegments.size( ), engine.getEndTime( ) );

                                    okay = true;
                                }
                            }
                    }

                    if( okay )
                    {
                        this.pendingTime.set( position );
                        // From here until onStart, seeks, plays and prepares are queued instead of
                        // sent.
                        this.busy.set( true );

                        cachePosition( position );
                        final long sourceTime = toSourceTime( position );
                        if( this.player.renderEngine != null )
                        {
                            final RenderEngine engine = this.player.renderEngine;
                            // Marks the engine as seeking, so refresh skips its redraw until the
                            // prepare settles.
                            engine.seeking = true;
                            engine.requestStatus( RenderEngine.RenderStatus.RENDER_STATUS_PREPARE, sourceTime, true );
                        }
                    }
                }

                // Runs on both paths, so any seek queued before this prepare is discarded.
                this.pendingAction.set( null );
                break;
            }
        }
    }


    public final void resume( )
    {
        synchronized( this.busy )
        {
            if( this.busy.get( ) )
            {

                // While busy, play waits in pendingPlay and runs after the queued seek in onStart.
                this.pendingPlay.set( new PendingPlay( ) );
            }
            else
                this.player.play( );
        }
    }


    /**
     * Returns -1 when no engine exists; otherwise returns the engine's end time.
     */
    public final long getDuration( )
    {
        return this.player.renderEngine == null ? -1 : this.player.renderEngine.getEndTime( );
    }


    /**
     * While busy, returns the queued target rather than an engine time that may still point at the
     * old movie.
     */
    public final long getPosition( )
    {
        synchronized( this.busy )
        {
            return this.busy.get( ) ? this.pendingTime.get( ) : resolvePosition( );
        }
    }


    /**
     * Redraws the current frame when paused or ready. Only the busy and playing checks hold the
     * lock; the engine calls run after the lock is released.
     */
    public final void refresh( )
    {
        synchronized( this.busy )
        {
            if( this.busy.get( ) )
                return;
            if( this.player.isPlaying( ) )
                return;
        }

        if( this.player.renderEngine != null )
        {
            final RenderEngine engine = this.player.renderEngine;
            final RenderEngine.RenderStatus status = engine.getStatus( );
            switch( status )
            {
                case RENDER_STATUS_PAUSE:
                case RENDER_STATUS_READY:
                    // Skipped while a seek or prepare is in flight, or after the engine or its
                    // iterator has terminated. A SEEK request to the current time follows the
                    // render request.
                    if( engine.videoIterator != null && !engine.seeking && !engine.terminated )
                    {
                        final VideoIterator surfaceRenderer = engine.videoIterator;
                        if( !surfaceRenderer.terminated && surfaceRenderer.renderer != null )
                            surfaceRenderer.renderer.requestRender( );
                        engine.requestStatus( RenderEngine.RenderStatus.RENDER_STATUS_SEEK, engine.getCurrentTime( ), true );
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
