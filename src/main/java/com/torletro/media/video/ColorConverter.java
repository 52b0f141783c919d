package com.torletro.media.video;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;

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

    public void release() {
    }
}
