package com.torletro.cesar.timing;

public final class ClipRange {
    public final double speed;
    public final Interval sourceRange;
    public final Interval targetRange;

    public ClipRange( double speed
         , long sourceRangeStart, long sourceRangeLength
         , long targetRangeStart, long targetRangeLength )
    {
        this.speed = speed;
        // A start of -1 or a zero length yields the placeholder (-1, 0) with NoMarker; otherwise
        // end is start plus length, so 100 and 50 give 100 to 150.
        if ( sourceRangeStart != -1 && sourceRangeLength != 0 ) {
            this.sourceRange = new Interval( sourceRangeStart, sourceRangeStart + sourceRangeLength, new Interval.StartMarker() );
        } else {
            this.sourceRange = new Interval( -1, 0, new Interval.NoMarker() );
        }
        if ( targetRangeStart != -1 && targetRangeLength != 0 ) {
            this.targetRange = new Interval( targetRangeStart, targetRangeStart + targetRangeLength, new Interval.EndMarker() );
        } else {
            this.targetRange = new Interval( -1, 0, new Interval.NoMarker() );
        }
    }

    public ClipRange( double speed
         , Interval sourceRange
         , Interval targetRange )
    {
        this.speed = speed;
        // copy() builds new Interval objects that share the same marker; a null argument throws
        // NullPointerException.
        this.sourceRange = sourceRange.copy();
        this.targetRange = targetRange.copy();
    }
    
}
