package com.torletro.transcode;

/**
 * The queue of decoded audio frames. It behaves like any FrameQueue; the type only tells audio
 * queues apart from video ones.
 */
class AudioFrameQueue<T> extends FrameQueue<T> {
    AudioFrameQueue(String name) {
        super(name);
    }
}
