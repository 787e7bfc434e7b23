/*
 * Holds two maps: configs keyed by upper-cased address and stores keyed by id, each value wrapped
 * with the time it was put. All access goes through synchronized methods of the one instance, so
 * background fetches and main-thread readers can share it. Expiry is checked only on read; an
 * expired entry stays in its map until it is overwritten or clear is called.
 */
package com.solmenix.core.models.internal;

import android.content.Context;

import com.solmenix.core.Common;
import com.solmenix.core.models.Beacon;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.MappedLocationConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * In-memory cache of the MAC configs and stores fetched from the back end. Entries are kept for
 * {@link Common#mapTtlMinutes} minutes; older entries count as missing.
 */
public class ConfigCache {
    /**
     * The instance is replaced when a different application context object is passed, which starts
     * an empty cache.
     */
    private static ConfigCache instance;

    private final Context appContext;
    /**
     * Several keys can share one Entry, so a config and its beacon addresses expire together.
     */
    private final Map<String, Entry<MappedLocationConfig>> configs = new HashMap<>();
    private final Map<Integer, Entry<MappedLocation>> locations = new HashMap<>();

    private ConfigCache(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One cache per application.
     */
    public static synchronized ConfigCache getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new ConfigCache(appContext);
        }
        return instance;
    }

    /**
     * The cached config for the address; an empty config (no beacons, no store) when none is
     * cached or it has expired.
     */
    public synchronized MappedLocationConfig getConfig(String macAddress) {
        Entry<MappedLocationConfig> entry = configs.get(key(macAddress));
        if (entry == null || entry.isExpired()) {
            // A new object is returned on every miss, never null, so callers need no null check.
            return new MappedLocationConfig();
        }
        return entry.value;
    }

    /**
     * Caches the config under the address it was fetched for and under every beacon it lists.
     */
    public synchronized void putConfig(String macAddress, MappedLocationConfig config) {
        Entry<MappedLocationConfig> entry = new Entry<>(config);
        // The entry is stamped once, here; putting the config again renews the time under every
        // key it is filed under.
        configs.put(key(macAddress), entry);
        for (Beacon beacon : config.getBeacons()) {
            // A beacon address already filed under another config now points to this one.
            configs.put(key(beacon.getMacAddress()), entry);
        }
    }

    /**
     * The cached store with this id, or null.
     */
    public synchronized MappedLocation getLocation(int locationId) {
        Entry<MappedLocation> entry = locations.get(locationId);
        return entry == null || entry.isExpired() ? null : entry.value;
    }

    public synchronized void putLocation(MappedLocation location) {
        // The key is getNormId, the same id that MappedLocationClient and ConfigRepository use.
        locations.put(location.getNormId(), new Entry<>(location));
    }

    public synchronized void clear() {
        configs.clear();
        locations.clear();
    }

    private static String key(String macAddress) {
        // Upper-casing with Locale.US makes lookups ignore case whatever the device locale. Colons
        // are kept, so "aa:bb" and "aabb" are different keys.
        return macAddress.toUpperCase(Locale.US);
    }

    private static class Entry<T> {
        final T value;
        /**
         * Set when the entry is created, and never renewed.
         */
        final long timeMillis = System.currentTimeMillis();

        Entry(T value) {
            this.value = value;
        }

        boolean isExpired() {
            // With mapTtlMinutes at 10, an entry expires once more than 600,000 ms have passed; at
            // exactly 600,000 it still counts as fresh.
            return System.currentTimeMillis() - timeMillis > Common.mapTtlMinutes * 60000L;
        }
    }
}
