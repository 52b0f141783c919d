/*
 * Computes how many bytes one unpadded frame takes in each codec colour format the converters use,
 * and rejects any other format with an IllegalArgumentException naming it in hex.
 */
package com.torletro.media.util;

import android.media.MediaCodecInfo;

import com.torletro.media.video.ColorConverter;

public final class FormatUtil {
    private FormatUtil() {
    }

    /**
     * @return the bytes one frame of the colour format takes, without row padding.
     */
    public static int getFrameSize(int colorFormat, int width, int height) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                // 4:2:0 formats hold a full Y plane plus two quarter-size chroma planes: 1920x1080
                // gives 2073600 + 1036800 = 3110400 bytes; multiplying before halving keeps odd
                // sizes close, 3x3 giving 13.
                return width * height * 3 / 2;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
                return width * height * 2;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888:
                return width * height * 3;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888:
            case ColorConverter.COLOR_FormatRGBA8888:
                return width * height * 4;
            default:
                throw new IllegalArgumentException("Unknown color format 0x" + Integer.toHexString(colorFormat));
        }
    }
}
