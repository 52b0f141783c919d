package com.torletro.media.video;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

/**
 * Maps bitmap configs to codec colour formats, and names a conversion between two colour formats.
 */
public final class ColorConverter {
    /**
     * R, G, B, A bytes in memory order, as an ARGB_8888 bitmap and glReadPixels store them.
     */
    public static final int COLOR_FormatRGBA8888 = 0x7F008888;

    public final int srcFormat;
    public final int dstFormat;

    private ColorConverter(int srcFormat, int dstFormat) {
        this.srcFormat = srcFormat;
        this.dstFormat = dstFormat;
    }

    public static ColorConverter create(int srcFormat, int dstFormat) {
        return new ColorConverter(srcFormat, dstFormat);
    }

    /**
     * @return the bitmap config holding the colour format, or null when none does.
     */
    public static Bitmap.Config toBitmapConfig(int colorFormat) {
        switch (colorFormat) {
            case COLOR_FormatRGBA8888:
                return Bitmap.Config.ARGB_8888;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
                return Bitmap.Config.RGB_565;
            default:
                return null;
        }
    }

    public static int fromConfig(Bitmap.Config config) {
        switch (config) {
            case ARGB_8888:
                return COLOR_FormatRGBA8888;
            case RGB_565:
                return MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565;
            default:
                throw new IllegalArgumentException(config + " has no colour format.");
        }
    }

    /**
     * Converts one RGBA8888 frame (srcFormat) into dstFormat, BT.601 video range: the semi-planar
     * formats get a Y plane then interleaved U, V; every other format gets planar Y, U, V (I420).
     * Both buffers are read and written from their positions, which are left unchanged.
     */
    public void convert(ByteBuffer src, ByteBuffer dst, int width, int height) {
        final boolean semiPlanar = dstFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || dstFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                || dstFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
        final int in = src.position();
        final int out = dst.position();
        final int lumaSize = width * height;
        final int chromaWidth = width / 2;
        final int chromaSize = chromaWidth * (height / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int p = in + (y * width + x) * 4;
                final int r = src.get(p) & 0xFF;
                final int g = src.get(p + 1) & 0xFF;
                final int b = src.get(p + 2) & 0xFF;
                dst.put(out + y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < chromaWidth && y / 2 < height / 2) {
                    final byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    final byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    final int c = (y / 2) * chromaWidth + x / 2;
                    if (semiPlanar) {
                        dst.put(out + lumaSize + 2 * c, u);
                        dst.put(out + lumaSize + 2 * c + 1, v);
                    } else {
                        dst.put(out + lumaSize + c, u);
                        dst.put(out + lumaSize + chromaSize + c, v);
                    }
                }
            }
        }
    }

    public void release() {
    }
}
