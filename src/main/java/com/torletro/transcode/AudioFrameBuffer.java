package com.torletro.transcode;

/** Decoded PCM buffers of one chunk. */
class AudioFrameBuffer extends DecodedFrameBuffer {
    AudioFrameBuffer(String name) {
        super(name);
    }
}
