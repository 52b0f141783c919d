package com.torletro.transcode;

import java.util.ArrayDeque;

/**
 * Bounded FIFO between two stages of a transcode pipeline (extractor, decoder, encoder, muxer),
 * all driven from one thread. The capacity is a soft limit that callers read with hasRoom() and
 * may raise with setCapacity(); put() itself never refuses an item. setEnded() records that the
 * end-of-stream item has been queued.
 */
class FrameQueue<T> {
    private static final int DEFAULT_CAPACITY = 4;

    final String name;
    private final ArrayDeque<T> items = new ArrayDeque<>();
    private int capacity = DEFAULT_CAPACITY;
    private boolean ended = false;

    FrameQueue(String name) {
        this.name = name;
    }

    final void put(T item) {
        items.addLast(item);
    }

    /** The oldest item, or null when the queue is empty. */
    final T take() {
        return items.pollFirst();
    }

    final boolean hasItems() {
        return !items.isEmpty();
    }

    final boolean isEmpty() {
        return items.isEmpty();
    }

    final boolean hasRoom() {
        return items.size() < capacity;
    }

    final void setEnded() {
        ended = true;
    }

    final int getCapacity() {
        return capacity;
    }

    final void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public String toString() {
        return name + "[" + items.size() + "/" + capacity + (ended ? ", ended]" : "]");
    }
}
