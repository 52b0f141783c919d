/*
 * Pairs a main and an overlay media stream into one movie; EMPTY has neither stream, and both
 * fields are fixed once built.
 */
package com.torletro.cesar.timeline;

public final class Movie {
    public static final Movie EMPTY = new Movie(null, null);
    public final MediaStream mainTimeline;
    public final MediaStream overlayTimeline;

    public Movie(MediaStream mainTimeline, MediaStream overlayTimeline) {
        this.mainTimeline = mainTimeline;
        this.overlayTimeline = overlayTimeline;
    }

    @Override
    public final String toString() {
        return "[Movie " + hashCode() + "]";
    }
}
