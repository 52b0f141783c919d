/*
 * Lists media from MediaStore for the pickers. Item queries stream rows one at a time to a
 * TaskCallback. Folder queries collect each file's parent directory into a sorted list for a
 * ResultCallback. Single lookups return the first matching row or null. The public methods run on
 * the caller's thread and block it until the query ends, and every cursor is closed in a finally
 * block. Each projection is paired with readItem by column index, so the two must change together.
 */
package com.valmedex.actionvideo.libraries;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.util.FileUtils;
import com.torletro.util.IoUtils;
import com.torletro.util.ResultCallback;
import com.torletro.util.TaskCallback;
import com.valmedex.actionvideo.util.MediaProbe;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads videos, photos and music from MediaStore as MediaItems, and their folders as MediaEntries.
 * A folder is a directory holding media: MediaEntry.id is its path, MediaEntry.name its own name.
 * Durations from MediaStore are in milliseconds; MediaItem keeps microseconds.
 */
public final class MediaInfoReader {
    private static final String TAG = MediaInfoReader.class.getSimpleName();

    /**
     * These constants are compared by identity in columnsOf and readItem, so callers must pass
     * these very fields; an equal Uri built elsewhere would be read with the audio columns.
     */
    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    // The orientation column exists in the video table from API 29 on.
    private static final String[] VIDEO_COLUMNS = {"_id", "_data", "_display_name", "mime_type", "width",
            "height", "_size", "duration", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "orientation" : "0",
            "datetaken", "bucket_display_name"};
    /**
     * Index order matters: readItem reads image rows by position, so orientation is index 7 and
     * the bucket name index 9.
     */
    private static final String[] IMAGE_COLUMNS = {"_id", "_data", "_display_name", "mime_type", "width",
            "height", "_size", "orientation", "datetaken", "bucket_display_name"};
    /**
     * Audio rows carry no width, height or date; readItem reads duration at index 5 and the album
     * id at 6.
     */
    private static final String[] AUDIO_COLUMNS = {"_id", "_data", "_display_name", "mime_type", "_size",
            "duration", "album_id", "artist"};

    /** Items directly in the folder, not in its subfolders. */
    private static final String IN_FOLDER = "_data LIKE ? ESCAPE '\\' AND _data NOT LIKE ? ESCAPE '\\'";
    /** Newest first: the item that stands for its folder. */
    private static final String NEWEST_FIRST = "date_added DESC";

    private MediaInfoReader() {
    }

    /**
     * Reports each video directly in folder through onProgress, then onComplete(null); sortOrder
     * goes to the resolver as is.
     */
    public static void queryVideos(Context context, String folder, String sortOrder,
                                   TaskCallback<Void, Void, MediaItem> callback) {
        queryItems(context, VIDEO_URI, folder, sortOrder, callback);
    }

    public static void queryPictures(Context context, String folder, String sortOrder,
                                     TaskCallback<Void, Void, MediaItem> callback) {
        queryItems(context, IMAGE_URI, folder, sortOrder, callback);
    }

    public static void queryAudio(Context context, String folder, String sortOrder,
                                  TaskCallback<Void, Void, MediaItem> callback) {
        queryItems(context, AUDIO_URI, folder, sortOrder, callback);
    }

    public static void queryVideoFolders(Context context, ResultCallback<List<MediaEntry>, Void> callback) {
        queryFolders(context, VIDEO_URI, callback);
    }

    public static void queryPhotoFolders(Context context, ResultCallback<List<MediaEntry>, Void> callback) {
        queryFolders(context, IMAGE_URI, callback);
    }

    public static void queryAudioFolders(Context context, ResultCallback<List<MediaEntry>, Void> callback) {
        queryFolders(context, AUDIO_URI, callback);
    }

    public static MediaItem findVideoInFolder(Context context, String folder) {
        return findInFolder(context, VIDEO_URI, folder);
    }

    public static MediaItem findPhotoInFolder(Context context, String folder) {
        return findInFolder(context, IMAGE_URI, folder);
    }

    public static MediaItem findAudioInFolder(Context context, String folder) {
        return findInFolder(context, AUDIO_URI, folder);
    }

