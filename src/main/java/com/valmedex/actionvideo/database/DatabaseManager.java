/*
 * Holds process-wide single instances of the notice database helper, its readable and writable
 * databases and the NoticeCache store, each created on first request. Every getter is synchronized
 * on the class, so concurrent first calls create one instance.
 */
package com.valmedex.actionvideo.database;

import android.database.sqlite.SQLiteDatabase;

import com.valmedex.actionvideo.App;

public final class DatabaseManager {
    private static NoticeCache store;
    private static NoticeDatabaseHelper helper;
    private static SQLiteDatabase readableDb;
    private static SQLiteDatabase writableDb;

    /**
     * The helper is built from the App instance.
     */
    private static synchronized NoticeDatabaseHelper getHelper() {
        if (helper == null) {
            App app = App.getInstance();
            helper = new NoticeDatabaseHelper(app);
        }
        return helper;
    }

    public static synchronized SQLiteDatabase getReadableDb() {
        if (readableDb == null) {
            readableDb = getHelper().getReadableDatabase();
        }
        return readableDb;
    }

    public static synchronized SQLiteDatabase getWritableDb() {
        if (writableDb == null) {
            writableDb = getHelper().getWritableDatabase();
        }
        return writableDb;
    }

    public static synchronized NoticeCache getStore() {
        if (store == null) store = new NoticeCache();
        return store;
    }
}
