/*
 * An immutable start and end pair with a private marker; copy carries the marker over.
 */
package com.torletro.cesar.timing;

public class Interval {
    public Interval( long start, long end, Marker marker ) {
    	this.start = start;
    	this.end = end;
    	this.marker = marker;
    }

    public final long start;
    public final long end;

    public interface Marker {}
    static final class StartMarker implements Marker {}
    static final class EndMarker implements Marker {}
    static final class NoMarker implements Marker {}

    /**
     * An anonymous subclass with a null marker. A copy of EMPTY is a plain Interval, so reference
     * comparison with EMPTY fails for it.
     */
    public static final Interval EMPTY = new Interval( 0, 0, null ) {};
	private final Marker marker;
    public final Interval copy() { return new Interval(this.start,this.end,this.marker); }
}
