/*
 * Exports a movie on a dedicated HandlerThread, driven by three message codes: 0 starts the
 * ProduceRequest passed as obj, 1 cancels, and 2 shuts down. Encoding writes to a hidden temp file
 * in the target's directory. Completion renames that file to the target; a render failure or a
 * cancel deletes it. Events reach the ProducerCallback through a per-request ProducerListener,
 * which posts each one to the UI thread.
 */
package com.torletro.cesar.player;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.torletro.cesar.codec.EncodeFormat;
import com.torletro.cesar.playback.PlayerEventRelay;
import com.torletro.cesar.renderengine.ErrorHandler.ErrorInfo;
import com.torletro.cesar.timeline.Movie;
import com.torletro.util.VideoSize;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.page.produce.ProduceOption;
import com.valmedex.actionvideo.timeline.Timeline;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class Producer extends PlayerBase  {

    private static final String TAG2 = Producer.class.getSimpleName( );



    public interface ProducerCallback {
        void onPrepared( );

        void onProgress( int progress );

        void onFailure( ErrorInfo errorInfo );

        void onComplete( );
    }




    /**
     * Its looper runs on the "ProducerHandler" thread started in the constructor. All production
     * work and cleanup run on that thread.
     */
    public final Handler handler;
    private File tempFile, targetFile;


    public Producer( )
    {
        super( com.torletro.cesar.playback.Player.PlaybackMode.PRODUCTION );
        HandlerThread thread = new HandlerThread( "ProducerHandler" );
        thread.start( );
        this.handler = new Handler( thread.getLooper( ), new MessageHandler( ) );
    }


    @Override
    public final void stop( )
    {
        // Drops queued start and cancel messages, then queues shutdown. Shutdown itself happens on
        // the handler thread, not in the caller.
        this.handler.removeMessages( 0 );
        this.handler.removeMessages( 1 );
        this.handler.sendMessage( this.handler.obtainMessage( 2 ) );
    }


    public final void cancelProduction( )
    {
        this.handler.removeMessages( 0 );
        // Any start still waiting in the queue is removed first, so a cancel cannot be followed by
        // an earlier queued start.
        this.handler.sendMessage( this.handler.obtainMessage( 1 ) );
    }



    /**
     * Carries everything needed for one production; handleMessage reads it from msg.obj for
     * message 0.
     */
    public static final class ProduceRequest {
        final Timeline timeline;
        final ProduceOption profile;
        final int frameRate, bitrate;
        final VideoSize output;
        final boolean keepAudio;
        final File outputFile;
        final ProducerCallback callback;

        public ProduceRequest( Timeline timeline, ProduceOption profile,
                               int frameRate, int bitrate, VideoSize output, boolean keepAudio, File outputFile,
                               ProducerCallback callback )
        {
            this.timeline = timeline;
            this.profile = profile;
            this.frameRate = frameRate;
            this.bitrate = bitrate;
            this.output = output;
            this.keepAudio = keepAudio;
            this.outputFile = outputFile;
            this.callback = callback;
        }
    }



    private final class MessageHandler implements Handler.Callback
    {
        @Override
        public final boolean handleMessage( final Message msg )
        {
            // After shutdown has run, every message is ignored and reported as unhandled.
            if( Producer.this.stopped )
                return false;

                    switch( msg.what )
                    {

                        case 0:
                        {
                            final ProduceRequest request = ( ProduceRequest )msg.obj;

                            // A new listener for each request, so the finished flag starts fresh
                            // for every production.
                            final ProducerListener producerListener = new ProducerListener( request.callback );

                            Producer.this.player.startListener = producerListener;

                            Producer.this.player.completionListener = producerListener;

                            Producer.this.player.setRenderStatusListener( producerListener );


                            Producer.this.player.progressListener = producerListener;

                            // keepAudio sets the player's continuous flag, and render output is
                            // switched on or off to match when an engine exists.
                            Producer.this.player.continuous = request.keepAudio;
                            if( Producer.this.player.renderEngine != null )
                                Producer.this.player.renderEngine.setRenderEnabled( Producer.this.player.continuous );

                            // The output frame size comes from request.output's width and height.
                            int outputWidth = request.output.width;

                            int outputHeight = request.output.height;

                            Timeline timeline = request.timeline;
                            timeline.outputWidth = outputWidth;
                            timeline.outputHeight = outputHeight;

                            Producer.this.targetFile = request.outputFile;
                            // Placed in the same directory as the target, so the final renameTo
                            // stays within one directory.
                            Producer.this.tempFile = new File( Producer.this.targetFile.getParentFile( ), ".TmpMovie.tmp" );

                            final Movie movie = request.timeline.buildSequence( );
                            // The encoder frame size comes from the profile, while the timeline
                            // gets the requested output size. The two can differ.
                            final int frameWidth = request.profile.getFrameWidth( );
                            final int frameHeight = request.profile.getFrameHeight( );
                            final int audioSampleRate = request.profile.getAudioSampleRate( );
                            final int audioChannels = request.profile.getAudioChannels( );
                            final String outputPath = Producer.this.tempFile.getAbsolutePath( );
                            if( Producer.this.player.mode == com.torletro.cesar.playback.Player.PlaybackMode.PRODUCTION )
                            {
                                synchronized( Producer.this.player.lock )
                                {
                                    Producer.this.player.updateTracks( movie );
                                    final EncodeFormat format = new EncodeFormat( frameWidth, frameHeight, request.frameRate,
                                          request.bitrate, audioSampleRate, audioChannels, outputPath );
                                    // The previous controller is released before a new one is
                                    // created, so a second start replaces a running production.
                                    Producer.this.player.releaseController( );
                                    Producer.this.player.controller = new com.torletro.cesar.codec.Producer( Producer.this.player.context, format,
                                          Producer.this.player.videoTrackList, Producer.this.player.audioTrackList,
                                          Producer.this.player.continuous, Producer.this.player.realTime );
                                    Producer.this.player.controller.listener = new PlayerEventRelay( Producer.this.player );
                                    // Message 0 to the controller's handler starts encoding.
                                    // Events come back through the relay to the listeners set
                                    // above.
                                    Producer.this.player.controller.handler.sendEmptyMessage( 0 );
                                }
                            }
                            break;
                        }

                        case 1:

                            // Releases the controller and removes the partial temp file. The
                            // target file is left untouched.
                            Producer.this.player.releaseController( );

                            if( Producer.this.tempFile != null && Producer.this.tempFile.exists( ) )
                                Producer.this.tempFile.delete( );
                            break;

                            case 2:
                                // cancelProduction also removes queued start messages. The cancel
                                // message it posts is cleared on the next line, so the same
                                // release and delete steps run directly here.
                                Producer.this.cancelProduction( );
                                Producer.this.handler.removeCallbacksAndMessages( null );
                                Producer.this.player.releaseController( );
                                if( Producer.this.tempFile != null && Producer.this.tempFile.exists( ) )
                                    Producer.this.tempFile.delete( );
                                // quitSafely needs API 18. Older versions fall back to quit, which
                                // discards messages that are still pending.
                                if( Build.VERSION.SDK_INT >= 18 )
                                    Producer.this.handler.getLooper( ).quitSafely( );
                                else
                                    Producer.this.handler.getLooper( ).quit( );
                                // Sets stopped and clears the player's listeners, so handleMessage
                                // returns false from now on.
                                Producer.super.stop( );
                                return false;

                            default:
                                return false;
                        }

                    return true;
        }
    }





    private final class ProducerListener implements
            com.torletro.cesar.playback.Player.OnCompletionListener,
            com.torletro.cesar.playback.Player.OnRenderStatusListener,
            com.torletro.cesar.playback.Player.OnStartListener,
            com.torletro.cesar.playback.Player.OnProgressListener
    {
        /**
         * Makes failure handling run at most once per production, even if the engine reports
         * several render errors.
         */
        private boolean finished = false;
        ProducerCallback callback;

        ProducerListener( final ProducerCallback callback )
        {
            if ( callback == null ) {
                // A null callback is rejected at construction, so every later post can call it
                // without a check.
                throw new IllegalArgumentException( );
            }
            this.callback = callback;
        }

        @Override
        public final void onStart( final Movie movie )
        {
            // onStart is forwarded to the callback's onPrepared, on the UI thread.
            App.runOnUiThread(
                  new Runnable( )
                  {
                      @Override
                      public final void run( )
                      {
                          ProducerListener.this.callback.onPrepared( );
                      }
                  }
            );
        }

        @Override
        public final boolean onProgress( final int percent )
        {
            App.runOnUiThread(
                  new Runnable( )
                  {
                      @Override
                      public final void run( )
                      {
                          ProducerListener.this.callback.onProgress( percent );
                      }
                  }
            );
            // Always returns false, after posting the percent to the UI thread.
            return false;
        }

        @Override
        public final void onCompletion( final Movie movie )
        {
            // The temp file is renamed to the target only if it exists; onComplete is then posted to
            // the UI thread.
            if( Producer.this.tempFile != null )
                if( Producer.this.tempFile.exists( ) )
                    Producer.this.tempFile.renameTo( Producer.this.targetFile );

            App.runOnUiThread(
                  new Runnable( )
                  {
                      @Override
                      public final void run( )
                      {
                          ProducerListener.this.callback.onComplete( );
                      }
                  }
            );
        }

        @Override
        public final boolean onRenderStatus( final ErrorInfo errorInfo )
        {
            // On the first error, the controller is released and the temp file deleted before
            // onFailure is posted. The target file is never written on this path.
            if( !this.finished )
            {
                this.finished = true;
                initCesar( );
                Producer.this.player.releaseController( );
                if( Producer.this.tempFile != null )
                    if( Producer.this.tempFile.exists( ) )
                        Producer.this.tempFile.delete( );
                App.runOnUiThread(
                      new Runnable( )
                      {
                          @Override
                          public final void run( )
                          {
                              ProducerListener.this.callback.onFailure( errorInfo );
                          }
                      }
                );
            }
            return false;
        }
    }
}
