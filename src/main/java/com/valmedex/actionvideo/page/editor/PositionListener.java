package com.valmedex.actionvideo.page.editor;

/**
 * Follows the position: moves while playing reach onPositionChanged; a start, a finished seek and
 * a pause, where the position is set anew, reach onPositionSync.
 */
public abstract class PositionListener extends PlaybackObserver {

    public abstract void onPositionChanged(long positionUs, long durationUs);

    public abstract void onPositionSync(long positionUs, long durationUs);

    @Override
    public final void onPlaybackProgress(long positionUs, long lengthUs) {
        onPositionChanged(positionUs, lengthUs);
    }

    @Override
    public final void onPlaybackStart(long positionUs, long lengthUs) {
        onPositionSync(positionUs, lengthUs);
    }

    @Override
    public final void onPlaybackSeek(long positionUs, long lengthUs) {
        onPositionSync(positionUs, lengthUs);
    }

    @Override
    public final void onPlaybackPaused(long positionUs, long lengthUs) {
        onPositionSync(positionUs, lengthUs);
    }
}
