package com.valmedex.actionvideo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torletro.util.Log2;
import com.valmedex.actionvideo.page.notice.Notice;

import org.json.JSONObject;

/**
 * Notices cached by their 1-based position, one row of the NoticeCache table each. A row can
 * hold no notice (a null JsonString); it reads back as absent.
 */
public final class NoticeCache {
    private static final String TAG = NoticeCache.class.getSimpleName();
    private static final String TABLE = "NoticeCache";

    public final SQLiteDatabase db;

    public NoticeCache() {
        db = DatabaseManager.getWritableDb();
    }

    /**
     * The notice at index, or null when none is stored there or its JSON does not parse.
     */
    public Notice getNotice(int index) {
        String[] columns = NoticeContract.NoticeColumns.getColumns();
        Cursor cursor = db.query(TABLE, columns, columns[0] + " = ?",
                new String[]{String.valueOf(index)}, null, null, null, "1");
        try {
            if (!cursor.moveToFirst() || cursor.isNull(1)) {
                return null;
            }
            return new Notice(new JSONObject(cursor.getString(1)));
        } catch (Exception e) {
            Log2.error(TAG, "getNotice " + index, e);
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces whatever is stored at index.
     */
    public void putNotice(int index, Notice notice) {
        String[] columns = NoticeContract.NoticeColumns.getColumns();
        String[] args = new String[]{String.valueOf(index)};
        ContentValues values = new ContentValues();
        values.put(columns[0], Long.valueOf(index));
        values.put(columns[1], notice != null ? notice.json.toString() : null);
        db.beginTransaction();
        try {
            db.delete(TABLE, columns[0] + " = ?", args);
            db.insert(TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
