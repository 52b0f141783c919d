/*
 * Holds an immutable microsecond range with looping and muted flags, built only through create;
 * the one mutable part is the cancelled AtomicBoolean, starting false, which threads sharing the
 * segment can set and read without locking.
 */
package com.torletro.cesar.imaging;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TimeSegment {

    public static TimeSegment create(long startUs, long endUs, boolean looping, boolean muted) {
        return new TimeSegment(startUs, endUs, looping, muted);
    }

    public final long startUs;
    public final long endUs;
    public final boolean looping;
    public final boolean muted;
    public final AtomicBoolean cancelled;

    private TimeSegment(long startUs, long endUs, boolean looping, boolean muted) {
        this.startUs = startUs;
        this.endUs = endUs;
        this.looping = looping;
        this.muted = muted;
        this.cancelled = new AtomicBoolean(false);
    }

}
