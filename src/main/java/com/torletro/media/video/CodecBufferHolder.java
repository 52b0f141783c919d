/*
 * Wraps one decoder output buffer with its index and hands that index back to the decoder at most
 * once, either rendering it or not.
 */
package com.torletro.media.video;

import android.util.Log;

import com.torletro.media.ClipDecoder;

import java.nio.ByteBuffer;

final class CodecBufferHolder implements BufferHolder {
    @Override
    public final Object get() {
        return mBuffer;
    }

    CodecBufferHolder(ClipDecoder codec, ByteBuffer buffer, int bufferIndex) {
        mCodec = codec;
        mBuffer = buffer;
        mBufferIndex = bufferIndex;
    }
    
    @Override
    public final void releaseWithoutRender() {
        releaseOutput(false);
    }
    
    @Override
    public final void renderAndRelease() {
        releaseOutput(true);
    }
    
    /**
     * Both fields are cleared after the first call, so later calls do nothing and the buffer
     * reference is dropped. A failing release is logged rather than thrown, so the holder is still
     * cleared. A holder built with a null codec never calls the decoder.
     */
    private void releaseOutput(boolean render) {
        if (mCodec != null) {
            try {
                mCodec.releaseOutputBuffer(mBufferIndex, render);
            } catch (Throwable e) {
                Log.w("CodecBufferHolder", "releaseOutputBuffer() failed! " + 
                        "Maybe the codec has been released already?", e);
            }
            mCodec = null;
            mBuffer = null; 
        }
    }
    
    @Override
    public final String toString() {
        return "CodecBufferHolder [mCodec=" + mCodec + ", mBuffer=" + mBuffer
                + ", mBufferIndex=" + mBufferIndex + "]";
    }
    
    private ClipDecoder mCodec;
    private ByteBuffer mBuffer;
    private final int mBufferIndex;
}
