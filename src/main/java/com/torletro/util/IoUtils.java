package com.torletro.util;

import java.io.Closeable;
import java.io.IOException;

/** Stream helpers. */
public final class IoUtils {
    private IoUtils() {
    }

    /** Closes the stream, cursor or file when it is not null, ignoring what closing throws. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException | RuntimeException ignored) {
                // nothing more to do with a stream that failed to close
            }
        }
    }
}
