package com.torletro.cesar.imaging;

import com.torletro.cesar.timeline.Cut;

/**
 * Maps timeline time to the media time of a cut, through the cut's speed timing.
 */
public final class CutFrameTimer {

    /**
     * The media time shown at timelineUs, kept within the cut's media range. A negative
     * timelineUs asks for the cut's first frame.
     */
    public static long getSourceTime(Cut cut, long timelineUs, boolean setNeeded, boolean forced, boolean video) {
        if (timelineUs < 0) {
            return cut.getMediaStart();
        }
        long position = cut.computeTiming().positionAt(Math.max(0L, timelineUs - cut.getTimelineStart()));
        return Math.max(cut.getMediaStart(), Math.min(position, cut.getMediaEnd()));
    }

    /**
     * As getSourceTime, but -1 when there is no time to go to and the cut needs no positioning,
     * so it keeps its current place.
     */
    public static long computeFrameTime(Cut cut, long timelineUs, boolean needsPositioning, boolean seek, boolean video) {
        if (!seek && !needsPositioning) {
            return -1L;
        }
        return getSourceTime(cut, seek ? timelineUs : -1L, needsPositioning, seek, video);
    }
}
