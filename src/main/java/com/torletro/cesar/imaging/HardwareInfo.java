package com.torletro.cesar.imaging;

import com.torletro.util.FileUtils;

import java.io.File;

/**
 * The SoC the device runs on, as /proc/cpuinfo names it on its "Hardware" line.
 */
final class HardwareInfo {
    static final class Info {
        final String chipName;

        Info(String chipName) {
            this.chipName = chipName;
        }
    }

    private static Info cached = null;

    /**
     * Reads /proc/cpuinfo once; null when it has no "Hardware" line.
     */
    static synchronized Info get() {
        if (cached == null) {
            for (String line : FileUtils.readLines(new File("/proc/cpuinfo"))) {
                int colon = line == null ? -1 : line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("hardware")) {
                    cached = new Info(line.substring(colon + 1).trim());
                    break;
                }
            }
        }
        return cached;
    }
}
