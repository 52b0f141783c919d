/*
 * Picks the folder where produced videos are saved, either on primary external storage or on a
 * removable card. Each constant resolves its directory when asked and returns the shared emptyFile
 * when it cannot get a usable one. getSelected reads the saved choice from ProducePreferences and
 * falls back to primary storage when that choice has no usable directory. getMountPoints supplies
 * candidate volumes for the card lookup on releases before KitKat.
 */
package com.valmedex.actionvideo.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.page.produce.ProducePreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

import slow.actionvideo.slowmotion.R;

public enum StorageLocation {
    PRIMARY_EXTERNAL_STORAGE(
            R.id.produce_storage_primary_external, R.string.produce_internal_storage, "INTERNAL") {

        @Override
        public final File getDirectory() {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            // The folder is created on first use; if mkdirs fails, emptyFile is returned rather
            // than a missing directory.
            File out = new File(file.getAbsolutePath() + File.separator + "torletro" + File.separator + "ActionDirector");
            if (!out.exists()) {
                out.mkdirs();
            }

            return out.exists() ? out : emptyFile;
        }
    },

    SECONDARY_EXTERNAL_STORAGE(
            R.id.produce_storage_secondary_external, R.string.produce_external_storage, "EXTERNAL") {

        @TargetApi(19)
        @Override
        public final File getDirectory() {
            File out;
            Context context = App.getAppContext();
            if (context == null) {
                out = emptyFile;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    File[] dirs = context.getExternalFilesDirs(null);
                    // From KitKat on, the second app files directory, if there is one, is on
                    // secondary storage; it is used only while its state is MEDIA_MOUNTED.
                    if (dirs != null && dirs.length > 1) {
                        out = dirs[1];
                        if (out == null || !Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(out))) {
                            out = emptyFile;
                        }

                    } else {
                        out = emptyFile;
                    }
                } else {
                    // Look for a removable volume among the mount points
                    Set<File> volumes = getMountPoints();
                    File file = context.getExternalFilesDir(null);
                    if (file == null) {
                        out = emptyFile;
                    } else {
                        String folder = file.getAbsolutePath();
                        out = emptyFile;
                        // Mount points come from a HashSet, so the first qualifying volume in its
                        // iteration order wins and the loop stops there.
                        for (File candidate : volumes) {
                            String s = candidate.getAbsolutePath();
                            // The primary storage root is skipped so that only another volume can
                            // qualify.
                            if (!s.equals("/mnt/sdcard")
                                    && !s.equals(Environment.getExternalStoragePublicDirectory("").getAbsolutePath())) {
                                // Whitelist approach: volume name should contain "sd"
                                if (s.toLowerCase(Locale.US).contains("sd") && candidate.exists() && candidate.canRead()) {
                                    // The app-specific tail of the primary files dir is appended
                                    // to the card root, e.g.
                                    // /storage/emulated/0/Android/data/pkg/files with volume
                                    // /mnt/extSdCard gives /mnt/extSdCard/Android/data/pkg/files.
                                    s += folder.substring(folder.indexOf("/Android"));
                                    File root = new File(s);

                                    if (!root.exists()) {
                                        root.mkdirs();
                                    }
                                    if (root.exists()) {
                                        out = root;
                                    } else {
                                        out = emptyFile;
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }
            }

            return out;
        }
    };

    private final int labelResId;
    public final int storageId;
    private String label;
    /**
     * A shared sentinel compared by identity with ==, so getDirectory must return this very
     * instance, not an equal new File, to signal failure.
     */
    public static final File emptyFile = new File("");

    /**
     * index becomes storageId, which getSelected matches against the stored preference value; lbl
     * is what toString returns.
     */
    StorageLocation(int index, int labelId, String lbl) {
        labelResId = labelId;
        storageId = index;
        label = lbl;
    }

    public abstract File getDirectory();

    @Override
    public String toString() {
        return label;
    }

    public static StorageLocation getSelected() {
        StorageLocation location = PRIMARY_EXTERNAL_STORAGE;
        int index = new ProducePreferences().getInt("KEY_PRODUCE_STORAGE", 0);
        int selectedIndex;
        // A stored 0, the default when nothing is saved, selects primary storage.
        if (index == 0) {
            selectedIndex = PRIMARY_EXTERNAL_STORAGE.storageId;
        } else {
            selectedIndex = index;
        }
        StorageLocation[] storages = StorageLocation.values();
        for (StorageLocation candidate : storages) {
            // location keeps its earlier value unless the candidate matches the stored id and has
            // a usable directory, and getDirectory runs only for the match. E.g. a stored
            // secondary id with no mounted card leaves PRIMARY_EXTERNAL_STORAGE.
            if (candidate.storageId != selectedIndex || candidate.getDirectory() == emptyFile) {
                candidate = location;
            }
            location = candidate;
        }
        return location;
    }

    static Set<File> getMountPoints() {
        Set<File> volumes = new HashSet<>();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));

            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                // Only vold-managed block devices are kept; the second space-separated field of a
                // /proc/mounts line is its mount point.
                if (line.startsWith("/dev/block/vold/")) {
                    String[] lines = line.split(" ");
                    String volume = lines[1];
                    volumes.add(new File(volume));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return volumes;
    }
}
