package com.torletro.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
        // Prevent this class from being instantiated
    }

    /**
     * Delete a file or directory recursively.
     *
     * @param fileOrDirectory The file or directory.
     * @return true if succeeded.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        // Null or missing input returns false.
        boolean succeeded = true;
        if (fileOrDirectory != null &&
                fileOrDirectory.exists() &&
                fileOrDirectory.isDirectory())
        {
            // Children are deleted before their directory, because a non-empty directory cannot be
            // deleted. After the first child fails, the && short-circuits, so later children are
            // not attempted and the directory itself is kept.
            File[] childs = fileOrDirectory.listFiles();
            if (childs != null && childs.length > 0) {
                for (File child : childs) {
                    succeeded = succeeded && deleteRecursively(child);
                }
            }
        }
        return succeeded && fileOrDirectory != null && fileOrDirectory.delete();
    }

    /**
     * Create a file .nomedia in the directory and tell media scanner don't scan the directory.
     *
     * @param directory The directory.
     * @return true if the .nomedia file exists or was created.
     */
    public static boolean createNoMediaFile(File directory) {
        // Returns false when the path is a regular file, or when the directory does not exist and
        // createNewFile fails.
        boolean succeeded = false;
        // Check directory
        if (!directory.isFile()) {
            File file = new File(directory, ".nomedia");
            if (file.exists()) {
                succeeded = true;
            } else {
                try {
                    succeeded = file.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot create .nomedia", e);
                }
            }
        }
        return succeeded;
    }

    /**
     * Get base name of a file.
     *
     * @param file The file.
     * @return Base name of a file.
     */
    public static String getBaseName(File file) {
        String name = file.getName();
        // Cuts at the last dot. For example, "clip.final.mp4" gives "clip.final" and ".nomedia"
        // gives "".
        return (name.lastIndexOf(".") >= 0) ? name.substring(0, name.lastIndexOf(".")) : name;
    }

    /**
     * Returns the MIME data type of the given file. Returned type "application/octet-stream" if all else fails.
     * @param file Local file to check.
     * @param defaultMIMEType Returned as is if it starts with checkDefaultValueOnce, "video/", "audio/" or "image/".
     * @param checkDefaultValueOnce The MIME type prefix to accept.
     * @return MIME data type.
     */
    public static String getMimeType(final File file, final String defaultMIMEType, final String checkDefaultValueOnce) {
        // The default is returned unchanged only when it is non-empty and, in lower case, starts
        // with checkDefaultValueOnce or with video/, audio/ or image/. The prefix is not
        // lower-cased, so it must be passed in lower case. For example, "Video/MP4" is kept, while
        // "text/plain" falls through to the extension lookup.
        final String defaultToLowerCase = TextUtils.isEmpty(defaultMIMEType) ? null : defaultMIMEType.toLowerCase(Locale.US);
        String mimeType = defaultMIMEType;
        if (defaultToLowerCase == null ||
                (TextUtils.isEmpty(checkDefaultValueOnce) || !defaultToLowerCase.startsWith(checkDefaultValueOnce)) &&
                        !defaultToLowerCase.startsWith("video/") &&
                        !defaultToLowerCase.startsWith("audio/") &&
                        !defaultToLowerCase.startsWith("image/")) {
            final String name = file.getName();
            final int i = name.lastIndexOf(".");
            // A name without a dot gives an empty extension, which the lookup does not match, so
            // the result becomes application/octet-stream.
            final String extension = i < 0 ? "" : name.substring(i + 1);
            final String extensionToLowerCase = extension.toLowerCase(Locale.US);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionToLowerCase);
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "application/octet-stream";
            }
            // Use fixed video types for mov and mkv files
            if (TextUtils.isEmpty(checkDefaultValueOnce) || !mimeType.toLowerCase(Locale.US).startsWith(checkDefaultValueOnce)) {
                if ("mov".equals(extensionToLowerCase)) {
                    mimeType = "video/quicktime";
                }
                if ("mkv".equals(extensionToLowerCase)) {
                    mimeType = "video/x-matroska";
                }
            }
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = TextUtils.isEmpty(defaultMIMEType) ? "application/octet-stream" : defaultMIMEType;
            }
        }
        return mimeType;
    }

    /**
     * Writes some lines of strings to the file.
     *
     * @param file   The file.
     * @param append if true, then the lines will be added to the end of the file rather than overwriting
     * @param lines  A collection of strings to be written into the file
     * @return true if succeed.
     */
    public static boolean writeLines(File file, boolean append, String... lines) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        // Make sure the directory exists
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            fos = new FileOutputStream(file, append);
            // UTF-8 is set explicitly so the output does not depend on the platform charset.
            // readLines decodes with the same charset.
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            // With null lines, the file is still created or truncated (or left as is when
            // appending) and true is returned.
            if (lines != null) {
                for (String line : lines) {
                    bw.write(line);
                    // Every line, including the last, ends with the platform line separator.
                    bw.newLine();
                }
            }
            return true;
        } catch (IOException e) {
            // Do nothing if fail.
            return false;
        } finally {
            // The buffered writer is closed first so its buffer is flushed into the underlying
            // streams before they close.
            IoUtils.closeQuietly(bw);
            IoUtils.closeQuietly(osw);
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Read all strings from the file.
     *
     * @param file The file.
     * @return A list of read strings.
     */
    public static List<String> readLines(File file)
    {
        // Check file
        if (!file.exists()) {
            // A missing file yields an immutable empty list; otherwise the list is a mutable
            // ArrayList. On a read error, the lines read so far are returned.
            return Collections.emptyList();
        }

        List<String> lines = new ArrayList<>();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // Do nothing
        } finally {
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(isr);
            IoUtils.closeQuietly(br);
        }
        return lines;
    }

    /**
     * Returns the app-specific cache directory on the primary external storage if that storage is emulated,
     * else Context#getCacheDir().
     *
     * @return {@code null} if the primary external storage isn't mounted.
     */
    public static File getCacheDirectory(final Context context) {
        // Non-emulated external storage falls back to internal storage, but unmounted storage
        // gives null even though the internal directory exists.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.isExternalStorageEmulated()
                ? context.getExternalCacheDir()
                : context.getCacheDir()
                : null;
    }

    /**
     * Returns the app-specific files directory on the primary external storage if that storage is emulated,
     * else Context#getFilesDir().
     *
     * @return {@code null} if the primary external storage isn't mounted.
     */
    public static File getFilesDirectory(final Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.isExternalStorageEmulated()
                ? context.getExternalFilesDir(null)
                : context.getFilesDir()
                : null;
    }

    /**
     * @return the public DCIM directory, created if missing.
     * @see android.os.Environment#getExternalStoragePublicDirectory(String)
     */
    public static File getPublicDcimDirectory() {
        final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Failures in ensureDirectory are not reported, so the returned directory may not exist.
        ensureDirectory(dcim);
        return dcim;
    }

    /**
     * Create a directory if it doesn't exist.
     * <p>It will delete the file if the file with the specified directory path exists.</p>
     */
    public static void ensureDirectory(final File directory) {
        // A regular file at this path is deleted so that mkdirs can create the directory in its
        // place. The results of delete and mkdirs are ignored.
        if (directory.isFile()) {
            directory.delete();
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Reads the first row's _data column. When there is no cursor or no row, it falls back to the
     * uri's own path, which is not a filesystem path.
     */
    private static String queryDataColumn(
            final Context context, final Uri contentUri,
            final String selection, final String[] selectionArgs)
    {
        String path = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(0);
        } else {
            path = contentUri.getPath();
        }
        IoUtils.closeQuietly(cursor);
        return path;
    }

    /**
     * Returns the provider's display name, a file name rather than a path, falling back to the
     * uri's path when there is no row.
     */
    private static String queryDisplayName(
            Context context, Uri contentUri
    ) {
        String path = null;
        final String[] projection = {
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE };
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(contentUri, projection, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(0);
            cursor.getLong(1);
        } else {
            path = contentUri.getPath();
        }
        IoUtils.closeQuietly(cursor);
        return path;
    }

    /**
     * Resolves a local file path for the given uri.
     *
     * @return the resolved path, or {@code null} if it cannot be resolved.
     * @see android.provider.DocumentsContract#isDocumentUri(android.content.Context, android.net.Uri)
     */
    public static String getFilePathFromUri(
            Context context, Uri contentUri)
    {
        String path = null;
        String selection = null;
        final String[] selectionArgs;
        // Document uris are only recognised from KITKAT on; on older versions they take the plain
        // content-scheme branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, contentUri)) {
            if ("com.android.externalstorage.documents".equals(contentUri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                // For example, "primary:DCIM/a.jpg" becomes "<external storage dir>/DCIM/a.jpg".
                // Ids for other volumes leave the path null.
                final String[] split = docId.split(":", -1);
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(contentUri.getAuthority())) {
                final String id = DocumentsContract.getDocumentId(contentUri);
                final Uri downloadUri;
                try {
                    downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                } catch (NumberFormatException e) {
                    return null;
                }
                return queryDataColumn(context, downloadUri, null, null);
            } else if ("com.android.providers.media.documents".equals(contentUri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                // For example, "image:123" queries the images table with _id=123.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                selection = "_id=?";
                selectionArgs = new String[] { split[1] };
                return queryDataColumn(context, contentUri, selection, selectionArgs);
            } else if ("com.google.android.apps.docs.storage".equals(contentUri.getAuthority())) {
                // For this authority, only a display name is available, not a path.
                return queryDisplayName(context, contentUri);
            }
        } else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            if ("com.google.android.apps.photos.content".equals(contentUri.getAuthority())) {
                // For this authority, the last path segment is returned directly without a query.
                return contentUri.getLastPathSegment();
            }

            path = queryDataColumn(context, contentUri, null, null);
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            path = contentUri.getPath();
        }
        // Other schemes and unmatched document authorities return null.
        return path;
    }
}
