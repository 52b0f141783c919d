package com.torletro.transcode;

import android.media.MediaCodecInfo;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Draws YUV 4:2:0 frames from decoder output buffers onto the current EGL surface, converted to
 * RGB (BT.601, video range) and stretched over the viewport. Planar (I420) and semi-planar (NV12)
 * layouts are handled; the planes are stride bytes wide and sliceHeight rows high, of which the
 * top-left width x height is shown. Any other color format throws UnsupportedOperationException
 * from the constructor. It needs a current GL context on the calling thread.
 */
final class FrameConverter {
    private static final int COLOR_QCOM_FormatYUV420PackedSemiPlanar32m = 0x7FA30C04;

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform vec2 uScale;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord * uScale;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sY;\n" +
            "uniform sampler2D sU;\n" +
            "uniform sampler2D sV;\n" +
            "uniform float uSemiPlanar;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(sY, vTexCoord).r - 0.0625);\n" +
            "    vec4 c = texture2D(sU, vTexCoord);\n" +
            // Semi-planar chroma comes as luminance (U) + alpha (V) of one texture.
            "    float u = c.r - 0.5;\n" +
            "    float v = mix(texture2D(sV, vTexCoord).r, c.a, uSemiPlanar) - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);\n" +
            "}\n";

    private final boolean semiPlanar;
    private final int width;
    private final int height;
    private final int stride;
    private final int sliceHeight;
    private final int program;
    private final int[] textures = new int[3];
    private final FloatBuffer quad;

    /** For buffers without row padding: the stride is the width and the slice height the height. */
    FrameConverter(int colorFormat, int width, int height) {
        this(colorFormat, width, height, width, height);
    }

    FrameConverter(int colorFormat, int width, int height, int stride, int sliceHeight) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                semiPlanar = false;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
            case COLOR_QCOM_FormatYUV420PackedSemiPlanar32m:
                semiPlanar = true;
                break;
            default:
                throw new UnsupportedOperationException("Unsupported color format 0x" + Integer.toHexString(colorFormat));
        }
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.sliceHeight = sliceHeight;
        program = GlPrograms.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        for (int i = 0; i < textures.length; i++) {
            textures[i] = GlPrograms.createTexture(GLES20.GL_TEXTURE_2D);
        }
        quad = GlPrograms.createQuad();
    }

    /** Draws the frame that starts at yuv's position. */
    void drawFrame(ByteBuffer yuv) {
        int base = yuv.position();
        int chromaWidth = stride / 2;
        int chromaHeight = (height + 1) / 2;
        int chromaOffset = base + stride * sliceHeight;
        int vOffset = chromaOffset + chromaWidth * (sliceHeight / 2);
        int end = semiPlanar ? chromaOffset + stride * chromaHeight : vOffset + chromaWidth * chromaHeight;
        if (end > yuv.limit()) {
            throw new IllegalArgumentException("Frame buffer too small: " + (yuv.limit() - base) + " bytes");
        }

        GLES20.glUseProgram(program);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(0, "sY", GLES20.GL_LUMINANCE, stride, height, yuv, base);
        if (semiPlanar) {
            upload(1, "sU", GLES20.GL_LUMINANCE_ALPHA, chromaWidth, chromaHeight, yuv, chromaOffset);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sV"), 1);
        } else {
            upload(1, "sU", GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, yuv, chromaOffset);
            upload(2, "sV", GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, yuv, vOffset);
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSemiPlanar"), semiPlanar ? 1f : 0f);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uScale"), (float) width / stride, 1f);
        GlPrograms.drawQuad(program, quad);
    }

    private void upload(int unit, String sampler, int format, int w, int h, ByteBuffer yuv, int offset) {
        ByteBuffer plane = yuv.duplicate();
        ((Buffer) plane).position(offset);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, w, h, 0, format, GLES20.GL_UNSIGNED_BYTE, plane);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
        GlPrograms.checkGlError("glTexImage2D");
    }

    void release() {
        GlPrograms.delete(program, textures);
    }
}
