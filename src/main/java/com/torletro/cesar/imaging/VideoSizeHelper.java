/*
 * Collects static device checks used for video handling. getCropRect picks a height alignment from
 * the device profile, a one-time scan of decoder names, and hardware and CPU strings, then turns
 * it into a normalized rectangle that trims the padded bottom rows; the other methods report free
 * storage, whether a format exceeds 720 lines, and whether the device matches fixed build or
 * cpuinfo strings. The decoder scan and the cpuinfo lookup are each computed on first use and kept
 * in static Boolean fields.
 */
package com.torletro.cesar.imaging;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.torletro.cesar.codec.CodecUtil;
import com.torletro.util.DeviceProfile;
import com.torletro.util.FileUtils;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public final class VideoSizeHelper {
    /**
     * Matches only when the whole hardware string is "mt" followed by exactly four digits,
     * case-sensitively.
     */
    private static final Pattern MT_HARDWARE_PATTERN = Pattern.compile("mt[0-9]{4}");
    private static Boolean allwinnerCached = null;
    private static Boolean sc8830Cached = null;
    
    private static boolean isMediatekHardware() {
        return MT_HARDWARE_PATTERN.matcher(Build.HARDWARE).matches();
    }

    // Fraction of the padded height to keep when the height is not a multiple of the alignment
    private static float alignmentCropFactor(int videoHeight, int alignment) {
        // The mask test needs alignment to be a power of two. For height 1080 and alignment 16:
        // 1080 & ~15 is 1072, the remainder is 8, the pad is 8, and the factor is 1079 / 1088,
        // about 0.9917; a height of 720 is already aligned and gives 1.
        if (videoHeight != (videoHeight & ~(alignment - 1))) {
            int droppedHeight = videoHeight % alignment;
            droppedHeight = alignment - droppedHeight;
            return (videoHeight - 1.f) / (videoHeight + droppedHeight);
        }
        return 1.f;
    }

    /**
     * The first matching rule wins: forceFullFrame skips every rule, then come the profile's 32
     * and 16 flags, then the decoder scan, then hardware and architecture strings; with no match
     * the factor stays 1. The result spans the full width and the top cropFactor of the height, in
     * 0 to 1 units.
     */
    public static RectF getCropRect(int videoWidth, int videoHeight, boolean forceFullFrame) {
        float cropFactor = 1;

        if (!forceFullFrame) {
            DeviceProfile.Entry videoPerformance = DeviceProfile.current();
            if (videoPerformance != null && videoPerformance.cropHeightTo32) {
                cropFactor = alignmentCropFactor(videoHeight, 32);
            } else if ((videoPerformance = DeviceProfile.current()) != null && videoPerformance.cropHeightTo16) {
                cropFactor = alignmentCropFactor(videoHeight, 16);
            } else {
                if (allwinnerCached == null) {
                    allwinnerCached = false;
                    for (String name : CodecUtil.getDecoderNames()) {
                        name = name.toLowerCase();
                        if (name.startsWith("omx.allwinner.video.")) {
                            allwinnerCached = true;
                            break;
                        }
                    }
                }
                if (allwinnerCached) {
                    cropFactor = alignmentCropFactor(videoHeight, 32);
                } else {
                    boolean isSamsungNote3 = Build.BRAND.equalsIgnoreCase("samsung") && Build.HARDWARE.startsWith("pxa");
                    // HardwareInfo.get() is not called when the brand and hardware check already
                    // matched.
                    HardwareInfo.Info hardware = isSamsungNote3 ? null : HardwareInfo.get();
                    boolean isTegra = hardware != null && "NVIDIA Tegra".equalsIgnoreCase(hardware.chipName);
                    if (isSamsungNote3 || isTegra || isMediatekHardware()) {
                        cropFactor = alignmentCropFactor(videoHeight, 16);
                    } else if ("i686".equalsIgnoreCase(System.getProperty("os.arch"))) {
                        if (videoHeight != 1080) {
                            cropFactor = alignmentCropFactor(videoHeight, 32);
                        } else {
                            cropFactor = alignmentCropFactor(videoHeight, 16);
                        }
                    } else if ("x86_64".equalsIgnoreCase(System.getProperty("os.arch"))) {
                        if (videoHeight != 1080) {
                            cropFactor = alignmentCropFactor(videoHeight, 16);
                        } else {
                            cropFactor = 1;
                        }
                    } else if (Build.CPU_ABI.equalsIgnoreCase("x86") || Build.BRAND.toLowerCase(Locale.ENGLISH).contains("intel")) {
                        cropFactor = alignmentCropFactor(videoHeight, 32);
                    }
                }
            }
        }

        if (cropFactor != 1) {
            Log.i(VideoSizeHelper.class.getSimpleName(), "Video size cropped: " + videoWidth + "x" + videoHeight + " -> " + videoWidth + "x" + (int) (videoHeight * cropFactor));
        }
        return new RectF(0, 0, 1, cropFactor);
    }

    /**
     * Multiplies block size by available blocks, using the long getters from API 18 and casting to
     * long first on older releases so the product does not overflow int. If StatFs rejects the
     * path with IllegalArgumentException, File.getUsableSpace is used instead.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static long getAvailableSpace(String path) {
        long availableSpace;

        try {
            StatFs stats = new StatFs(path);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableSpace = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
            } else {
                availableSpace = (long) stats.getBlockSize() * stats.getAvailableBlocks();
            }
        } catch (IllegalArgumentException e) {
            availableSpace = new File(path).getUsableSpace();
        }

        return availableSpace;
    }

    /**
     * forceHardwareAcceleration is returned only when the format is null, not video, or lacks
     * width or height; otherwise the shorter side decides, so 1280x720 gives false and 1920x1080
     * gives true.
     */
    public static boolean isLargeVideo(MediaFormat format, boolean forceHardwareAcceleration) {
        boolean largeVideo = forceHardwareAcceleration;
        if (format != null) {
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                    Integer width = format.getInteger(MediaFormat.KEY_WIDTH);
                    Integer height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    int h = Math.min(width, height);
                    largeVideo = h > 720;
                }
            }
        }
        return largeVideo;
    }

    /**
     * Whether the device is one of the MediaTek, THL or LIFETAB_S831X devices handled specially.
     */
    public static boolean isBlacklistedDevice() {
        return isMediatekHardware() ||
               (Build.MANUFACTURER.equalsIgnoreCase("THL") && Build.MODEL.startsWith("thl")) ||
               "LIFETAB_S831X".equalsIgnoreCase(Build.MODEL) ||
               "LIFETAB_S831X".equalsIgnoreCase(Build.HARDWARE) ||
               "LIFETAB_S831X".equalsIgnoreCase(Build.DEVICE);
    }

    /**
     * Only the first cpuinfo line containing "hardware\t:" in lower case is checked; with no such
     * line the cached answer is false.
     */
    public static boolean isSc8830Device() {
        if (sc8830Cached == null) {
            sc8830Cached = false;
            String pattern = "hardware\t:";
            for (String line : FileUtils.readLines(new File("/proc/cpuinfo"))) {
                if (line != null && line.toLowerCase().contains(pattern)) {
                    sc8830Cached = line.toLowerCase().contains("sc8830");
                    break;
                }
            }
        }
        return sc8830Cached;
    }

}
