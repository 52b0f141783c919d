package com.torletro.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide ids, e.g. for notifications: 1, 2, 3, ... in call order, from any thread.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
