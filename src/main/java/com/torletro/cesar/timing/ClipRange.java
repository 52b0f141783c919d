/*
 * Holds a clip's volume with optional fade-in and fade-out intervals. Each fade is an Interval
 * tagged with a start, end or no-fade marker.
 */
package com.torletro.cesar.timing;

public final class ClipRange {
    public final double volume;
    public final Interval fadeIn;
    public final Interval fadeOut;

    public ClipRange( double volume
         , long fadeInStart, long fadeInLength
         , long fadeOutStart, long fadeOutLength )
    {
        this.volume = volume;
        // A fade exists only when its start is not -1 and its length is non-zero. Example:
        // fadeOutStart 9000 and length 1000 give an interval from 9000 to 10000 with an EndMarker.
        // Otherwise the interval is -1 to 0 with a NoMarker.
        if ( fadeInStart != -1 && fadeInLength != 0 ) {
            this.fadeIn = new Interval( fadeInStart, fadeInStart + fadeInLength, new Interval.StartMarker() );
        } else {
            this.fadeIn = new Interval( -1, 0, new Interval.NoMarker() );
        }
        if ( fadeOutStart != -1 && fadeOutLength != 0 ) {
            this.fadeOut = new Interval( fadeOutStart, fadeOutStart + fadeOutLength, new Interval.EndMarker() );
        } else {
            this.fadeOut = new Interval( -1, 0, new Interval.NoMarker() );
        }
    }

    public ClipRange( double volume
         , Interval fadeIn
         , Interval fadeOut )
    {
        this.volume = volume;
        // Stores new instances made by copy, so the ClipRange does not hold the caller's Interval
        // objects.
        this.fadeIn = fadeIn.copy();
        this.fadeOut = fadeOut.copy();
    }
    
}
