/*
 * Keeps the blacklist table in a per-application SQLite file that is opened through a lazily
 * created singleton. addAddresses writes a whole batch in one transaction, so either every address
 * in the batch is stamped or none is.
 */
package com.solmenix.core.models.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Local MAC blacklist: addresses that led to no store, so later frames made of them are skipped.
 * Table macBlacklist (mac, ml_id, time_millis); ml_id groups the addresses blacklisted together
 * (the store the phone was in at the time, or -1).
 */
public class BlacklistDatabase extends SQLiteOpenHelper {
    private static final String NAME = "sirl_blacklist.db";
    /**
     * The instance is replaced when a different application context object is passed, so it always
     * matches the last context given.
     */
    private static BlacklistDatabase instance;

    private final Context appContext;

    private BlacklistDatabase(Context appContext) {
        super(appContext, NAME, null, 1);
        this.appContext = appContext;
    }

    /**
     * One database per application.
     */
    public static synchronized BlacklistDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new BlacklistDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so one row per mac and ml_id holds only
        // because addAddresses updates before it inserts.
        db.execSQL("CREATE TABLE macBlacklist (mac TEXT NOT NULL, ml_id INTEGER NOT NULL, time_millis INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Keeps one row per address and ml_id, stamped now; an address blacklisted again gets the new time.
     */
    public void addAddresses(List<String> macAddresses, int mlId) {
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            for (String mac : macAddresses) {
                ContentValues values = new ContentValues();
                values.put("mac", mac);
                values.put("ml_id", mlId);
                values.put("time_millis", now);
                // The update runs first, and a row is inserted only when the update matched
                // nothing. Adding "AA" for store 7 twice leaves one row with the second time;
                // adding it for store 8 as well adds a second row.
                if (db.update("macBlacklist", values, "mac = ? AND ml_id = ?", new String[]{mac, String.valueOf(mlId)}) == 0) {
                    db.insert("macBlacklist", null, values);
                }
            }
            // Without this mark, the endTransaction in finally rolls back, so an exception partway
            // through discards the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
