/*
 * Java handle for a native resampler from the AudioResampler library, which is loaded when the
 * class initialises. The native object is created by the field initialiser, configured through the
 * nativeSet* calls followed by nativeInit (see AudioCutRenderer.configureResampler), then used to
 * estimate output sizes and convert byte arrays.
 */
package com.torletro.cesar.renderengine.audio;

public class AudioResampler {
    /**
     * Native object handle; 0 once released.
     */
    @shrinker.rules.KeepField
    long mInstance = nativeCreate();

    static {
        System.loadLibrary("AudioResampler");
    }

    AudioResampler() {
    }

    public final int estimateOutputSize(int sourceSize) {
        return nativeEstimateOutputSize(mInstance, sourceSize);
    }

    public final int resample(byte[] byData, int byDataLength, byte[] outData) {
        return nativeRun(mInstance, byData, byDataLength, outData);
    }

    private native long nativeCreate();

    native void nativeInit(long instance);

    native void nativeRelease(long instance);

    private native int nativeRun(long instance, byte[] src, int srcSize, byte[] dest);

    private native int nativeEstimateOutputSize(long instance, int sourceSize);

    native void nativeSetInByPS(long instance, int in_ByPS);

    native void nativeSetInCh(long instance, int in_Ch);

    native void nativeSetInFreq(long instance, int in_Freq);

    native void nativeSetOutByPS(long instance, int out_ByPS);

    native void nativeSetOutCh(long instance, int out_Ch);

    native void nativeSetOutFreq(long instance, int out_Freq);
}
