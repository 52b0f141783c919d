/*
 * Forwards producer callbacks to the player's handler so they run on the player's looper thread.
 * Progress maps to 500 with the value in arg1, prepared to 502, finished to 503, and thumbnail
 * progress to 501. Each uses plain sendMessage, so handleMessage finds no movie for them.
 */
package com.torletro.cesar.playback;

import android.os.Message;

import com.torletro.cesar.codec.Producer;

/**
 * Relays producer events to the handler of a Player.
 */
public final class PlayerEventRelay implements Producer.ProductionListener {

    /**
     * player Player instance
     */
    final Player player;

    /**
     * @param player Player instance
     */
    public PlayerEventRelay(Player player) {
        // The player's handler must be non-null, since every callback posts through it.
        this.player = player;
    }

    @Override
    public final void onProgress(int progress) {
        Message msg = this.player.handler.obtainMessage(500, progress, 0);
        this.player.handler.sendMessage(msg);
    }

    @Override
    public final void onPrepared() {
        Message msg = this.player.handler.obtainMessage(502);
        this.player.handler.sendMessage(msg);
    }

    @Override
    public final void onFinished() {
        Message msg = this.player.handler.obtainMessage(503);
        this.player.handler.sendMessage(msg);
    }

    @Override
    public final void onThumbnailProgress(int progress) {
        // Code 501 only updates the player's stored progress; no listener is called for it.
        Message msg = this.player.handler.obtainMessage(501, progress, 0);
        this.player.handler.sendMessage(msg);
    }
}
