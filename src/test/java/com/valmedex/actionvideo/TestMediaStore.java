package com.valmedex.actionvideo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test data: the device's media store, a provider for the "media" authority whose rows live in
 * SQLite, so MediaInfoReader's queries (folders, LIKE, sort orders) run for real. Clips are real
 * files; what the device's decoders would read from them is given to Robolectric's
 * MediaExtractor shadow, and the codec list gets decoders for H.264 video and AAC audio.
 */
public class TestMediaStore extends ContentProvider {
    public static final String VIDEO = "video/avc";
    public static final String AUDIO = "audio/mp4a-latm";
    private SQLiteDatabase db;

    public static TestMediaStore install() {
        addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(VIDEO, 1920, 1088))
                .setColorFormats(new int[]{COLOR_FormatYUV420Flexible})
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{avcHigh51()}));
        addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(AUDIO, 48000, 2))
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]));
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    private static void addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.decoder")
                .setCapabilities(capabilities.build()).build());
    }

    private static MediaCodecInfo.CodecProfileLevel avcHigh51() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        return level;
    }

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

    /**
     * Writes a clip file with one track of the given codec and registers it: a video clip in the
     * video table, an audio one in the audio table. Returns its content uri.
     */
    public Uri addClip(File folder, String name, String codec, int width, int height, long durationMs,
                       long dateTaken) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[(int) (durationMs / 10)]);
        }
        boolean video = codec.startsWith("video/");
        MediaFormat format = video ? MediaFormat.createVideoFormat(codec, width, height)
                : MediaFormat.createAudioFormat(codec, 48000, 2);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[0]);

        ContentValues values = new ContentValues();
        values.put("mime_type", video ? "video/mp4" : "audio/mp4");
        values.put("width", width);
        values.put("height", height);
        values.put("duration", durationMs);
        values.put("datetaken", dateTaken);
        values.put("artist", video ? null : "Artist of " + name);
        return addRow(video ? "video" : "audio", file, values);
    }

    /** The row of a file that exists, as the media scanner makes it. */
    public Uri addRow(String table, File file, ContentValues values) {
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000L);
        values.put("bucket_display_name", file.getParentFile().getName());
        Uri tableUri = Uri.parse("content://media/external/" + table + "/media");
        return insert(tableUri, values);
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

    /** Runs the main looper while the app's background tasks work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
