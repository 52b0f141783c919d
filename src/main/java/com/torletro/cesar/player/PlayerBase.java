/*
 * Base for Player and Producer. It owns one playback player built from the app context, a playback
 * mode and a realTime flag; realTime defaults to false in the one-argument constructor. stop marks
 * the instance stopped and detaches every listener, including the static error listener shared by
 * all players.
 */
package com.torletro.cesar.player;

import com.valmedex.actionvideo.App;

public abstract class PlayerBase {

    private static final String TAG = PlayerBase.class.getSimpleName( );

    /**
     * Volatile because stop may run on a different thread from the handlers that read it.
     */
    protected volatile boolean stopped = false;

    protected final com.torletro.cesar.playback.Player player;

    public PlayerBase( final com.torletro.cesar.playback.Player.PlaybackMode mode )
    {
        this( mode, false);
    }
    public PlayerBase( final com.torletro.cesar.playback.Player.PlaybackMode mode, boolean realTime )
    {
        this.player = new com.torletro.cesar.playback.Player( App.getAppContext( ), mode, realTime );
    }

    protected static void initCesar( )
    {

    }

    public void stop( )
    {
        // Set before the listeners are cleared, so code that checks stopped backs out even if a
        // callback is already running.
        this.stopped = true;


            this.player.startListener = null;

            this.player.stopListener = null;

            this.player.completionListener = null;

            com.torletro.cesar.playback.Player.setErrorListener( null );
            this.player.setRenderStatusListener( null );

            this.player.progressListener = null;

            this.player.frameListener = null;

            this.player.seekListener = null;


    }
}
