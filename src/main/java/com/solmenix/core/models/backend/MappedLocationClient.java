/*
 * Answers a lookup by store id from ConfigCache when that holds an unexpired entry. Otherwise it
 * fetches on a background thread, caches a non-null answer and delivers it on the main thread. The
 * static fetch is the bare request without the cache, and BlacklistBackend uses it too.
 */
package com.solmenix.core.models.backend;

import android.content.Context;

import com.google.gson.Gson;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.ConfigCache;

import java.io.IOException;

/**
 * Fetches a store (GET /locations/{id}), answering from the cache while it holds the store.
 * A store the back end does not know is answered with null.
 */
public class MappedLocationClient {
    private final Context context;
    private final ConfigCache cache;

    public MappedLocationClient(Context context, ConfigCache cache) {
        this.context = context.getApplicationContext();
        this.cache = cache;
    }

    public void fetchMappedLocation(int locationId, RemoteObjectCallback<MappedLocation> callback) {
        // A cache hit is still delivered through onMain, just like a fetched answer.
        MappedLocation cached = cache.getLocation(locationId);
        if (cached != null) {
            BackendRequest.onMain(() -> callback.onCallback(cached));
            return;
        }
        BackendRequest.inBackground(() -> {
            MappedLocation location;
            try {
                location = fetch(context, locationId);
            } catch (Exception e) {
                BackendRequest.onMain(() -> callback.onError(e));
                return;
            }
            // A null answer is not cached, so an unknown id is requested again on every call.
            if (location != null) {
                cache.putLocation(location);
            }
            BackendRequest.onMain(() -> callback.onCallback(location));
        });
    }

    /**
     * Blocks until the request returns; both callers run it inside inBackground.
     */
    static MappedLocation fetch(Context context, int locationId) throws IOException {
        String body = BackendRequest.get(context, "/locations/" + locationId);
        return body == null ? null : new Gson().fromJson(body, MappedLocation.class);
    }
}
