/*
 * Completes the asynchronous load of the following segment for a VideoIterator. On success it
 * builds the iterator's next SegmentData through VideoIterator.prepareNextSegment and records the
 * segment as loadedSegment. A failed prepare or a reported error sets nextSegmentLoadFailed
 * instead, which makes nextSegment refuse to advance.
 */
package com.torletro.cesar.renderengine;

import com.torletro.cesar.timeline.Segment;

import java.io.IOException;

final class SegmentLoadCallback implements ResourceCacheManager.TaskCallback {
    final VideoIterator iterator;
    /**
     * Fixed to true by the constructor and passed on to the renderer's drawObjects call.
     */
    final boolean release;

    SegmentLoadCallback(VideoIterator iterator) {
        this.iterator = iterator;
        this.release = true;
    }

    @Override
    public final void onComplete(ResourceCacheManager.CacheTask task) {
        // Skipped once release() has set terminated. If preparing throws, the load is flagged as failed.
        if (!this.iterator.terminated) {
            Segment segment = task.segment;
            try {
                VideoIterator.prepareNextSegment(this.iterator, segment, this.release);
            } catch (IOException e) {
                onError();
                return;
            }
            this.iterator.loadedSegment = segment;
        }
    }

    @Override
    public final void onError() {
        this.iterator.nextSegmentLoadFailed = true;
    }
}
