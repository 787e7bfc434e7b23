/*
 * Asks the back end for each address in turn on one background thread, caches each config it
 * finds, and hands the list to the callback on the main thread. Any exception ends the loop and
 * reports only the error. Configs already fetched by then are dropped from the answer but stay in
 * the cache.
 */
package com.solmenix.core.models.backend;

import android.content.Context;

import com.google.gson.Gson;
import com.solmenix.core.models.MappedLocationConfig;
import com.solmenix.core.models.backend.callbacks.RemoteListCallback;
import com.solmenix.core.models.internal.ConfigCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches MAC configs from the back end (GET /macs/{address}, the address in lower case without
 * colons) and caches them. Addresses the back end does not know are left out of the answer.
 */
public class MacConfigClient {
    private final Context context;
    private final ConfigCache cache;

    public MacConfigClient(Context context, ConfigCache cache) {
        this.context = context.getApplicationContext();
        this.cache = cache;
    }

    public void fetchConfigs(List<String> macAddresses, RemoteListCallback<MappedLocationConfig> callback) {
        // The list is copied so that later changes to the caller's list do not reach the
        // background loop.
        List<String> macs = new ArrayList<>(macAddresses);
        BackendRequest.inBackground(() -> {
            List<MappedLocationConfig> configs = new ArrayList<>();
            try {
                for (String mac : macs) {
                    // For example, "AA:BB:CC:DD:EE:FF" is requested as /macs/aabbccddeeff, while
                    // the cache still receives the address as given.
                    String body = BackendRequest.get(context, "/macs/" + mac.replace(":", "").toLowerCase(Locale.US));
                    if (body != null) {
                        MappedLocationConfig config = new Gson().fromJson(body, MappedLocationConfig.class);
                        // putConfig also files the config under every beacon it lists, so those
                        // addresses hit the cache too.
                        cache.putConfig(mac, config);
                        configs.add(config);
                    }
                }
            } catch (Exception e) {
                BackendRequest.onMain(() -> callback.onError(e));
                return;
            }
            BackendRequest.onMain(() -> callback.onCallback(configs));
        });
    }
}
