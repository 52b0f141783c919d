package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for the device's media store (a run's host has none): a provider for the "media"
 * authority whose video, images and audio rows live in SQLite, so that the app's MediaStore
 * queries run for real. A run registers it and hands it folders of media files; each row carries
 * the file's real path, size and dates, and the width, height and duration that the platform's
 * MediaMetadataRetriever (for pictures, BitmapFactory) reads from it.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"video", "images", "audio"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " mime_type TEXT, width INTEGER, height INTEGER, _size INTEGER, duration INTEGER,"
                    + " orientation INTEGER DEFAULT 0, datetaken INTEGER, date_added INTEGER,"
                    + " bucket_display_name TEXT, album_id INTEGER, artist TEXT)");
        }
        return true;
    }

    /** Registers every video, image and audio file directly in the folder. */
    public void addFolder(File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.US);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            String table = mime == null ? null : mime.startsWith("video/") ? "video"
                    : mime.startsWith("image/") ? "images" : mime.startsWith("audio/") ? "audio" : null;
            if (table == null || !file.isFile()) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("mime_type", mime);
            values.put("datetaken", file.lastModified());
            if (table.equals("images")) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                values.put("width", bounds.outWidth);
                values.put("height", bounds.outHeight);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    values.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    values.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    values.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    values.put("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                } finally {
                    retriever.release();
                }
            }
            addRow(table, file, values);
        }
    }

    /** Adds the row of a file that exists, as the media scanner makes it; returns its uri. */
    public Uri addRow(String table, File file, ContentValues values) {
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000L);
        values.put("bucket_display_name", file.getParentFile().getName());
        return insert(Uri.parse("content://media/external/" + table + "/media"), values);
    }

    /** The content uri of the file's row, or null. */
    public Uri find(String table, String path) {
        try (Cursor c = db.query(table, new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null)) {
            return c.moveToFirst() ? Uri.parse("content://media/external/" + table + "/media/" + c.getLong(0)) : null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
        }
        return db.query(uri.getPathSegments().get(1), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
    }

    /** The row's file, as the media store hands it to readers of its content uris. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
