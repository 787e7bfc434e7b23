/*
 * Reads the store id that the latest InternalDatabase countMatches call found for a frame of
 * addresses. It fetches that store on a background thread and hands the store, or the error, to
 * the callback on the main thread.
 */
package com.solmenix.core.models.backend;

import android.content.Context;
import android.util.Log;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.InternalDatabase;

/**
 * Resolves a frame of known addresses with the back end: the store the addresses were matched to
 * in {@link InternalDatabase#countMatches} is asked for (GET /locations/{id}). The answer is that
 * store, or null when the back end no longer knows it.
 */
public class BlacklistBackend {
    private static final String TAG = "BlacklistBackend";

    private final Context context;
    private final InternalDatabase internalDb;

    public BlacklistBackend(Context context, InternalDatabase internalDb) {
        this.context = context.getApplicationContext();
        this.internalDb = internalDb;
    }

    public void resolveBlacklist(int matchCount, RemoteObjectCallback<MappedLocation> callback) {
        // The id is read on the calling thread before the background work starts. Call this right
        // after countMatches, because a later countMatches would replace the id.
        int locationId = internalDb.getMatchedLocationId();
        // matchCount is used only in this log line.
        Log.d(TAG, matchCount + " known addresses of location " + locationId + "; asking the back end.");
        BackendRequest.inBackground(() -> {
            MappedLocation location;
            try {
                // An id of zero or less, such as the -1 left when nothing matched, skips the
                // request and answers null.
                location = locationId > 0 ? MappedLocationClient.fetch(context, locationId) : null;
            } catch (Exception e) {
                BackendRequest.onMain(() -> callback.onError(e));
                return;
            }
            BackendRequest.onMain(() -> callback.onCallback(location));
        });
    }
}
