package com.torletro.service.util;

import android.os.Environment;

import com.torletro.util.DebugUtil;
import com.torletro.util.FileUtils;

import java.io.File;

public class MediaFileUtils {

    private static final String TAG = MediaFileUtils.class.getSimpleName();

    /**
     * Returns external storage/folder/subfolder, or null when external storage is not
     * mounted. The mkdirs result is ignored, so the returned directory is not guaranteed to exist.
     */
    public static File getStorageDir(String folder, String subfolder) {
        // Test for the availability of external storage (which is an abstraction from physical storage)
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            return null;
        } else {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), folder + File.separator + subfolder);
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            return mediaStorageDir;
        }
    }

    /**
     * The name is the source base name cut to 235 characters, then '_', the first 9 characters of
     * a hash of the source path and size, and ".mp4": at most 235 + 1 + 9 + 4 = 249 characters.
     * The same path and size always give the same name, and changing either gives a new one.
     */
    public static File getConvertedFile(String folder, String subfolder, File file) {
        final int MAX_NAME_LENGTH = 235;
        File convertedDir = getStorageDir(folder, subfolder);
        if (convertedDir == null) {
            return null;
        }
        String baseName = FileUtils.getBaseName(file);
        if (baseName.length() > MAX_NAME_LENGTH) {
            baseName = baseName.substring(0, MAX_NAME_LENGTH);
        }
        String md5 = DebugUtil.hash(file.getAbsolutePath(), String.valueOf(file.length()));
        String convertedFileName = baseName + '_' + md5.substring(0, 9) + ".mp4";
        return new File(convertedDir, convertedFileName);
    }

    /**
     * This uses the same scheme, but the hash also covers the start and end time and keeps 14
     * characters. The base is capped at 230, so the name is still at most 230 + 1 + 14 + 4 = 249
     * characters.
     */
    public static File getConvertedFileWithStats(String folder, String subfolder, File file, long startUs, long endUs) {
        final int MAX_NAME_LENGTH = 230;
        File convertedDir = getStorageDir(folder, subfolder);
        if (convertedDir == null) {
            return null;
        }
        String baseName = FileUtils.getBaseName(file);
        if (baseName.length() > MAX_NAME_LENGTH) {
            baseName = baseName.substring(0, MAX_NAME_LENGTH);
        }
        String md5 = DebugUtil.hash(file.getAbsolutePath(), String.valueOf(file.length()), String.valueOf(startUs), String.valueOf(endUs));
        String convertedFileName = baseName + '_' + md5.substring(0, 14) + ".mp4";
        return new File(convertedDir, convertedFileName);
    }

    /**
     * The map file sits in the same directory as the converted file, named after its base name
     * with ".map".
     */
    private static File getMapFile(File convertedFile) {
        String baseName = FileUtils.getBaseName(convertedFile);
        String mapFileName = baseName + ".map";
        return new File(convertedFile.getParentFile(), mapFileName);
    }

    /**
     * Throws IllegalArgumentException unless convertedFile is exactly the path getConvertedFile
     * derives for inFile. The map is then overwritten with the input path and its current size.
     */
    public static void saveConvertedRecord(String folder, String subfolder, File inFile, File convertedFile) {
        File targetFile = getConvertedFile(folder, subfolder, inFile);

        if (targetFile == null ||
                convertedFile == null ||
                !convertedFile.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
            throw new IllegalArgumentException(
                    String.format("Converted source and destination file information are not consistent: %s vs %s",
                            (targetFile == null) ? null : targetFile.getAbsolutePath(),
                            (convertedFile == null) ? null : convertedFile.getAbsolutePath()));
        }

        FileUtils.writeLines(getMapFile(convertedFile), /* append */ false,
                inFile.getAbsolutePath(), String.valueOf(inFile.length()));
    }

    /**
     * The check uses the stats-based name, so the start and end time must equal the values used
     * when the file was named.
     */
    public static void saveConvertedRecordWithStats(String folder, String subfolder, File inFile, File convertedFile, long startUs, long endUs) {
        File targetFile = getConvertedFileWithStats(folder, subfolder, inFile, startUs, endUs);

        if (targetFile == null ||
                convertedFile == null ||
                !convertedFile.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
            throw new IllegalArgumentException(
                    String.format("Converted source and destination file information are not consistent: %s vs %s",
                            (targetFile == null) ? null : targetFile.getAbsolutePath(),
                            (convertedFile == null) ? null : convertedFile.getAbsolutePath()));
        }

        FileUtils.writeLines(getMapFile(convertedFile), /* append */ false,
                inFile.getAbsolutePath(), String.valueOf(inFile.length()));
    }
}
