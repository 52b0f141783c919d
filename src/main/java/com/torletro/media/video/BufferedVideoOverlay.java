/*
 * Extends the media format callback with a setter for a ByteBuffer holder and a release method.
 */
package com.torletro.media.video;

import com.torletro.media.MediaFormatCallback;

import java.nio.ByteBuffer;

interface BufferedVideoOverlay extends MediaFormatCallback {
    void setCallback(BufferHolder<ByteBuffer> callback);
    void release();
}
