package com.valmedex.actionvideo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.torletro.util.Log2;

import java.util.ArrayList;
import java.util.List;

public class NoticeDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = NoticeDatabaseHelper.class.getSimpleName();

    /**
     * Pairs of version and step; onUpgrade checks them in list order.
     */
    private List<Pair<Integer, UpgradeStep>> upgradeSteps = new ArrayList<>();

    interface UpgradeStep {
        void apply();
    }

    public NoticeDatabaseHelper(Context appContext) {
        // The only step is keyed to this same version, so upgrading from any lower version runs
        // it.
        super(appContext, "more.sqlite", null, 65537);
        UpgradeStep step = new UpgradeStep() {
            @Override
            public void apply() {
                Log2.debug(TAG, "update db: " + 65537);
            }
        };

        this.upgradeSteps.add(new Pair<Integer, UpgradeStep>(Integer.valueOf(65537), step));
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log2.info(TAG, "Open database");
        super.onOpen(db);
        db.rawQuery("PRAGMA synchronous = OFF;", null).close();
        db.rawQuery("PRAGMA journal_mode = MEMORY;", null).close();
        db.rawQuery("PRAGMA temp_store = MEMORY;", null).close();
        db.rawQuery("PRAGMA cache_size = 20000;", null).close();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            Log2.info(TAG, "creating schema");
            db.execSQL( "CREATE TABLE NoticeCache "
                    +"("
                    // columns to satisfy BaseColumns interface
                    +"_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    +",Nindex BIGINT"
                    +",JsonString TEXT"
                    +");");
            // Marked successful only after CREATE TABLE succeeds; on an exception it is logged,
            // endTransaction rolls back and no exception reaches the caller.
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log2.error(TAG, "Exception: "  + e.getMessage());
        }
        finally {
            Log2.info(TAG, "end transaction");
            db.endTransaction();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log2.error(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS NoticeCache");
        Log2.error(TAG, "Downgrading done." );
        // Recreates the empty table after dropping it.
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log2.warn(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        for (int i = 0; i < this.upgradeSteps.size(); i++) {
            Pair<Integer, UpgradeStep> pair = this.upgradeSteps.get(i);
            int upgradeAfterVersion = pair.first.intValue();
            // Example: from version 1 to 65537, the step keyed 65537 runs because 65537 > 1 and
            // 65537 <= 65537; from 65537 to a higher version it is skipped. The steps only log, so
            // no table is changed.
            if (upgradeAfterVersion > oldVersion && upgradeAfterVersion <= newVersion) {
                pair.second.apply();
            }
        }

        Log2.warn(TAG, "Upgrading done." );
    }

}
