/*
 * Wraps the SDK's SQLite file in a per-application singleton whose methods all synchronize on that
 * instance. countMatches returns a count and also stores the winning store id in memory, which
 * getMatchedLocationId reads afterwards. The two calls therefore share state and must run in that
 * order, and a countMatches from another thread in between replaces the id. knownMacs keeps one
 * store per address and nodeConfigs one config per store, both replaced on conflict.
 * loadNodeConfig filters rows by age when it reads them and does not delete old ones.
 */
package com.solmenix.core.models.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The SDK's own records:
 * <ul>
 *     <li>knownMacs (mac, ml_id, time_millis): addresses that resolved to a store, so frames of
 *     them are checked with the back end directly;</li>
 *     <li>nodeConfigs (ml_id, json, time_millis): the last node config fetched for a store.</li>
 * </ul>
 */
public class InternalDatabase extends SQLiteOpenHelper {
    private static final String NAME = "sirl_internal.db";
    private static InternalDatabase instance;

    private final Context appContext;
    /**
     * This value lives only in memory: it is -1 after construction and after any countMatches that
     * finds nothing.
     */
    private int matchedLocationId = -1;

    private InternalDatabase(Context appContext) {
        super(appContext, NAME, null, 1);
        this.appContext = appContext;
    }

    /**
     * One database per application.
     */
    public static synchronized InternalDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new InternalDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE knownMacs (mac TEXT PRIMARY KEY, ml_id INTEGER NOT NULL, time_millis INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE nodeConfigs (ml_id INTEGER PRIMARY KEY, json TEXT NOT NULL, time_millis INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Counts the known addresses among the given ones that belong to the same store, taking the
     * store with the most of them; that store is kept as {@link #getMatchedLocationId()}.
     */
    public synchronized int countMatches(List<String> macAddresses) {
        // The id is reset first, so an empty list or a query with no match leaves -1 instead of
        // the previous store.
        matchedLocationId = -1;
        if (macAddresses.isEmpty()) {
            return 0;
        }
        StringBuilder placeholders = new StringBuilder();
        // The loop writes one ? per address, so three addresses give "?,?,?" and the addresses are
        // bound as arguments instead of being written into the SQL.
        for (int i = 0; i < macAddresses.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        // Rows are grouped by store and sorted by how many of the given addresses each store
        // holds, and only the first row is read. With addresses A, B and C, where A and B are
        // known for store 4 and C for store 9, the first row is (4, 2): 2 is returned and 4 is
        // kept.
        String query = "SELECT ml_id, COUNT(*) AS matches FROM knownMacs WHERE mac IN (" + placeholders
                + ") GROUP BY ml_id ORDER BY matches DESC";
        try (Cursor cursor = getReadableDatabase().rawQuery(query, macAddresses.toArray(new String[0]))) {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            // The id is set only when a row exists, which is always paired with a count of at
            // least 1.
            matchedLocationId = cursor.getInt(0);
            return cursor.getInt(1);
        }
    }

    /**
     * The store of the last {@link #countMatches(List)} call, or -1 when nothing matched.
     */
    public synchronized int getMatchedLocationId() {
        return matchedLocationId;
    }

    /**
     * Records the addresses as belonging to the store.
     */
    public synchronized void addKnownAddresses(List<String> macAddresses, int mlId) {
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        // The inserts are not wrapped in a transaction, so each commits on its own and a failure
        // partway keeps the rows written before it.
        for (String mac : macAddresses) {
            ContentValues values = new ContentValues();
            values.put("mac", mac);
            values.put("ml_id", mlId);
            values.put("time_millis", now);
            // mac is the primary key, so an address already known for another store moves to this
            // store with the new time.
            db.insertWithOnConflict("knownMacs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public synchronized void saveNodeConfig(int mlId, String json) {
        ContentValues values = new ContentValues();
        values.put("ml_id", mlId);
        values.put("json", json);
        values.put("time_millis", System.currentTimeMillis());
        // ml_id is the primary key, so this replaces the store's previous config and restarts its
        // age.
        getWritableDatabase().insertWithOnConflict("nodeConfigs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The node config saved for the store no longer ago than maxAgeMillis, or null.
     */
    public synchronized String loadNodeConfig(int mlId, long maxAgeMillis) {
        // At now = 10,000,000 with maxAgeMillis = 1,800,000, only rows stamped at 8,200,000 or
        // later qualify.
        long oldest = System.currentTimeMillis() - maxAgeMillis;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM nodeConfigs WHERE ml_id = ? AND time_millis >= ?",
                new String[]{String.valueOf(mlId), String.valueOf(oldest)})) {
            // The primary key allows at most one row per store.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
