/*
 * Gets a store's node config on a background thread and reports the config or the error on the
 * main thread. A copy in InternalDatabase that is fresh enough is used first; otherwise the back
 * end is asked and its answer is saved. The body is parsed before it is saved, so JSON that fails
 * to parse is never stored and the next call asks again.
 */
package com.solmenix.core.models.backend;

import android.content.Context;

import com.solmenix.core.Common;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.SirlNodeConfig;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.InternalDatabase;

import java.io.IOException;

/**
 * Node configs of stores: from the internal database while the saved one is younger than
 * {@link Common#mapTtlMinutes}, otherwise from the back end (GET /locations/{id}/nodeconfig),
 * which is then saved.
 */
public class ConfigRepository {
    private final Context context;
    private final InternalDatabase internalDb;

    public ConfigRepository(Context context, InternalDatabase internalDb) {
        this.context = context.getApplicationContext();
        this.internalDb = internalDb;
    }

    public void fetchConfig(MappedLocation location, RemoteObjectCallback<SirlNodeConfig> callback) {
        // The id is read on the calling thread.
        int mlId = location.getNormId();
        BackendRequest.inBackground(() -> {
            SirlNodeConfig config;
            try {
                // The time to live is converted from minutes to milliseconds: 30 minutes gives
                // 1,800,000 ms, and a config saved longer ago than that loads as null.
                String json = internalDb.loadNodeConfig(mlId, Common.mapTtlMinutes * 60000L);
                if (json != null) {
                    config = SirlNodeConfig.fromJson(json);
                } else {
                    json = BackendRequest.get(context, "/locations/" + mlId + "/nodeconfig");
                    // A null body becomes an error, so the callback never receives a null config.
                    if (json == null) {
                        throw new IOException("No node config for " + location);
                    }
                    config = SirlNodeConfig.fromJson(json);
                    internalDb.saveNodeConfig(mlId, json);
                }
            } catch (Exception e) {
                BackendRequest.onMain(() -> callback.onError(e));
                return;
            }
            BackendRequest.onMain(() -> callback.onCallback(config));
        });
    }
}
