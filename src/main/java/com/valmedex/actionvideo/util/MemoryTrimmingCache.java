/*
 * An LRU cache that shrinks itself in steps when told that memory is low. maxSize is fixed at 128
 * units. The listener's onTrimMemory maps higher levels to smaller targets and calls trimToSize,
 * and tag labels the verbose log line.
 */
package com.valmedex.actionvideo.util;

import android.util.Log;
import android.util.LruCache;

public final class MemoryTrimmingCache<K, V>
        extends LruCache<K, V> {

    private final LowMemoryAwareComponent trimListener;

    final String tag;

    public MemoryTrimmingCache(String tag) {
        // sizeOf is not overridden, so each entry counts as 1 and this limit means 128 entries.
        super(128);
        this.trimListener = new LowMemoryAwareComponent() {
            @Override
            public final void onTrimMemory(int level) {
                MemoryTrimmingCache<K, V> mtc = MemoryTrimmingCache.this;
                int maxSize = mtc.maxSize();
                int trimSize;
                // Example for 128: level 80 or more gives -1, which evicts everything; 15 to 79
                // keeps 8; 10 to 14 keeps 32; below 10 keeps 96.
                if (level >= 80) {
                    trimSize = -1;
                }
                else if (level >= 15) {
                    trimSize = maxSize / 16;
                }
                else if (level >= 10) {
                    trimSize = maxSize / 4;
                }
                else {
                    trimSize = maxSize * 3 / 4;
                }

                Log.v(mtc.tag, "onTrimMemory@" + level + " trimToSize:" + trimSize);
                mtc.trimToSize(trimSize);
            }
        };

        this.tag = tag;
    }
}