    /** The video at the uri (content or file), or null when MediaStore does not hold it. */
    public static MediaItem readMediaItem(Context context, Uri uri) {
        // A uri with no file path cannot be matched against the _data column.
        String path = FileUtils.getFilePathFromUri(context, uri);
        if (path == null) {
            return null;
        }
        List<MediaItem> items = query(context, VIDEO_URI, "_data=?", new String[]{path}, null, 1);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The image at the uri. One MediaStore does not hold is read from its bytes, so the result
     * always carries the size; it is null only when the image cannot be read at all.
     */
    public static MediaItem getMediaItem(Context context, Uri uri) {
        String path = FileUtils.getFilePathFromUri(context, uri);
        if (path != null) {
            List<MediaItem> items = query(context, IMAGE_URI, "_data=?", new String[]{path}, null, 1);
            if (!items.isEmpty()) {
                return items.get(0);
            }
        }

        // inJustDecodeBounds makes BitmapFactory read only the header, filling outWidth, outHeight
        // and outMimeType without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }

        // Without a file path the orientation cannot be probed and is taken as 0. With no
        // MediaStore row behind the item, it gets -1 as id, 0 for size and date, and no folder
        // name.
        int orientation = path == null ? 0
                : MediaProbe.getMediaInfo(new File(path), MediaProbe.MediaType.IMAGE).orientation;
        return MediaItem.createImageItem(-1, path, uri.getLastPathSegment(), options.outMimeType,
                options.outWidth, options.outHeight, 0, orientation, 0, null);
    }

    /** The metadata value (MediaMetadataRetriever key) of the file, or defaultValue. */
    public static String extractMetadata(String path, int key, String defaultValue) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(key);
            return value == null ? defaultValue : value;
        } catch (Exception e) {
            Log.w(TAG, "Cannot read metadata " + key + " of " + path, e);
            return defaultValue;
        } finally {
            // release has its own try, so a failure while releasing cannot replace the value or
            // default being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static void queryItems(Context context, Uri table, String folder, String sortOrder,
                                   TaskCallback<Void, Void, MediaItem> callback) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(table, columnsOf(table), IN_FOLDER,
                    folderArgs(folder), sortOrder);
            // A null cursor ends with onError, and the return keeps onComplete from running.
            if (cursor == null) {
                callback.onError(null);
                return;
            }
            while (cursor.moveToNext()) {
                callback.onProgress(readItem(table, cursor));
            }
        } catch (Exception e) {
            // Any exception while querying or reading rows, one thrown by onProgress included,
            // ends with onError(null) after the items already reported, and onComplete is skipped.
            Log.e(TAG, "Cannot query " + table + " in " + folder, e);
            callback.onError(null);
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        callback.onComplete(null);
    }

    private static void queryFolders(Context context, Uri table, ResultCallback<List<MediaEntry>, Void> callback) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            // Only the path is read: each row's parent directory is counted, so a folder's count
            // is its number of direct files of this media type.
            cursor = context.getContentResolver().query(table, new String[]{"_data"}, null, null, null);
            if (cursor == null) {
                callback.onError(null);
                return;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // For /sd/DCIM/a.mp4, /sd/DCIM/b.mp4 and /sd/Movies/c.mp4 the counts become
                // /sd/DCIM 2 and /sd/Movies 1; a null path or a path without a parent is skipped.
                String folder = path == null ? null : new File(path).getParent();
                if (folder != null) {
                    Integer count = counts.get(folder);
                    counts.put(folder, count == null ? 1 : count + 1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot query the folders of " + table, e);
            callback.onError(null);
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        List<MediaEntry> folders = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            folders.add(new MediaEntry(entry.getKey(), new File(entry.getKey()).getName(), entry.getValue()));
        }
        // Folders sort by name, ignoring case. Two folders with the same name, such as /a/Camera
        // and /b/Camera, fall back to their full paths, which keeps the order stable.
        Collections.sort(folders, new Comparator<MediaEntry>() {
            @Override
            public int compare(MediaEntry a, MediaEntry b) {
                int byName = a.name.compareToIgnoreCase(b.name);
                return byName != 0 ? byName : a.id.compareTo(b.id);
            }
        });
        callback.onComplete(folders);
    }

    private static MediaItem findInFolder(Context context, Uri table, String folder) {
        // NEWEST_FIRST with a limit of 1 gives the item most recently added to the folder.
        List<MediaItem> items = query(context, table, IN_FOLDER, folderArgs(folder), NEWEST_FIRST, 1);
        return items.isEmpty() ? null : items.get(0);
    }

    /** Up to limit items; none when the query fails. */
    private static List<MediaItem> query(Context context, Uri table, String selection, String[] args,
                                         String sortOrder, int limit) {
        List<MediaItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(table, columnsOf(table), selection, args, sortOrder);
            // Reading stops once limit rows are taken. A null cursor leaves the list empty, and a
            // failure leaves only the rows read before it.
            while (cursor != null && items.size() < limit && cursor.moveToNext()) {
                items.add(readItem(table, cursor));
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot query " + table, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /** LIKE patterns for the items in folder: the folder's children, minus deeper ones. */
    private static String[] folderArgs(String folder) {
        // Backslash is escaped first so the escapes added for % and _ are not doubled; left
        // unescaped, _ would match any character and /sd/my_clips would also match /sd/myXclips.
        String escaped = folder.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        // For /sd/DCIM the patterns are /sd/DCIM/% and /sd/DCIM/%/%. /sd/DCIM/a.jpg matches only
        // the first and is kept, while /sd/DCIM/sub/b.jpg matches both and the NOT LIKE drops it.
        return new String[]{escaped + "/%", escaped + "/%/%"};
    }

    private static String[] columnsOf(Uri table) {
        return table == VIDEO_URI ? VIDEO_COLUMNS : table == IMAGE_URI ? IMAGE_COLUMNS : AUDIO_COLUMNS;
    }

    /** Reads the row in the order of columnsOf(table). */
    private static MediaItem readItem(Uri table, Cursor c) {
        if (table == VIDEO_URI) {
            // Durations are multiplied by 1000, so 2500 ms becomes 2,500,000 us. Before API 29,
            // index 8 reads the literal 0 that is selected in place of orientation.
            return MediaItem.createVideoItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getInt(4), c.getInt(5), c.getLong(6), c.getLong(7) * 1000L, c.getInt(8),
                    c.getLong(9), c.getString(10));
        } else if (table == IMAGE_URI) {
            return MediaItem.createImageItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getInt(4), c.getInt(5), c.getLong(6), c.getInt(7), c.getLong(8), c.getString(9));
        }
        return MediaItem.createAudioItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                c.getLong(4), c.getLong(5) * 1000L, c.getLong(6), c.getString(7));
    }
}
