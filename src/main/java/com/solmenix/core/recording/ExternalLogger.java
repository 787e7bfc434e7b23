/*
 * Keeps the host app's user and trip ids and sends its entries to ExecLogRecorder, holding any
 * entry that recorder refuses. TripRecorder calls tripStarted once a new trip log takes entries;
 * the ids are then written again, followed by the held entries in arrival order. All state sits
 * behind the instance lock.
 */
package com.solmenix.core.recording;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Records what the host app reports (its user and trip ids, collected products, its own events)
 * in the execution log under the "ext" tag. Entries made while no trip log takes them are held
 * and written when the next trip starts; the ids are written at the start of every trip.
 */
public class ExternalLogger {

    private static final String TAG = "ext";
    /**
     * Made lazily under the class lock by getInstance.
     */
    private static ExternalLogger instance;

    /**
     * Null until the host reports an id; tripStarted writes only the ids that are set.
     */
    private Integer userId;
    private Integer tripId;
    /**
     * Entries refused while no trip log took them, oldest first; only tripStarted empties it.
     */
    private final List<String> pending = new ArrayList<>();

    private ExternalLogger() {
    }

    public static synchronized ExternalLogger getInstance() {
        if (instance == null) {
            instance = new ExternalLogger();
        }
        return instance;
    }

    /**
     * The id is reported at once but never queued when refused; it is kept instead, so the next
     * tripStarted writes it.
     */
    public synchronized void recordExternalUserId(int id) {
        userId = id;
        ExecLogRecorder.getInstance().reportExternal(TAG, String.format(Locale.US, "USER_ID\t%d", id));
    }

    public synchronized void recordExternalTripId(int id) {
        tripId = id;
        ExecLogRecorder.getInstance().reportExternal(TAG, String.format(Locale.US, "TRIP_ID\t%d", id));
    }

    public void recordProductCollected(String code) {
        record("PRODUCT_COLLECTED\t" + code);
    }

    public void recordCustomEntry(String name, String data) {
        record("CUSTOM\t" + name + "\t" + data);
    }

    /**
     * A false return from reportExternal means the entry was not taken, so it is held for the next
     * trip.
     */
    private synchronized void record(String msg) {
        if (!ExecLogRecorder.getInstance().reportExternal(TAG, msg)) {
            pending.add(msg);
        }
    }

    /**
     * Called by the TripRecorder once the new trip's log takes entries.
     */
    synchronized void tripStarted() {
        if (userId != null) {
            ExecLogRecorder.getInstance().reportExternal(TAG, String.format(Locale.US, "USER_ID\t%d", userId));
        }
        if (tripId != null) {
            ExecLogRecorder.getInstance().reportExternal(TAG, String.format(Locale.US, "TRIP_ID\t%d", tripId));
        }
        // Copy and clear before replaying, because record adds any entry refused again back into
        // pending. Iterating pending itself while record appends to it would throw
        // ConcurrentModificationException. The lock is reentrant, so record's synchronized does
        // not block here.
        List<String> held = new ArrayList<>(pending);
        pending.clear();
        for (String msg : held) {
            record(msg);
        }
    }
}
