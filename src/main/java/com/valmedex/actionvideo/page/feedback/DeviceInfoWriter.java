/*
 * Builds a plain-text diagnostics report in the app cache directory for feedback.
 * createDeviceInfoFile first writes the Build fields, then calls writeDecoderCapability to add
 * encode-resolution support, the upgrade state and each decoder codec listed by MediaCodecList
 * with its MIME types, and finally adds the lines of /proc/cpuinfo. Each section starts with a
 * ====== header line. The file is written with the flag false first and true for the two later
 * sections, so the sections follow the call order.
 */
package com.valmedex.actionvideo.page.feedback;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.torletro.util.FileUtils;
import com.valmedex.actionvideo.util.BillingManager;
import com.valmedex.actionvideo.util.EncodeCapabilityDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DeviceInfoWriter {
    DeviceInfoWriter() {
    }

    /**
     * Returns null when no cache directory is available; otherwise returns DeviceInfo.txt, which
     * has the same name on every call.
     */
    static File createDeviceInfoFile(Context ctx) {
        File file = null;
        File cacheDirectory = FileUtils.getCacheDirectory(ctx);
        if (cacheDirectory == null) {
            return file;
        }

        List<String> deviceInfoTxt = new ArrayList();
        deviceInfoTxt.add("====== Device Info =====");
        // LinkedHashMap keeps insertion order, so the report lists the keys in the order they are
        // put here, with SDK_INT first.
        Map<String, String> deviceInfo = new LinkedHashMap();
        deviceInfo.put("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.put("BOARD", Build.BOARD);
        deviceInfo.put("BOOTLOADER", Build.BOOTLOADER);
        deviceInfo.put("BRAND", Build.BRAND);
        deviceInfo.put("CPU_ABI", Build.CPU_ABI);
        deviceInfo.put("CPU_ABI2", Build.CPU_ABI2);
        deviceInfo.put("DEVICE", Build.DEVICE);
        deviceInfo.put("DISPLAY", Build.DISPLAY);
        deviceInfo.put("HARDWARE", Build.HARDWARE);
        deviceInfo.put("HOST", Build.HOST);
        deviceInfo.put("ID", Build.ID);
        deviceInfo.put("MANUFACTURER", Build.MANUFACTURER);
        deviceInfo.put("MODEL", Build.MODEL);
        deviceInfo.put("PRODUCT", Build.PRODUCT);
        deviceInfo.put("SERIAL", Build.SERIAL);
        for (String key : deviceInfo.keySet()) {
            deviceInfoTxt.add(key + ": " + deviceInfo.get(key));
        }
        // The blank line separates this section from the decoder section that follows.
        deviceInfoTxt.add("");
        file = new File(cacheDirectory, "DeviceInfo.txt");
        FileUtils.writeLines(file, false, deviceInfoTxt.toArray(new String[deviceInfoTxt.size()]));
        writeDecoderCapability(file);
        List<String> cpuInfoTxt = FileUtils.readLines(new File("/proc/cpuinfo"));
        // The header is inserted at index 0 so it comes before the raw cpuinfo lines.
        cpuInfoTxt.add(0, "====== CPU Info =====");
        FileUtils.writeLines(file, true, cpuInfoTxt.toArray(new String[cpuInfoTxt.size()]));
        return file;
    }

    /**
     * Writes nothing below SDK 16. Otherwise it writes the resolution checks and upgrade state,
     * then the codec list, closed by a blank line.
     */
    @SuppressLint("WrongConstant")
    @TargetApi(16)
    private static void writeDecoderCapability(File file) {
        if (Build.VERSION.SDK_INT >= 16) {
            List<String> decoderInfoTxt = new ArrayList();
            decoderInfoTxt.add("====== Decoder Capability =====");
            decoderInfoTxt.add("Support UHD: " + EncodeCapabilityDetector.is2160Supported());
            decoderInfoTxt.add("Support FHD: " + EncodeCapabilityDetector.is1080Supported());
            decoderInfoTxt.add("Support HD: " + EncodeCapabilityDetector.is720Supported());
            decoderInfoTxt.add("IAP Upgraded: " + BillingManager.isUpgraded());
            MediaCodecInfo[] mediaCodecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            if (mediaCodecInfos != null) {
                for (MediaCodecInfo mciInfo : mediaCodecInfos) {
                    // Encoders are skipped. Each decoder name is followed by its supported types,
                    // one per line and indented by four spaces.
                    if (!mciInfo.isEncoder()) {
                        decoderInfoTxt.add(mciInfo.getName());
                        for (String supportedTypes : mciInfo.getSupportedTypes()) {
                            decoderInfoTxt.add("    " + supportedTypes);
                        }
                    }
                }
            }
            decoderInfoTxt.add("");
            FileUtils.writeLines(file, true, decoderInfoTxt.toArray(new String[decoderInfoTxt.size()]));
        }
    }
}
