/*
 * Stand-in for the product's native library "AudioResampler", which is not in the repository:
 * the JNI methods that com.torletro.cesar.renderengine.audio.AudioResampler declares. It converts
 * 16-bit PCM between sample rates by linear interpolation and between channel counts (copy,
 * duplicate, or average down to mono). The position between calls is kept, so consecutive
 * buffers join without a gap.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CH 8

typedef struct {
    int inFreq, inCh, inByPS;
    int outFreq, outCh, outByPS;
    double phase;          /* next output position in input frames, relative to the next buffer */
    int havePrev;
    int prev[MAX_CH];      /* last input frame of the previous buffer */
} Resampler;

#define R(h) ((Resampler *) (intptr_t) (h))
#define NAME(n) Java_com_torletro_cesar_renderengine_audio_AudioResampler_##n

static int clampCh(int ch) { return ch < 1 ? 1 : (ch > MAX_CH ? MAX_CH : ch); }

static int readSample(const jbyte *in, int frame, int ch, int inCh) {
    const uint8_t *p = (const uint8_t *) in + ((size_t) frame * inCh + ch) * 2;
    return (int16_t) (p[0] | (p[1] << 8));
}

JNIEXPORT jlong JNICALL NAME(nativeCreate)(JNIEnv *env, jobject self) {
    Resampler *r = calloc(1, sizeof(Resampler));
    r->inFreq = r->outFreq = 48000;
    r->inCh = r->outCh = 2;
    r->inByPS = r->outByPS = 2;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL NAME(nativeInit)(JNIEnv *env, jobject self, jlong h) {
    R(h)->phase = 0.0;
    R(h)->havePrev = 0;
}

JNIEXPORT void JNICALL NAME(nativeRelease)(JNIEnv *env, jobject self, jlong h) {
    free(R(h));
}

JNIEXPORT void JNICALL NAME(nativeSetInByPS)(JNIEnv *env, jobject self, jlong h, jint v) { R(h)->inByPS = v; }
JNIEXPORT void JNICALL NAME(nativeSetInCh)(JNIEnv *env, jobject self, jlong h, jint v) { R(h)->inCh = clampCh(v); }
JNIEXPORT void JNICALL NAME(nativeSetInFreq)(JNIEnv *env, jobject self, jlong h, jint v) { R(h)->inFreq = v; }
JNIEXPORT void JNICALL NAME(nativeSetOutByPS)(JNIEnv *env, jobject self, jlong h, jint v) { R(h)->outByPS = v; }
JNIEXPORT void JNICALL NAME(nativeSetOutCh)(JNIEnv *env, jobject self, jlong h, jint v) { R(h)->outCh = clampCh(v); }
JNIEXPORT void JNICALL NAME(nativeSetOutFreq)(JNIEnv *env, jobject self, jlong h, jint v) { R(h)->outFreq = v; }

/* Bytes that resampling sourceSize input bytes can produce, at most. */
JNIEXPORT jint JNICALL NAME(nativeEstimateOutputSize)(JNIEnv *env, jobject self, jlong h, jint sourceSize) {
    Resampler *r = R(h);
    if (r->inFreq <= 0 || r->outFreq <= 0) return 0;
    long long frames = sourceSize / (r->inCh * 2);
    long long out = (frames + 1) * (long long) r->outFreq / r->inFreq + 2;
    return (jint) (out * r->outCh * 2);
}

/* Resamples srcSize bytes of src into dest; returns the bytes written. */
JNIEXPORT jint JNICALL NAME(nativeRun)(JNIEnv *env, jobject self, jlong h, jbyteArray src, jint srcSize, jbyteArray dest) {
    Resampler *r = R(h);
    if (r->inFreq <= 0 || r->outFreq <= 0 || src == NULL || dest == NULL) return 0;
    int inCh = r->inCh, outCh = r->outCh;
    int srcLen = (*env)->GetArrayLength(env, src);
    if (srcSize > srcLen) srcSize = srcLen;
    int frames = srcSize / (inCh * 2);
    int maxOut = (*env)->GetArrayLength(env, dest) / (outCh * 2);
    if (frames <= 0) return 0;

    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dest, NULL);
    uint8_t *o = (uint8_t *) out;
    double step = (double) r->inFreq / r->outFreq;
    double p = r->havePrev ? r->phase : (r->phase < 0 ? 0 : r->phase);
    int written = 0;
    int s0[MAX_CH], s1[MAX_CH];

    while (written < maxOut) {
        int i0 = (int) (p < 0 ? -1 : p);
        if (i0 + 1 >= frames) break;
        double frac = p - i0;
        for (int c = 0; c < inCh; c++) {
            s0[c] = i0 < 0 ? r->prev[c] : readSample(in, i0, c, inCh);
            s1[c] = readSample(in, i0 + 1, c, inCh);
        }
        for (int c = 0; c < outCh; c++) {
            double v;
            if (outCh == 1 && inCh > 1) {
                double a = 0, b = 0;
                for (int k = 0; k < inCh; k++) { a += s0[k]; b += s1[k]; }
                v = (a + (b - a) * frac) / inCh;
            } else {
                int k = c % inCh;
                v = s0[k] + (s1[k] - s0[k]) * frac;
            }
            int s = (int) (v < 0 ? v - 0.5 : v + 0.5);
            if (s > 32767) s = 32767;
            if (s < -32768) s = -32768;
            o[((size_t) written * outCh + c) * 2] = (uint8_t) (s & 0xff);
            o[((size_t) written * outCh + c) * 2 + 1] = (uint8_t) ((s >> 8) & 0xff);
        }
        written++;
        p += step;
    }

    /* The next buffer starts one frame after this one's last: position -1 is this last frame. */
    r->phase = p - frames;
    for (int c = 0; c < inCh; c++) r->prev[c] = readSample(in, frames - 1, c, inCh);
    r->havePrev = 1;

    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dest, out, 0);
    return written * outCh * 2;
}
