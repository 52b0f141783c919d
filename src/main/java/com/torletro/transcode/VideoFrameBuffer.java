package com.torletro.transcode;

/** Decoded video frames of one chunk. */
class VideoFrameBuffer extends DecodedFrameBuffer {
    VideoFrameBuffer(String name) {
        super(name);
    }
}
