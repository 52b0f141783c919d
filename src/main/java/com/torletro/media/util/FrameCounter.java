/*
 * Holds a name, a one-second interval and a start time taken at construction, with a no-op
 * observer installed by default.
 */
package com.torletro.media.util;

public final class FrameCounter {
    private final String name;
    private long intervalNanos;
    private long lastTime;
    private final Observer defaultObserver;
    private Observer observer;

    public FrameCounter() {
        this("FrameCounter");
    }

    public FrameCounter(String name) {
        this.name = name;
        this.intervalNanos = 1000000000L;
        // System.nanoTime has an arbitrary origin, so lastTime only means something as a
        // difference from later nanoTime readings.
        this.lastTime = System.nanoTime();
        this.defaultObserver = new NoopObserver();
        this.observer = this.defaultObserver;
    }

    public interface Observer {
    }

    private final class NoopObserver implements Observer {
        private NoopObserver() {
        }
    }
}
